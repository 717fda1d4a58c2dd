/*
 * Turns JPEG source files into a JPEG 2000 (jp2) copy, a scaled-down JPEG copy, or both in one
 * pass, by building an option string and a ratio value and passing them, with source and
 * destination paths, to brateRoImgTrans. Each public entry point first validates the path: the
 * extension through JiffyUtils, and for the downscaling paths also the pixel count. It then reads
 * the image bounds through BitmapFactory and, for jp2 output, the EXIF rotation. The constructor
 * must run first: it initializes brateRoImgTrans and creates both output folders. The four
 * transcoding methods are synchronized, so calls on one instance run one at a time.
 */
package com.bratero.happ.jiffy.core;

import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.text.TextUtils;

import com.bratero.happ.jiffy.TranscodingException;
import com.bratero.happ.jiffy.TranscodingException.Type;
import com.bratero.happ.jiffy.configs.ImageConfigutaions;
import com.bratero.happ.jiffy.logging.LoggerHelper;
import com.bratero.imgtrans.brateRoImgTrans;

import java.io.File;
import java.io.IOException;

public class JiffyImageTranscoder extends BaseTranscoder {

    /**
     * Same object handed to the superclass, kept here with its image-specific type so the folder,
     * extension, quality and ratio getters can be reached.
     */
    private ImageConfigutaions mConfig;

    /**
     * Creates the jp2 and downscaled-JPEG folders up front so later writes into them have a parent
     * directory; mkdirs leaves folders that already exist as they are.
     */
    public JiffyImageTranscoder(ImageConfigutaions configuration, LoggerHelper logger) {
        super(configuration, logger);
        mConfig = configuration;
        brateRoImgTrans.init();
        new File(mConfig.getJpeg2KFolder()).mkdirs();
        new File(mConfig.getJpeg2MPFolder()).mkdirs();
    }

    /**
     * Runs the base checks first, then rejects any path whose last extension is not .jpg or .jpeg
     * in all-lower or all-upper case.
     */
    @Override
    protected void validate(String sourceFilePath)  throws TranscodingException {
        super.validate(sourceFilePath);
        if(!JiffyUtils.matchImageFileExtension(sourceFilePath)) 
            throw new TranscodingException(Type.SOURCE_FILE_NOTSUPPORTED_EXTENTION);
    }

    /**
     * Called only by the two paths that produce a downscaled JPEG; transcodeImage and
     * convertToJpeg2K do not check the resolution.
     */
    protected void validateResolution(String sourceFilePath)  throws TranscodingException {
        if(!isValidImageResolution(sourceFilePath))
            throw new TranscodingException(Type.SOURCE_FILE_NOT_VALID_RESOLUTION);

    }

    /**
     * Appends the rotation to an existing option string, so "scalex 1600 scaley 1200" with 90
     * becomes "scalex 1600 scaley 1200 rotate 90"; with 0 the string comes back unchanged.
     */
    private String addRotationToOptions(String options, int rotation) {

        if(rotation != 0) 
            return options + " rotate " + rotation;
        else 
            return options;
    }


