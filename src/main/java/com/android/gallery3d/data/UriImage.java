/*
 * Serves an image that can be reached only through its Uri. The mime type is fixed at construction
 * and is asked of the content resolver when the caller gives none. requestImage returns an
 * ImageCacheRequest built from the path, data version, type and target size. Its decode step opens
 * the Uri twice through decode: once for the bounds alone, then for a sampled bitmap. getSize
 * reads the length from a file descriptor on the same Uri.
 */
package com.android.gallery3d.data;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.android.gallery3d.util.ThreadPool;
import com.bratero.crunch.R;
import com.bratero.crunch.app.GalleryApp;
import com.bratero.crunch.crashlitics.Logger;

import java.io.IOException;
import java.io.InputStream;

/**
 * An image known only by its Uri (a file, or another app's content) that the media store does not
 * list. Its path is "/uri/ENCODED_URI", with "/ENCODED_TYPE" when the mime type was given.
 */
public class UriImage extends MediaItem {
    private static final Logger logger = Logger.getLogger(UriImage.class);

    private final GalleryApp mApplication;
    private final Uri mUri;
    private final String mMimeType;

    public UriImage(GalleryApp application, Path path, Uri uri, String mimeType) {
        super(path, nextVersionNumber());
        mApplication = application;
        mUri = uri;
        // The resolver may also answer null for a Uri whose type it does not know, so getMimeType
        // can return null.
        mMimeType = mimeType != null ? mimeType : application.getContentResolver().getType(uri);
    }

    @Override
    public ThreadPool.Job<Bitmap> requestImage(int type) {
        // The content may change unseen, so the cache entry is only trusted for this object.
        return new ImageCacheRequest(mApplication, mPath, mDataVersion, type, getTargetSize(type),
                R.drawable.photo_placeholder) {
            @Override
            public Bitmap onDecodeOriginal(ThreadPool.JobContext jc, int type) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                try {
                    // This bounds pass returns no bitmap but fills outWidth and outHeight. A
                    // stream that holds no decodable image leaves them non-positive, and the job
                    // then ends with null.
                    decode(options);
                    if (jc.isCancelled() || options.outWidth <= 0 || options.outHeight <= 0) return null;
                    // The sample size depends on the full dimensions and on the type's target
                    // size: 640 for a thumbnail, 200 for a microthumbnail.
                    options.inSampleSize = DecodeUtils.sampleSize(options.outWidth, options.outHeight,
                            getTargetSize(type), type);
                    // This flag must be cleared before the second pass, or that pass would again
                    // return no pixels.
                    options.inJustDecodeBounds = false;
                    return decode(options);
                } catch (IOException e) {
                    logger.warn("cannot decode " + mUri + ": " + e);
                    return null;
                }
            }
        };
    }

    private Bitmap decode(BitmapFactory.Options options) throws IOException {
        // Each call opens a new stream, because the bounds pass has already consumed the previous
        // one. The finally block closes the stream even when decoding throws.
        InputStream in = mApplication.getContentResolver().openInputStream(mUri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            if (in != null) in.close();
        }
    }

    @Override
    public Uri getContentUri() {
        return mUri;
    }

    @Override
    public int getMediaType() {
        return MEDIA_TYPE_IMAGE;
    }

    @Override
    public String getMimeType() {
        return mMimeType;
    }

    /**
     * The length of the content, or 0 when it can't be opened.
     */
    @Override
    public long getSize() {
        ContentResolver resolver = mApplication.getContentResolver();
        try {
            ParcelFileDescriptor pfd = resolver.openFileDescriptor(mUri, "r");
            try {
                return pfd.getStatSize();
            } finally {
                pfd.close();
            }
        } catch (IOException e) {
            logger.warn("getSize: " + mUri + ": " + e);
            return 0;
        }
    }
}
