/*
 * Common base for transcoders: it keeps the context, logger and configuration, and at construction
 * records whether the native library reports NEON support. Subclasses call validate() before
 * working, which checks that support first and then the input file, and they use
 * getNewTargetFile() to choose an output path that does not exist yet.
 */
package com.bratero.happ.jiffy.core;

import android.content.Context;
import android.text.TextUtils;

import com.bratero.happ.jiffy.TranscodingException;
import com.bratero.happ.jiffy.configs.BaseConfigurations;
import com.bratero.happ.jiffy.logging.LoggerHelper;
import com.bratero.happ.service.NativeLib;

import java.io.File;

abstract class BaseTranscoder {

	protected LoggerHelper mLogger;

	protected boolean mSoftwareTranscodeSupported = false;

	protected Context mContext;
    
    private BaseConfigurations mConfig;


	BaseTranscoder(BaseConfigurations config, LoggerHelper logger) {
        mContext = config.getContext();
        mConfig = config;
		mLogger = logger;
		// Any nonzero result counts as supported; the native check runs once for each instance.
		mSoftwareTranscodeSupported = NativeLib.jiffyIsNeonSupported() != 0;
	}

	protected void assertSoftwareTranscodeSupported() throws TranscodingException {
		if(!mSoftwareTranscodeSupported) {
			throw new TranscodingException(TranscodingException.Type.SOFTWARE_TRANSCODE_NOT_SUPPORTED);
		}
	}

	protected void validate(String inputFile) throws TranscodingException {
		assertSoftwareTranscodeSupported();
		valideteFile(inputFile);
	}

	protected void valideteFile(String inputFile) throws TranscodingException {
		if(TextUtils.isEmpty(inputFile)) {
			throw new TranscodingException(TranscodingException.Type.SOURCE_FILE_NAME_IS_NIL_OR_EMPTY);
		}
		File file = new File(inputFile);
		// A zero-length file is rejected as SOURCE_FILE_NOT_FOUND, the same as a missing one.
		if(!file.exists() || file.length() == 0) {
			throw new TranscodingException(TranscodingException.Type.SOURCE_FILE_NOT_FOUND);
		}
	}

	protected String getNewTargetFile(String targetDir, String filenamePrefix, String extension) {
		File f = new File(targetDir, filenamePrefix + extension);
		int iter = 1;
		// For example, if "img.jpg" and "img_1.jpg" already exist, the loop returns the path of
		// "img_2.jpg"; the file itself is not created.
		while(f.exists()) {
			f = new File(targetDir, filenamePrefix + "_" + iter + extension);
			iter++;
		}
		return f.getAbsolutePath();
	}

    protected String getLogFilePath() {
        return mConfig.getNativeLogsFilePath();
    }

}