    /**
     * Writes a JPEG copy into the Jpeg2MP folder, scaled by calculateTranscodingOptions and
     * encoded at the configured JPEG quality, and returns its path; unlike the jp2 paths, no EXIF
     * rotation is added.
     */
    public synchronized String downscaleImage(String sourceFilePath) throws TranscodingException {

        validate(sourceFilePath);
        validateResolution(sourceFilePath);
        String fileName = JiffyUtils.getNameWithoutExtention(sourceFilePath);
        String destFilePath = getNewTargetFile(mConfig.getJpeg2MPFolder(),
                fileName,mConfig.getDestinationJpeg2MPExtention());

        long originalSize = new File(sourceFilePath).length();
        mLogger.debug("downscaleImage: started sourceFilePath = " + sourceFilePath+ "; destinationFilePath = "
                + destFilePath + "; originalFileSize = " + originalSize+" bytes");

        Size size = getImageSize(sourceFilePath);
        String transcodingOptions = calculateTranscodingOptions(size.width, size.height);
        // Here the ratio argument is the plain JPEG quality from the config, not the packed value
        // that calculateJpeg2KcompressionRation builds for jp2 output.
        int ratio = mConfig.getJpegQuality();

        try {
            long timeTaken = brateRoImgTrans.brateroTranscodeImageJava(
                    sourceFilePath, destFilePath, mLogger.getLogFilePath(), "jpg", "jpg", ratio,transcodingOptions);

            // vacatedSize below is source bytes minus output bytes, so it is negative when the
            // output is larger than the source.
            long jpegFileSize = new File(destFilePath).length();
            mLogger.debug("downscaleImage: finished sourceFilePath = " + sourceFilePath+ "; destinationFilePath = "
                    + destFilePath + "; timeTaken = " + timeTaken + "; originalFileSize = " + originalSize +" bytes; vacatedSize = "
                    + (originalSize - jpegFileSize)+ " bytes");

            return destFilePath;
        } catch (TranscodingException ex) {
            mLogger.error("downscaleImage: Error in native transcode "+ex);
            mLogger.error("downscaleImage: source file = "+ sourceFilePath +"; destFile = " 
             + destFilePath+ "; sourceFileSize =" + size + "; ratio " + ratio +" transcodeOptions = "+transcodingOptions);
            throw ex;
        } catch (Throwable th) {
            mLogger.error("downscaleImage: Error in native transcode "+th);
            mLogger.error("downscaleImage: source file = "+ sourceFilePath +"; destFile = " 
             + destFilePath+ "; sourceFileSize =" + size + "; ratio " + ratio +" transcodeOptions = "+transcodingOptions);
            // A TranscodingException keeps its own type, while any other Throwable, errors
            // included, is wrapped as NATIVE_DECODE_EXCEPTION so that failures in the transcoding
            // call reach callers as TranscodingException.
            throw new TranscodingException(th, Type.NATIVE_DECODE_EXCEPTION);
        }
    }

    /**
     * Produces a jp2 copy in the Jpeg2K folder with scaling, EXIF rotation and a size-derived
     * compression value; it checks only the extension, so images outside isValidImageResolution's
     * bounds are still accepted.
     */
    public synchronized String transcodeImage(String sourceFilePath) throws TranscodingException {

        validate(sourceFilePath);

        String fileName = JiffyUtils.getNameWithoutExtention(sourceFilePath);
        String destFilePath = getNewTargetFile(mConfig.getJpeg2KFolder(),
                fileName, mConfig.getDestinationJpeg2kExtention());

        long originalSize = new File(sourceFilePath).length();
        // Throws CANT_DECODE_FILE_SIZE when BitmapFactory cannot read the bounds, before any
        // output is attempted.
        Size size = getImageSize(sourceFilePath);
        mLogger.debug("transcodeImage: started sourceFilePath = " + sourceFilePath+ "; destinationFilePath = "
                + destFilePath + "; originalFileSize = " + originalSize + " bytes");
        String transcodingOptions = calculateTranscodingOptions(size.width, size.height);
        int rotation = getImageRotation(sourceFilePath);
        // Scaling is computed from the dimensions as BitmapFactory reports them, and the rotation
        // is appended after the scale values.
        transcodingOptions = addRotationToOptions(transcodingOptions,rotation);
        // The packed ratio depends on the source's byte count relative to its pixel count, so the
        // file length is read again here.
        int ratio = calculateJpeg2KcompressionRation(size.width, size.height,new File(sourceFilePath).length());
        try {
            long timeTaken = brateRoImgTrans.brateroTranscodeImageJava(
                    sourceFilePath, destFilePath, mLogger.getLogFilePath(), "jpg", "jp2", ratio,transcodingOptions);
            long jp2FileSize = new File(destFilePath).length();

            mLogger.debug("transcodeImage: finished sourceFilePath = " + sourceFilePath+ "; destinationFilePath = "
                    + destFilePath + "; timeTaken = " + timeTaken + "; originalFileSize = " + originalSize + " bytes; vacatedSize = "
                    + (originalSize - jp2FileSize) + " bytes");
            return destFilePath;
        } catch (TranscodingException ex) {
            mLogger.error("transcodeImage: Error in native transcode "+ex);
            mLogger.error("transcodeImage: source file = "+ sourceFilePath +"; destFile = " 
             + destFilePath+ "; sourceFileSize =" + size + "; ratio " + ratio +" transcodeOptions = "+transcodingOptions);
            throw ex;
        } catch (Throwable th) {
            mLogger.error("transcodeImage: Error in native transcode "+th);
            mLogger.error("transcodeImage: source file = "+ sourceFilePath +"; destFile = " 
             + destFilePath+ "; sourceFileSize =" + size + "; ratio " + ratio +" transcodeOptions = "+transcodingOptions);
            throw new TranscodingException(th, Type.NATIVE_DECODE_EXCEPTION);
        }
    }

