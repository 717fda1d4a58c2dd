/*
 * Receives an async call's result through onComplete, or its error through onFailed.
 */
package com.bratero.happ.jiffy;

public interface TranscodeCompleteListener<T> {
    void onComplete(T result);
    void onFailed(TranscodingException ex);
}
