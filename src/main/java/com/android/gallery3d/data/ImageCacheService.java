package com.android.gallery3d.data;

import android.content.Context;

import com.bratero.crunch.crashlitics.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A disk cache of encoded thumbnails, one file per item path and image type. An entry holds the
 * item's modification time; a lookup with another time misses, and the next put replaces it.
 */
public class ImageCacheService {
    private static final Logger logger = Logger.getLogger(ImageCacheService.class);
    private static final String CACHE_FOLDER = "imgcache";

    private final File mDir;

    public ImageCacheService(Context context) {
        File root = context.getExternalCacheDir();
        if (root == null) root = context.getCacheDir();
        mDir = new File(root, CACHE_FOLDER);
        mDir.mkdirs();
    }

    /**
     * The cached bytes, or null when there are none for this path, type and time.
     */
    public byte[] getImageData(Path path, long timeModified, int type) {
        String key = key(path, type);
        File file = fileFor(key);
        if (!file.isFile()) return null;
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(file));
            if (!key.equals(in.readUTF()) || in.readLong() != timeModified) return null;
            byte[] data = new byte[in.available()];
            in.readFully(data);
            return data;
        } catch (IOException e) {
            logger.warn("getImageData: " + file + ": " + e);
            return null;
        } finally {
            closeSilently(in);
        }
    }

    public void putImageData(Path path, long timeModified, int type, byte[] data) {
        String key = key(path, type);
        File file = fileFor(key);
        // written aside and renamed, so readers never see a half-written entry
        File tmp = new File(mDir, file.getName() + "." + Thread.currentThread().getId());
        DataOutputStream out = null;
        boolean written = false;
        try {
            out = new DataOutputStream(new FileOutputStream(tmp));
            out.writeUTF(key);
            out.writeLong(timeModified);
            out.write(data);
            out.close();
            written = true;
        } catch (IOException e) {
            logger.warn("putImageData: " + file + ": " + e);
        } finally {
            closeSilently(out);
        }
        if (!written || !tmp.renameTo(file)) tmp.delete();
    }

    private static String key(Path path, int type) {
        return type + path.toString();
    }

    private File fileFor(String key) {
        return new File(mDir, Integer.toHexString(key.hashCode()));
    }

    private static void closeSilently(java.io.Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException e) {
            // nothing to do
        }
    }
}
