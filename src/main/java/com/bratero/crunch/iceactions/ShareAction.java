package com.bratero.crunch.iceactions;

/**
 * The file was shared with another app; only the time is stored.
 */
public class ShareAction extends IceAction {
}
