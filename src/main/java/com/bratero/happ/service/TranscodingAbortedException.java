/*
 * Checked exception that signals an aborted transcoding operation, so callers must catch or
 * declare it. Each constructor passes its message and cause straight to Exception.
 */
package com.bratero.happ.service;

/**
 * Exception is used when transcoding operation is aborted
 *
 */
public class TranscodingAbortedException extends Exception {

    public TranscodingAbortedException() {
        super();
    }

    public TranscodingAbortedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public TranscodingAbortedException(String detailMessage) {
        super(detailMessage);
    }

    public TranscodingAbortedException(Throwable throwable) {
        super(throwable);
    }
}
