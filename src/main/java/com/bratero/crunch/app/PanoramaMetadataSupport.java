/*
 * Answers, once per media object, whether its image is a panorama, caching the answer until
 * `clearCachedValues`. `getPanoramaSupport` either replies at once from the cached flags or queues
 * the callback and starts at most one `ReadXmpJob`. The job extracts the XMP packet, reads GPano
 * values with a regex and posts the result to the main thread. There `onLoaded` stores the result
 * and calls every queued callback. All the fields are guarded by the instance lock.
 */
package com.bratero.crunch.app;

import android.content.ContentResolver;

import com.android.gallery3d.data.MediaObject;
import com.android.gallery3d.data.MediaObject.PanoramaSupportCallback;
import com.android.gallery3d.util.Future;
import com.android.gallery3d.util.MainThreadHandler;
import com.android.gallery3d.util.ThreadPool;
import com.bratero.crunch.crashlitics.Logger;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tells whether a photo is a panorama from the GPano fields of its XMP metadata: an
 * equirectangular projection is a panorama, and one whose cropped width is the full panorama
 * width goes all the way round (360). The file is read once on the thread pool; the answer is
 * cached and given to the callbacks on the main thread.
 */
public class PanoramaMetadataSupport {

    private static Logger logger = Logger.getLogger(PanoramaMetadataSupport.class);

    /**
     * JPEG markers: start of image, start of scan (where the compressed data starts), and APP1,
     * the segment that holds XMP.
     */
    private static final int JPEG_SOI = 0xFFD8;
    private static final int JPEG_SOS = 0xFFDA;
    private static final int JPEG_APP1 = 0xFFE1;
    /**
     * Payload prefix that marks an APP1 segment as XMP; it includes the trailing NUL character.
     */
    private static final String XMP_HEADER = "http://ns.adobe.com/xap/1.0/\0";

    private final MediaObject mMediaObject;
    /**
     * Callbacks waiting for the current read; the list is emptied on delivery or on clear.
     */
    private final ArrayList<PanoramaSupportCallback> mCallbacks = new ArrayList<>();
    /**
     * Non-null while a read runs; it is also the token `onLoaded` uses to tell a current result
     * from a stale one.
     */
    private Future<Void> mLoading;
    /**
     * Once true, the two panorama flags hold the answer.
     */
    private boolean mIsKnown;
    private boolean mIsPanorama;
    private boolean mIsPanorama360;

    public PanoramaMetadataSupport(MediaObject mediaObject) {
        mMediaObject = mediaObject;
    }

    public synchronized void getPanoramaSupport(GalleryApp app, PanoramaSupportCallback callback) {
        if (mIsKnown) {
            // The callback runs at once on the caller's thread, with the lock held.
            callback.onPanoramaSupport(mMediaObject, mIsPanorama, mIsPanorama360);
            return;
        }
        mCallbacks.add(callback);
        // Callers arriving while a read runs just queue their callbacks and share that read.
        if (mLoading == null) {
            mLoading = app.getThreadPool().submit(new ReadXmpJob(app.getContentResolver()));
        }
    }

    /**
     * Forgets the answer, e.g. after the file changed; a load under way is cancelled and its
     * waiting callbacks are dropped.
     */
    public synchronized void clearCachedValues() {
        if (mLoading != null) {
            // The job checks for cancellation only after reading, so the file may still be read,
            // but nothing is posted.
            mLoading.cancel();
            mLoading = null;
        }
        mCallbacks.clear();
        mIsKnown = false;
    }

    private synchronized void onLoaded(Future<Void> loading, boolean isPanorama, boolean isPanorama360) {
        // A read that was cleared or replaced since it started no longer matches and is dropped;
        // for example, after a clear `mLoading` is null.
        if (loading != mLoading) {
            return;
        }
        mLoading = null;
        mIsKnown = true;
        mIsPanorama = isPanorama;
        mIsPanorama360 = isPanorama360;
        // Callbacks run on the main thread with the lock held.
        for (PanoramaSupportCallback callback : mCallbacks) {
            callback.onPanoramaSupport(mMediaObject, isPanorama, isPanorama360);
        }
        mCallbacks.clear();
    }