    /**
     * Makes both outputs from a single brateRoImgTrans call, so the source is validated, measured
     * and read for EXIF only once; the returned DualOutput holds the downscaled JPEG path first
     * and the jp2 path second.
     */
    public synchronized DualOutput transcodeAndDownscaleImage(String sourceFilePath) throws TranscodingException {

        validate(sourceFilePath);
        validateResolution(sourceFilePath);

        String fileName = JiffyUtils.getNameWithoutExtention(sourceFilePath);

        String destJpeg2KFilePath = getNewTargetFile(mConfig.getJpeg2KFolder(),
                fileName,mConfig.getDestinationJpeg2kExtention());

        String destJpeg2MPFilePath = getNewTargetFile(mConfig.getJpeg2MPFolder(),
                fileName,mConfig.getDestinationJpeg2MPExtention());

        long originalSize = new File(sourceFilePath).length();
        mLogger.debug("transcodeAndDownscaleImage: started sourceFilePath = "
                + sourceFilePath+ "; destinationDownscaleFilePath = " + destJpeg2MPFilePath+ "; destinationTranscodeFilePath = "
                + destJpeg2KFilePath+ "; originalFileSize = " + originalSize+" bytes");
        Size size = getImageSize(sourceFilePath);

        int rotation = getImageRotation(sourceFilePath);

        String transcodingOptionsJpeg = calculateTranscodingOptions(size.width, size.height);

        // Both outputs share the same scale values, but only the jp2 options get the rotation
        // appended; the JPEG output keeps the unrotated string.
        String transcodingOPtionsJp2 = addRotationToOptions(transcodingOptionsJpeg, rotation);

        int ratioJpeg2K = calculateJpeg2KcompressionRation(size.width,
                size.height, new File(sourceFilePath).length());

        // Configured JPEG quality for the downscaled output, passed next to the packed jp2 value.
        int rationJpeg2MP = mConfig.getJpegQuality();

        try {
         
            // Arguments are grouped per output: the source and its format, then the jp2 path,
            // format, ratio and options, then the JPEG path, format, quality and options, and last
            // the log file path.
            long timeTaken = brateRoImgTrans.brateroTranscodeImageDualOutputJava(sourceFilePath, 
                    "jpg", destJpeg2KFilePath,"jp2", ratioJpeg2K, transcodingOPtionsJp2,
                    destJpeg2MPFilePath, "jpg", rationJpeg2MP, transcodingOptionsJpeg,
                    mLogger.getLogFilePath());

            long jp2MPFileSize = new File(destJpeg2MPFilePath).length();
            long jp2KFileSize = new File(destJpeg2KFilePath).length();

            // vacated subtracts both output sizes from the source size.
            mLogger.debug("transcodeAndDownscaleImage: finished sourceFilePath = "
                    + sourceFilePath+ "; destinationDownscaleFilePath = " + destJpeg2MPFilePath+ "; destinationTranscodeFilePath = "
                    + destJpeg2KFilePath + "; timeTaken = " + timeTaken + "; originalFileSize = "
                    + originalSize + " bytes; vacated = "+ (originalSize - jp2KFileSize - jp2MPFileSize )
                    +" bytes ; jpeg2000size = "+jp2KFileSize+" bytes; jpeg2MPsize = "+jp2MPFileSize+" bytes");

            return new DualOutput(destJpeg2MPFilePath, destJpeg2KFilePath);
        } catch (TranscodingException ex) {
            mLogger.error("transcodeImage: Error in native transcode "+ex);
            mLogger.error("transcodeImage: source file = "+ sourceFilePath +"; destinationDownscaleFilePath = " 
             + destJpeg2MPFilePath +"; destinationTranscodeFilePath = ; sourceFileSize =" + size + "; ratioJpeg2K "+ratioJpeg2K+"; ratioJpeg2MP = " + rationJpeg2MP+"; transcodeOptionsJpeg = "+transcodingOptionsJpeg+"; transcodingOptionsJp2 = "+transcodingOPtionsJp2);
            throw ex;
        } catch (Throwable th) {
            mLogger.error("transcodeImage: Error in native transcode "+th);
            mLogger.error("transcodeImage: source file = "+ sourceFilePath +"; destinationDownscaleFilePath = " 
             + destJpeg2MPFilePath +"; destinationTranscodeFilePath = ; sourceFileSize =" + size + "; ratioJpeg2K "+ratioJpeg2K+"; ratioJpeg2MP = " + rationJpeg2MP+"; transcodeOptionsJpeg = "+transcodingOptionsJpeg+"; transcodingOptionsJp2 = "+transcodingOPtionsJp2);
            throw new TranscodingException(th, Type.NATIVE_DECODE_EXCEPTION);
        }
    }

