package com.android.gallery3d.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.android.gallery3d.util.ThreadPool;
import com.bratero.crunch.app.GalleryApp;
import com.bratero.crunch.crashlitics.Logger;

import java.io.ByteArrayOutputStream;

/**
 * Loads an item's image of a type (thumbnail or micro thumbnail): from the ImageCacheService when
 * it holds one for this modification time, else decoded by the subclass, sized to the target and
 * cached. An image that can't be decoded gives the placeholder drawable, which is not cached.
 */
public abstract class ImageCacheRequest implements ThreadPool.Job<Bitmap> {
    private static final Logger logger = Logger.getLogger(ImageCacheRequest.class);
    private static final int JPEG_QUALITY = 90;

    protected final GalleryApp mApplication;
    private final Path mPath;
    private final long mTimeModified;
    private final int mType;
    private final int mTargetSize;
    private final int mPlaceholderResId;

    public ImageCacheRequest(GalleryApp application, Path path, long timeModified, int type,
            int targetSize, int placeholderResId) {
        mApplication = application;
        mPath = path;
        mTimeModified = timeModified;
        mType = type;
        mTargetSize = targetSize;
        mPlaceholderResId = placeholderResId;
    }

    /**
     * Decodes the original media, preferably already sampled down; null on failure.
     */
    public abstract Bitmap onDecodeOriginal(ThreadPool.JobContext jc, int type);

    @Override
    public Bitmap run(ThreadPool.JobContext jc) {
        ImageCacheService cache = mApplication.getImageCacheService();
        byte[] data = cache.getImageData(mPath, mTimeModified, mType);
        if (jc.isCancelled()) return null;
        if (data != null) {
            Bitmap cached = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (cached != null) return cached;
        }
        Bitmap bitmap = onDecodeOriginal(jc, mType);
        if (jc.isCancelled()) return null;
        if (bitmap == null) {
            logger.warn("decode original failed: " + mPath);
            return placeholder();
        }
        bitmap = resize(bitmap, mTargetSize, mType);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        cache.putImageData(mPath, mTimeModified, mType, out.toByteArray());
        return bitmap;
    }

    /**
     * Scales down (never up) so the longer side fits targetSize; a micro thumbnail is instead the
     * centred square whose side is the scaled shorter side.
     */
    private static Bitmap resize(Bitmap src, int targetSize, int type) {
        boolean crop = type == MediaItem.TYPE_MICROTHUMBNAIL;
        int w = src.getWidth();
        int h = src.getHeight();
        float scale = Math.min(1f, (float) targetSize / (crop ? Math.min(w, h) : Math.max(w, h)));
        int scaledW = Math.round(w * scale);
        int scaledH = Math.round(h * scale);
        int outW = crop ? Math.min(scaledW, scaledH) : scaledW;
        int outH = crop ? outW : scaledH;
        if (outW == w && outH == h) return src;
        Bitmap out = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.translate((outW - scaledW) / 2f, (outH - scaledH) / 2f);
        canvas.scale(scale, scale);
        canvas.drawBitmap(src, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    private Bitmap placeholder() {
        Drawable drawable = mApplication.getAndroidContext().getResources().getDrawable(mPlaceholderResId);
        int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : mTargetSize;
        int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : mTargetSize;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }
}
