/*
 * Adds the video settings: a hardware-acceleration switch and an output extension, by default
 * ".mp4".
 */
package com.bratero.happ.jiffy.configs;

public interface VideoConfigurations extends BaseConfigurations {

	String DEFAULT_VIDEO_EXTENSION = ".mp4";

    boolean isUseVideoHardwareAcceleration();
    String getDestinationVideoExtension();

}
