/*
 * Holds one fixed set of image, video and logging settings, and implements all three configuration
 * interfaces. Callers create a Builder with a Context, chain setters that each return the same
 * builder, then call build(), which validates and then copies every builder field into the private
 * constructor. The builder's defaults match the interface constants: compression ratio 40, JPEG
 * quality 97, target width 1920, and extensions ".iCe", ".jpg" and ".mp4". A built instance has no
 * setters, and it holds its own copies of the builder's fields, so later builder calls do not
 * change it.
 */
package com.bratero.happ.jiffy.configs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.bratero.happ.jiffy.logging.Logger;

import java.io.File;

public class JiffyConfiguration implements BaseConfigurations, ImageConfigutaions, VideoConfigurations{

	private Context mContext;

	/**
	 * mIjpFilepath holds the downscale output folder and mIceFilepath the transcode output folder;
	 * build() fails unless both are non-empty.
	 */
	private String mIjpFilepath, mIceFilepath;
	private String mVideoFilepath;
	private boolean mUseVideoHardwareAcceleration;
	private int mCompressionJpeg2KRatio;
	private String mDesinationJpeg2MPExtention;
	private String mDestinationJpeg2kExtention;
	private String mDestinationVideoExtension;
    private int mTargetBiggestWidth;
    private String mNativeLogsFilePath;
    private int mJpegQuality;
    private Logger mLogger;
    private Looper mLooper;
	private boolean mWriteToLogCat, mWriteLowPriorityLogs;
	

	/**
	 * This constructor can only be reached through Builder.build(), so every instance has already
	 * passed validate().
	 */
	private JiffyConfiguration(JiffyConfiguration.Builder builder) {
		this.mContext = builder.mContext;
        this.mLogger = builder.mLogger;
		this.mIjpFilepath = builder.mIjpFilepath;
		this.mIceFilepath = builder.mIceFilepath;
		this.mUseVideoHardwareAcceleration = builder.mUseVideoHardwareAcceleration;
		this.mCompressionJpeg2KRatio = builder.mCompressionJpeg2KRatio;
        this.mDesinationJpeg2MPExtention = builder.mDesinationJpeg2MPExtention;
        this.mDestinationJpeg2kExtention = builder.mDestinationJpeg2kExtention;
        this.mTargetBiggestWidth = builder.mTargetBiggestWidth;
        this.mNativeLogsFilePath = builder.mNativeLogsFilePath;
        this.mJpegQuality = builder.mJpegQuality;
        this.mDestinationVideoExtension = builder.mDestinationVideoExtension;
        this.mLooper = builder.mLooper;
        this.mWriteToLogCat = builder.mWriteToLogCat;
        this.mWriteLowPriorityLogs = builder.mWriteLowPriorityLogs;
	}

	@Override
	public Context getContext() { return mContext; }

    @Override
    public Logger getLogger() { return mLogger; }

	@Override
	public String getJpeg2MPFolder() { return mIjpFilepath; }

	@Override
	public String getJpeg2KFolder() { return mIceFilepath; }

	@Override
	public boolean isUseVideoHardwareAcceleration() {
		return mUseVideoHardwareAcceleration;
	}

	@Override
	public int getCompressionJpeg2KRatio() {
		return mCompressionJpeg2KRatio;
	}

    @Override
    public int getJpegQuality() { return mJpegQuality; }

	@Override
	public String getDestinationJpeg2kExtention() { return mDestinationJpeg2kExtention; }

	@Override
	public String getDestinationJpeg2MPExtention() { return mDesinationJpeg2MPExtention; }

    @Override
    public int getTargetBiggestWidth() {
        return mTargetBiggestWidth;
	}

    @Override
    public String getNativeLogsFilePath() {
        return mNativeLogsFilePath;
    }

	@Override
	public String getDestinationVideoExtension() { return mDestinationVideoExtension; }

    @Override
    public Looper getLooper() {
        return mLooper;
    }

    @Override
    public boolean writeToLogCat() {
        return mWriteToLogCat;
    }

    @Override
    public boolean writeLowPriorityLogs() {
        return mWriteLowPriorityLogs;
    }

    @Override
	@SuppressLint("DefaultLocale")
	public String toString() {
		// useLogs only reports whether a custom Logger was supplied; for example, a config built
		// with writeToLogcat() but without writeCustomLogs() prints useLogs = false.
		return String.format("JiffyConfiguration [useLogs = %b; videoFilePath = %s; ijpFilePath = %s; iceFilePath = %s; useVideoHardwareAcceleration = %b; compressionRation = %d]",
                mLogger != null, mVideoFilepath, mIjpFilepath, mIceFilepath, mUseVideoHardwareAcceleration, mCompressionJpeg2KRatio);
	}

