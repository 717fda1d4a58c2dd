package com.android.gallery3d.data;

import android.net.Uri;

/**
 * Something the gallery shows, named by a {@link Path}. mDataVersion changes whenever the content
 * changes, so holders can tell a stale copy.
 */
public abstract class MediaObject {
    public static final int MEDIA_TYPE_IMAGE = 2;

    private static long sVersionSerial = 0;

    protected final Path mPath;
    protected long mDataVersion;

    /**
     * Told whether an item is a panorama once that is known.
     */
    public interface PanoramaSupportCallback {
        void onPanoramaSupport(MediaObject mediaObject, boolean isPanorama, boolean isPanorama360);
    }

    public MediaObject(Path path, long version) {
        mPath = path;
        mDataVersion = version;
    }

    public static synchronized long nextVersionNumber() {
        return ++sVersionSerial;
    }

    public Path getPath() {
        return mPath;
    }

    /**
     * Reads the content again and returns the data version, which is new if anything changed.
     */
    public long reload() {
        return mDataVersion;
    }

    public abstract Uri getContentUri();

    /**
     * The Uri a player opens; null for what can't be played.
     */
    public Uri getPlayUri() {
        return null;
    }

    public abstract int getMediaType();

    /**
     * A bit set of the operations allowed on this object; none by default.
     */
    public int getSupportedOperations() {
        return 0;
    }

    public void delete() {
        throw new UnsupportedOperationException();
    }

    public void rotate(int degrees) {
        throw new UnsupportedOperationException();
    }

    public MediaDetails getDetails() {
        return new MediaDetails();
    }

    /**
     * Objects that are never panoramas answer at once.
     */
    public void getPanoramaSupport(PanoramaSupportCallback callback) {
        callback.onPanoramaSupport(this, false, false);
    }

    public void clearCachedPanoramaSupport() {
    }
}
