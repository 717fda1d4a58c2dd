/*
 * Wraps an Android BitmapRegionDecoder behind static factories and forwards region decoding, size
 * queries and recycling to it. Each forwarding method checks for a null decoder first and then
 * returns null, 0 or false instead of throwing. The wrapped decoder is created once in a factory.
 * It is released by an explicit recycle() call or, failing that, when the wrapper is finalized.
 */
package com.bratero.crunch.iceutil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;

/**
 * Final with a private constructor, so instances can only come from the newInstance overloads.
 */
public final class BitmapRegionDecoderWrapper {
    private BitmapRegionDecoder mNativeDecoder;

    /**
     * Each factory builds the platform decoder from its source and wraps it; an IOException from
     * the platform propagates unchanged, and isShareable is passed through as given.
     */
    public static BitmapRegionDecoderWrapper newInstance(byte[] data, int offset, int length, boolean isShareable) throws IOException {
        BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(data, offset, length, isShareable);
        return new BitmapRegionDecoderWrapper(decoder);
    }

    public static BitmapRegionDecoderWrapper newInstance(FileDescriptor fd, boolean isShareable) throws IOException {
        BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(fd, isShareable);
        return new BitmapRegionDecoderWrapper(decoder);
    }

    public static BitmapRegionDecoderWrapper newInstance(InputStream is, boolean isShareable) throws IOException {
        BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(is, isShareable);
        return new BitmapRegionDecoderWrapper(decoder);
    }

    /**
     * Create a BitmapRegionDecoder from a file path.
     *
     * @param pathName      Complete path name for the file to be decoded.
     * @param isShareable   Passed through to {@link BitmapRegionDecoder#newInstance(String, boolean)}.
     */
    public static BitmapRegionDecoderWrapper newInstance(String pathName, boolean isShareable) throws IOException {
        BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(pathName, isShareable);
        return new BitmapRegionDecoderWrapper(decoder);
    }

    private BitmapRegionDecoderWrapper(BitmapRegionDecoder decoder) {
        mNativeDecoder = decoder;
    }

    public Bitmap decodeRegion(Rect rect, BitmapFactory.Options options) {
        // Yields null rather than throwing when no decoder is held; otherwise the bitmap for rect
        // decoded with options.
        return mNativeDecoder != null ? mNativeDecoder.decodeRegion(rect, options) : null;
    }

    public int getWidth() {
        return mNativeDecoder != null ? mNativeDecoder.getWidth() : 0;
    }

    public int getHeight() {
        return mNativeDecoder != null ? mNativeDecoder.getHeight() : 0;
    }

    public void recycle() {
        if (mNativeDecoder != null) {
            mNativeDecoder.recycle();
        }
    }

    public final boolean isRecycled() {
        // A wrapper without a decoder reports false here, even though it cannot decode anything.
        return mNativeDecoder != null ? mNativeDecoder.isRecycled() : false;
    }

    @Override
    protected void finalize() throws Throwable {
        // Releases the native decoder if the owner never called recycle(); super.finalize() sits
        // in finally so it still runs if recycle throws.
        try {
            if (mNativeDecoder != null) {
                mNativeDecoder.recycle();
            }
        } finally {
            super.finalize();
        }
    }
}
