package com.bratero.crunch.iceactions;

/**
 * The file was edited; only the time is stored.
 */
public class EditAction extends IceAction {
}
