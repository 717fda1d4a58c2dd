package com.bratero.happ.jiffy.core;

/**
 * Holds both result paths of one image. Both fields are final, and only this package can construct
 * it.
 */
public class DualOutput {
	/**
	 * Downscale image file path.
	 */
	public final String downscaleImage;
	/**
	 * Transcode image file path.
	 */
	public final String transcodeImage;

	DualOutput(String downscaleImagePath, String transcodeImagePath) {
		this.downscaleImage = downscaleImagePath;
		this.transcodeImage = transcodeImagePath;
	}
}