    /**
     * Full-resolution jp2 conversion: unlike transcodeImage it applies no scaling, and its option
     * string always carries a rotate entry, including "rotate 0".
     */
    public synchronized String convertToJpeg2K(String sourcePath) throws TranscodingException {

        validate(sourcePath);

        String fileName = JiffyUtils.getNameWithoutExtention(sourcePath);
        String destinationPath = getNewTargetFile(mConfig.getJpeg2KFolder(), fileName,mConfig.getDestinationJpeg2kExtention());

        Size size = getImageSize(sourcePath);

        String trancodingOptions = "rotate " + getImageRotation(sourcePath);

        int comprationRatio = calculateJpeg2KcompressionRation(size.width, size.height,new File(sourcePath).length());
        long originalSize = new File(sourcePath).length();
        mLogger.debug("convertToJpeg2K: started sourceFilePath = " + sourcePath + "; destinationFilePath = "
                + destinationPath + "; originalFileSize = " + originalSize+" bytes");
        try {

            long timeTaken = brateRoImgTrans.brateroTranscodeImageJava(
                    sourcePath, destinationPath, mLogger.getLogFilePath(), "jpg", "jp2", comprationRatio,trancodingOptions);

            long jp2FileSize = new File(destinationPath).length();
            mLogger.debug("convertToJpeg2K: finished sourceFilePath = " + sourcePath+ "; destinationFilePath = "
                    + destinationPath + "; timeTaken = " + timeTaken + "; originalFileSize = " 
                    + originalSize + " bytes; vacatedSize = "+ (originalSize - jp2FileSize)+" bytes");

            return destinationPath;
        } catch (TranscodingException ex) {
            mLogger.error("convertToJpeg2K: Error in native transcode "+ex);
            mLogger.error("convertToJpeg2K: source file = "+ sourcePath +"; destFile = " 
             + destinationPath+ "; sourceFileSize =" + size + "; ratio " + comprationRatio +" transcodeOptions = "+trancodingOptions);
            throw ex;
        } catch (Throwable th) {
            mLogger.error("convertToJpeg2K: Error in native transcode "+th);
            mLogger.error("convertToJpeg2K: source file = "+ sourcePath +"; destFile = " 
             + destinationPath+ "; sourceFileSize =" + size + "; ratio " + comprationRatio +" transcodeOptions = "+trancodingOptions);
           throw new TranscodingException(th, Type.NATIVE_DECODE_EXCEPTION);
        }
    }

    /**
     * Reads only the header bounds through inJustDecodeBounds, so no pixel memory is allocated.
     * When decoding fails, BitmapFactory leaves outWidth and outHeight at -1, which the 480 check
     * rejects, and a null or empty path returns false.
     */
    public static boolean isValidImageResolution(String filePath) {
        boolean isValidResolution = false;
        if(!TextUtils.isEmpty(filePath)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);

            isValidResolution = isValidImageResolution(options.outWidth,options.outHeight);
        }