	/**
	 * Fluent builder: each setter overwrites one field and returns this, so calling a setter twice
	 * keeps the last value.
	 */
	public static class Builder {
        private Context mContext;
        private String mIjpFilepath;
		private String mIceFilepath;
		private boolean mUseVideoHardwareAcceleration = false;
		private int mCompressionJpeg2KRatio = 40;
		private String mDestinationJpeg2kExtention = ".iCe";
		private String mDesinationJpeg2MPExtention =  ".jpg";
        private String mDestinationVideoExtension = ".mp4";
        private int mTargetBiggestWidth = 1920;
        private String mNativeLogsFilePath;
        private int mJpegQuality = 97;
        private Logger mLogger;
        private Looper mLooper;
        /**
         * Java defaults this flag to false; the builder has methods that switch the boolean
         * options on, but none that switches them off.
         */
        private boolean mWriteToLogCat;
		private boolean mWriteLowPriorityLogs = false;


		/**
		 * A null context is accepted here and only rejected later by build().
		 */
		public Builder(Context context) {
            mContext = context;
		}

        /**
         * The path is stored as given and is not validated by build().
         */
        public Builder writeNativeLogs(String logsFilePath) {
            mNativeLogsFilePath = logsFilePath;
            return this;
        }

        public Builder writeToLogcat() {
            mWriteToLogCat = true;
            return this;
        }

        public Builder writeLowPriorityLogs() {
            mWriteLowPriorityLogs = true;
            return this;
        }

        /**
         * Passing null leaves the configuration without a custom logger, the same as never calling
         * this method.
         */
        public Builder writeCustomLogs(Logger logger) {
            mLogger = logger;
            return this;
        }

        /**
		 * Set the image target width in pixels. As default set to 1920 px.
		 * @param biggestWidth
		 */
		public Builder targetBiggestWidth(int biggestWidth) {
			// There is no range check, so zero or negative widths are stored unchanged.
			mTargetBiggestWidth = biggestWidth;
			return this;
		}

		/**
		 * Folder where jpeg image results will be created. Should not be File. <b>Should be specified</b>
		 */
		public Builder destinationDownsclaleImageFolderPath(String downsclaleImageFolderPath) {
			mIjpFilepath = downsclaleImageFolderPath;
			return this;
		}

		/**
		 * Folder where transcoded jpeg2000 image results will be created. Should not be File. <b>Should be specified</b>
		 */
		public Builder destinationTranscodeImageFolderPath(String transcodeImageFolderPath) {
			mIceFilepath = transcodeImageFolderPath;
			return this;
		}

		/**
		 * Set compression ratio.<br>
		 * As default set to 40.
		 * @param transcodeImageCompressionRatio
		 */
		public Builder compressionImageTranscodeRatio(int transcodeImageCompressionRatio) {
			mCompressionJpeg2KRatio = transcodeImageCompressionRatio;
			return this;
		}

        /**
         * Set jpeg quality.<br>
         * As default set to 97.
         * @param ratio
         */
        public Builder compressionImageDownsaceQuality(int ratio) {
            // The value goes to the JPEG quality setting, not to the JPEG2000 ratio, and it is not
            // range-checked.
            mJpegQuality = ratio;
            return this;
        }

		/**
		 * Use hardware acceleration when transcoding.
		 */
		public Builder useVideoHardwareAcceleration() {
			mUseVideoHardwareAcceleration = true;
			return this;
		}

        /**
         * This is optional; if it is not called, getLooper() returns null.
         */
        public Builder useLooperForAsyncCalls(Looper looper) {
            mLooper = looper;
            return this;
        }

		public JiffyConfiguration build() {
			// Validation runs before construction, so invalid input throws
			// IllegalArgumentException and no instance is created.
			validate();
			return new JiffyConfiguration(this);
		}

		private void validate() {
			// The transcode folder is checked first, so when both paths are missing the exception
			// names the transcode path.
			validateFolder(mIceFilepath, "Destination transcode image folder path");
			validateFolder(mIjpFilepath, "Destination downscale image folder path");

            // The context is checked after both folders, so a folder error hides a missing
            // context.
            if(mContext == null) {
                throw new IllegalArgumentException("mContext is null");
            }
		}

		private static void validateFolder(String folterPath, String nameForExcaption) {
			// TextUtils.isEmpty is true for both null and "", so an empty string also fails with
			// the "is null" message.
			if(TextUtils.isEmpty((folterPath))) {
				throw new IllegalArgumentException( nameForExcaption + " is null");
			}

			// Only an existing regular file is rejected; a path that does not exist yet passes,
			// because isFile() is false, and no folder is created here.
			if(new File(folterPath).isFile()) {
				throw new IllegalArgumentException( nameForExcaption + " is File");
			}
		}
	}

}