    private class ReadXmpJob implements ThreadPool.Job<Void> {
        private final ContentResolver mResolver;

        ReadXmpJob(ContentResolver resolver) {
            mResolver = resolver;
        }

        @Override
        public Void run(ThreadPool.JobContext jc) {
            String xmp = null;
            try {
                // Any failure, such as a missing file, an early end of stream or a segment length
                // below 2, leaves `xmp` null. A null `xmp` means no GPano values, so the photo
                // counts as no panorama and that answer is still cached.
                xmp = readXmp(mResolver.openInputStream(mMediaObject.getContentUri()));
            } catch (IOException | RuntimeException e) {
                logger.debug("no XMP for " + mMediaObject.getContentUri() + ": " + e);
            }
            final boolean isPanorama = "equirectangular".equals(getGPano(xmp, "ProjectionType"));
            String fullWidth = getGPano(xmp, "FullPanoWidthPixels");
            // For example, a full width of "8192" and a cropped width of "8192" give a 360
            // panorama, while a cropped width of "4096" gives a panorama that is not 360. The
            // widths are compared as text.
            final boolean isPanorama360 = isPanorama && fullWidth != null
                    && fullWidth.equals(getGPano(xmp, "CroppedAreaImageWidthPixels"));
            if (!jc.isCancelled()) {
                final Future<Void> loading;
                synchronized (PanoramaMetadataSupport.this) {
                    // Read under the lock, because the main thread writes `mLoading`.
                    loading = mLoading;
                }
                new MainThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        onLoaded(loading, isPanorama, isPanorama360);
                    }
                });
            }
            return null;
        }
    }

    /**
     * The XMP packet of a JPEG stream, or null when it has none. Closes the stream.
     */
    private static String readXmp(InputStream stream) throws IOException {
        if (stream == null) {
            return null;
        }
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        try {
            // A stream that does not open with start-of-image is not a JPEG.
            if (in.readUnsignedShort() != JPEG_SOI) {
                return null;
            }
            int marker;
            // Each segment is a 2-byte marker followed by a 2-byte big-endian length that counts
            // itself, so 0x0010 (16) leaves 14 payload bytes. The scan stops at start-of-scan or
            // at two bytes whose high byte is not 0xFF.
            while ((marker = in.readUnsignedShort()) != JPEG_SOS && (marker & 0xFF00) == 0xFF00) {
                byte[] segment = new byte[in.readUnsignedShort() - 2];
                in.readFully(segment);
                // The length test leaves room for the header plus at least one byte; other APP1
                // segments, such as Exif, fail `startsWith`.
                if (marker == JPEG_APP1 && segment.length > XMP_HEADER.length()) {
                    String text = new String(segment, "UTF-8");
                    if (text.startsWith(XMP_HEADER)) {
                        // Only the first APP1 segment carrying the XMP header is used.
                        return text.substring(XMP_HEADER.length());
                    }
                }
            }
            return null;
        } finally {
            // Closing the wrapper also closes the stream passed in.
            in.close();
        }
    }

    /**
     * A GPano value written either as an attribute or as an element.
     */
    private static String getGPano(String xmp, String name) {
        if (xmp == null) {
            return null;
        }
        // Matches either `GPano:ProjectionType="equirectangular"` (group 1) or
        // `<GPano:ProjectionType>equirectangular<` (group 2).
        Matcher matcher = Pattern.compile("GPano:" + name + "\\s*=\\s*\"([^\"]*)\"|<GPano:" + name + ">([^<]*)<").matcher(xmp);
        if (!matcher.find()) {
            return null;
        }
        // The first occurrence wins, and surrounding whitespace is trimmed.
        return (matcher.group(1) != null ? matcher.group(1) : matcher.group(2)).trim();
    }
}