        return isValidResolution;
    }

    /**
     * Both sides must be at least 480, and the pixel count must lie between 3*1024*1024 =
     * 3,145,728 and 24709120 inclusive. For example, 2048x1536 = 3,145,728 passes at the lower
     * edge, while 1920x1080 = 2,073,600 fails.
     */
    public static boolean isValidImageResolution(int width, int height) {

        boolean isValidResolution = false;
        if (width >= 480 && height >= 480) {

            int resolution = width * height;
            if(resolution <= 24709120 && resolution >= ( 3*1024 * 1024))
                isValidResolution =  true;
        }

        return isValidResolution;
    }

    private Size getImageSize(String srcPath) throws TranscodingException {

        // Parse Jpg Image Size
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, options);
        int imgHeight = options.outHeight;
        int imgWidth = options.outWidth;

        // Both checks look at the same bounds: the first only logs a warning for negative values,
        // and the second throws for any zero or negative side, so a returned Size always has a
        // positive width and height.
        if (imgHeight < 0 || imgWidth < 0) {
            mLogger.warn("can not get image size from BitmapFactory");
        }
        if (imgWidth <= 0 || imgHeight <= 0) {
            throw new TranscodingException(Type.CANT_DECODE_FILE_SIZE);
        }

        return new Size(imgWidth, imgHeight);
    }

    /**
     * Returns degrees from the EXIF orientation tag. It falls back to 0 when the tag is absent,
     * when the tag maps to no rotation, or when the file cannot be read, in which case the
     * IOException is logged, not thrown.
     */
    private int getImageRotation(String srcPath) {
        int rotate = 0;
        try {
            int orientation = new ExifInterface(srcPath).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            rotate = JiffyUtils.exifToDegrees(orientation);
        } catch (IOException ex) {
            mLogger.error(ex.getMessage());
        }

        return rotate;
    }

    /**
     * Scaling starts only when either side exceeds the target by more than a third. The longer
     * side is then set to the target, and the shorter side is scaled by the same factor and
     * rounded down to a multiple of 8. With a target of 1600, maxAllowableSize is 1600 + 533 =
     * 2133: a 4000x3000 image gives downscale 2.5 and height 3000 / 2.5 = 1200, so "scalex 1600
     * scaley 1200", while a 2000x1500 image keeps its own size.
     */
    private String calculateTranscodingOptions(int imgWidth, int imgHeight) {

        int sizeToScale = mConfig.getTargetBiggestWidth();

        int maxAllowableSize = sizeToScale + sizeToScale / 3;
        int width = 0;
        int height = 0;
        boolean enableScaling = false;

        if ((imgHeight > maxAllowableSize || imgWidth > maxAllowableSize))
            enableScaling = true;

        if (enableScaling) {
            // Pick the highest size from height and width
            // And scale to the desired resolution.
            if (imgWidth > imgHeight) {
                // Set width to targetBiggestSize and adjust Y to maintain ratio

                double downscale = imgWidth * 1.0 / sizeToScale;
                width = sizeToScale;
                double newVal = imgHeight / downscale / 8.0;
                int newYroundTO8 = (int) (newVal) * 8; // Round down to a multiple of 8.
                height = newYroundTO8;
            } else {
                // Set height to targetBiggestSize and adjust X to maintain ratio
                double downscale = imgHeight * 1.0 / sizeToScale;
                // Square images land in this branch, since the width branch needs the width to be
                // strictly greater.
                height = sizeToScale;
                double newVal = imgWidth / downscale / 8.0;
                int newXroundTO8 = (int) (newVal) * 8; // Round down to a multiple of 8.
                width = newXroundTO8;
            }

        } else {
            // Keep the original resolution
            width = imgWidth;
            height = imgHeight;
        }
        mLogger.debug("scalex "+width +" scaley "+ height);
        return ("scalex "+width +" scaley "+ height);
    }
    /**
     * Relates the file's byte count to its raw RGB buffer size, scales that by the configured
     * percentage, and packs the result into one int. For 4000x3000 the buffer is 36,000,000 bytes;
     * with a 3,600,000-byte file and a configured 50, weightedRatio = 3,600,000 * 0.5 / 36,000,000
     * = 0.05, so the high half holds 500 and the result is (500 << 16) | 10000.
     */
    private int calculateJpeg2KcompressionRation(int imgWidth, int imgHeight,
            long fileSize) {

        int bufferSize = imgWidth * imgHeight * 3;    //RGB

        float configCrf = mConfig.getCompressionJpeg2KRatio() / 100.0F;
        float weightedRatio = fileSize * configCrf / bufferSize;

        // high 16 bits: weighted ratio scaled by 10000, low 16 bits: 10000 (0x2710)
        return (int) (10000.0F * weightedRatio) << 16 | 0x2710;
    }

    /**
     * Holds the bounds from getImageSize; its toString feeds the error logs.
     */
    private static final class Size {
        int width, height;

        Size(int w, int h) {
            width = w;
            height = h;
        }

        @Override
        public String toString() {
            return "Size [width = " + width + "; height = " + height + "]";
        }
    }
}
