package com.bratero.crunch.iceactions;

/**
 * The file was posted to a social service; only the time is stored.
 */
public class SocialShareAction extends IceAction {
}
