/*
 * Contract for clients that share an IceFile using a Bundle of options, back up a file path and
 * report whether they are authorized, with ErrorType naming the failure outcomes.
 */
package com.bratero.crunch.crunchuploadclients;

import android.os.Bundle;

import com.bratero.crunch.icemanagement.IceFile;

public interface CrunchShareClient {
    public enum ErrorType {
        FILE_NOT_FOUND,
        INTERNET_PROBLEMS,
        TO_BIG_FILE,
        LIMIT_OVER_EXTENDED,
        AUTHORIZATION_PROBLEMS,
        SOME_ERROR_RESPONSE,
        UNKNOWN_PROBLEM,
        INTERAPTED,
        FLICKR_GENERAL_UPLOAD_EXCEPTION
    }

    public void share(Bundle bundle, IceFile filepath, ShareCallback callback);

    public ErrorType backup(String filepath);

    public boolean isAuthorized();

    public static interface ShareCallback {
        public void onFailure(ErrorType errorType);

        /**
         * The size given here is whatever the posting client passes in.
         */
        public void onSuccess(long resultFileSize);
    }
}
