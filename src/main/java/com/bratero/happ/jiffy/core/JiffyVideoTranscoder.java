/*
 * Runs video files through brateRoVideoTrans. The constructor initializes that library with the
 * inherited context. transcodeVideo validates the extension, writes to a folder chosen by the
 * caller, and logs timing and sizes, while abortTranscoding asks the library to stop.
 * transcodeVideo is synchronized, so one instance transcodes one video at a time, but
 * abortTranscoding is not, so it can run while a transcode is in progress.
 */
package com.bratero.happ.jiffy.core;

import com.bratero.happ.jiffy.TranscodingException;
import com.bratero.happ.jiffy.TranscodingException.Type;
import com.bratero.happ.jiffy.configs.VideoConfigurations;
import com.bratero.happ.jiffy.logging.LoggerHelper;
import com.bratero.happ.service.TranscodingAbortedException;
import com.bratero.videotrans.brateRoVideoTrans;

import java.io.File;

public class JiffyVideoTranscoder extends BaseTranscoder {

    private VideoConfigurations mConfig;

    /**
     * An Exception from init is logged and swallowed, so construction completes even when
     * initialization fails.
     */
    public JiffyVideoTranscoder(VideoConfigurations configuration, LoggerHelper logger) {
        super(configuration, logger);
        mConfig = configuration;
        try {
            logger.debug("LOADED VIDEO LIBS!");
            brateRoVideoTrans.init(mContext);
            logger.debug("LIBRARIES LOADED");
        } catch (Exception e) {
            mLogger.error("Error !!! Initializing GStreamer !!!");
        }
    }

    /**
     * After the base checks, it accepts .mp4 and .3gp in any case; the message names the rejected
     * path.
     */
    @Override
    protected void validate(String sourceFilePath) throws TranscodingException {
        super.validate(sourceFilePath);
        if (!JiffyUtils.matchVideoFileExtention(sourceFilePath))
            throw new TranscodingException("Video is of " + sourceFilePath + " format", 
                 Type.SOURCE_FILE_NOTSUPPORTED_EXTENTION);
    }

    /**
     * Checks the extension only, and returns false for null instead of throwing.
     */
    public static boolean isValidVideo(String filepath) {

        if (filepath != null)
            return JiffyUtils.matchVideoFileExtention(filepath);
        else
            return false;
    }

    public synchronized String transcodeVideo(String destenationFolder, String sourceFilePath) throws TranscodingException,
    TranscodingAbortedException {

        validate(sourceFilePath);
        String fileName = JiffyUtils.getNameWithoutExtention(sourceFilePath);
        String destFilePath = getNewTargetFile(destenationFolder,
                fileName, mConfig.getDestinationVideoExtension());
        long originalSize = new File(sourceFilePath).length();
        mLogger.debug("transcodeVideo: started sourceFilePath = " + sourceFilePath+ "; destinationFilePath = "
                + destFilePath + "; originalFileSize = " + originalSize+" bytes");
        try {
            long start = System.currentTimeMillis();
            // The last argument is the negated hardware-acceleration setting, so it is true when
            // hardware acceleration is turned off; the elapsed time is measured here in
            // milliseconds around the call.
            brateRoVideoTrans.videoTranscode(mContext, sourceFilePath, destFilePath, mLogger,
                    !mConfig.isUseVideoHardwareAcceleration());
            long timeTaken = System.currentTimeMillis() - start;
            long optimizedSize = new File(destFilePath).length();
            mLogger.debug("transcodeVideo: finished sourceFilePath = " + sourceFilePath
                    + "; destinationFilePath = " + destFilePath + "; " 
                    + "timeTaken = " + timeTaken + "; originalFileSize = " + originalSize 
                    + " bytes; vacatedSize = " + (originalSize - optimizedSize)+" bytes");
            return destFilePath;
        } catch (TranscodingAbortedException tae) {
            // Aborts and TranscodingExceptions are rethrown unchanged, and any other Exception
            // becomes NATIVE_DECODE_EXCEPTION; Throwables that are not Exceptions are not caught
            // here.
            mLogger.debug("transcodeVideo: video" + sourceFilePath + " was abborted ");
            throw tae;
        } catch (TranscodingException te) {
            mLogger.debug("transcodeVideo: video " + sourceFilePath + " was not transcoded, because of " + te + ";");
            throw te;
        } catch (Exception e) {
            mLogger.debug("Exception in video transcoder "+e);
            throw new TranscodingException(e, Type.NATIVE_DECODE_EXCEPTION);
        }
    }

    /**
     * Not synchronized, so it can run while transcodeVideo holds the instance lock.
     */
    public void abortTranscoding() {
        brateRoVideoTrans.brateroStopVideoTranscode(mLogger);
    }

    public static boolean matchNewVideoResolution(String filePath) {
        return brateRoVideoTrans.matchNewVideoResolution(filePath);
    }
}
