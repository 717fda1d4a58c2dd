package com.bratero.crunch.iceactions;

/**
 * The file was viewed; only the time is stored.
 */
public class ViewAction extends IceAction {
}
