package com.bratero.happ.jiffy.configs;

public interface ImageConfigutaions extends BaseConfigurations {

	int MIN_IMAGE_SW = 480;
	int MAX_IMAGE_RESOLUTION = 24709120; //Maximum resolution
	/**
	 * This is 3,145,728 pixels.
	 */
	int MIN_IMG_RESOLUTION = 2048 * 1536; //Minimal resolution
	int TARGET_BIGGEST_WIDTH = 1920; //max width of target image
	/**
	 * The Builder repeats these defaults as literals rather than using these constants, so a
	 * change here alone does not change the Builder.
	 */
	int DEFAULT_COMPRESSION_RATIO = 40; //default compression ratio
	int DEFAULT_JPEG_QUALITY = 97; //default jpeg quality
	String DEFAULT_JPEG2K_EXTENTION = ".iCe";
	String DEFAULT_JPEG2MP_EXTENTION = ".jpg";

	int getTargetBiggestWidth();
	String getJpeg2MPFolder();
	String getJpeg2KFolder();
	int getCompressionJpeg2KRatio();
	int getJpegQuality();
	String getDestinationJpeg2kExtention();
	String getDestinationJpeg2MPExtention();

}
