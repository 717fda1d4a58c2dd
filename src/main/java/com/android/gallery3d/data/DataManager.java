package com.android.gallery3d.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;
import android.text.TextUtils;

import com.bratero.crunch.app.GalleryApp;
import com.bratero.crunch.app.ImgUtils;
import com.bratero.crunch.crashlitics.Logger;
import com.bratero.crunch.crunch.storage.SafManager;
import com.bratero.crunch.crunch.storage.StorageManager;
import com.bratero.crunch.icemanagement.IceManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Turns paths and Uris into media objects, keeping one object per path while it is in use.
 * <ul>
 * <li>"/local/image/item/ID", "/local/eximage/item/ID" (a files-table image the media scanner did
 * not type, such as JPEG 2000) and "/local/video/item/ID": a LocalImage or LocalVideo;</li>
 * <li>"/uri/ENCODED_URI[/ENCODED_TYPE]": a UriImage;</li>
 * <li>sets, listed by {@link #getMediaItems(Path)}: "/local/callimages/" and "/local/callvideos/"
 * (all images or videos, newest first), each with an optional "/BUCKET_ID" for one album, and
 * "/combo/item/{PATH,PATH,...}".</li>
 * </ul>
 */
public class DataManager {
    private static final Logger logger = Logger.getLogger(DataManager.class);
    private static final Uri FILES_URI = MediaStore.Files.getContentUri("external");

    private final GalleryApp mApplication;
    private final HashMap<String, WeakReference<MediaObject>> mObjects =
            new HashMap<String, WeakReference<MediaObject>>();

    public DataManager(GalleryApp application) {
        mApplication = application;
    }

    public static DataManager from(Context context) {
        return ((GalleryApp) context.getApplicationContext()).getDataManager();
    }

    /**
     * The sources (local, uri, combo) are fixed, so there is nothing to register.
     */
    public void initializeSourceMap() {
    }

    /**
     * The object for the path, loaded on first use with its ice state; null when the path names
     * no item or its row is gone.
     */
    public synchronized MediaObject getMediaObject(Path path) {
        String key = path.toString();
        WeakReference<MediaObject> ref = mObjects.get(key);
        MediaObject object = ref == null ? null : ref.get();
        if (object == null) {
            object = createMediaObject(path);
            if (object != null) mObjects.put(key, new WeakReference<MediaObject>(object));
        }
        return object;
    }

    private MediaObject createMediaObject(Path path) {
        String[] s = path.getSegments();
        try {
            if (s.length == 4 && "local".equals(s[0]) && "item".equals(s[2])) {
                int id = Integer.parseInt(s[3]);
                LocalMediaItem item;
                if ("video".equals(s[1])) {
                    item = new LocalVideo(path, mApplication, id);
                } else if ("image".equals(s[1]) || "eximage".equals(s[1])) {
                    item = new LocalImage(path, mApplication, id);
                } else {
                    return null;
                }
                item.reload(); // fills in the ice state
                return item;
            }
            if ((s.length == 2 || s.length == 3) && "uri".equals(s[0])) {
                return new UriImage(mApplication, path, Uri.parse(Uri.decode(s[1])),
                        s.length == 3 ? Uri.decode(s[2]) : null);
            }
        } catch (RuntimeException e) {
            logger.warn("getMediaObject: cannot load " + path + ": " + e);
        }
        return null;
    }

    /**
     * The path of the media store item behind the Uri (a media content Uri, or a file Uri of an
     * indexed file); any other Uri becomes a UriImage path. type is the mime type, if known.
     */
    public Path findPathByUri(Uri uri, String type) {
        if (uri == null) return null;
        List<String> segments = uri.getPathSegments();
        String last = uri.getLastPathSegment();
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                && MediaStore.AUTHORITY.equals(uri.getAuthority())
                && last != null && TextUtils.isDigitsOnly(last)) {
            if (segments.contains("images")) return itemPath("image", last);
            if (segments.contains("video")) return itemPath("video", last);
            if (segments.contains("file")) return findPathInFiles(FileColumns._ID, last);
        } else if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            Path path = findPathInFiles(FileColumns.DATA, uri.getPath());
            if (path != null) return path;
        }
        return Path.fromString("/uri/" + Uri.encode(uri.toString())
                + (type == null ? "" : "/" + Uri.encode(type)));
    }

    private static Path itemPath(String kind, Object id) {
        return Path.fromString("/local/" + kind + "/item/" + id);
    }

    private Path findPathInFiles(String column, String value) {
        Cursor cursor = mApplication.getContentResolver().query(FILES_URI,
                new String[]{FileColumns._ID, FileColumns.MEDIA_TYPE, FileColumns.DATA},
                column + "=?", new String[]{value}, null);
        if (cursor == null) return null;
        try {
            if (!cursor.moveToFirst()) return null;
            int id = cursor.getInt(0);
            switch (cursor.getInt(1)) {
                case FileColumns.MEDIA_TYPE_IMAGE:
                    return itemPath("image", id);
                case FileColumns.MEDIA_TYPE_VIDEO:
                    return itemPath("video", id);
                default:
                    return ImgUtils.isJp2(cursor.getString(2)) ? itemPath("eximage", id) : null;
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * The items of a set path (see the class comment), each brought up to date with its row and
     * ice record; empty for a path that names no set.
     */
    public synchronized ArrayList<MediaItem> getMediaItems(Path setPath) {
        String[] s = setPath.getSegments();
        ArrayList<MediaItem> items = new ArrayList<MediaItem>();
        if (s.length == 3 && "combo".equals(s[0])) {
            for (String itemPath : Path.splitList(s[2])) {
                MediaObject object = getMediaObject(Path.fromString(itemPath));
                if (object instanceof MediaItem) items.add((MediaItem) object);
            }
        } else if ((s.length == 2 || s.length == 3) && "local".equals(s[0])
                && ("callimages".equals(s[1]) || "callvideos".equals(s[1]))) {
            addLocalItems(items, "callvideos".equals(s[1]), s.length == 3 ? s[2] : null);
        }
        return items;
    }

    private void addLocalItems(ArrayList<MediaItem> items, boolean video, String bucketId) {
        Context context = mApplication.getAndroidContext();
        Uri baseUri = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = mApplication.getContentResolver().query(baseUri,
                video ? LocalVideo.PROJECTION : LocalImage.PROJECTION,
                bucketId == null ? null : MediaStore.Images.ImageColumns.BUCKET_ID + "=?",
                bucketId == null ? null : new String[]{bucketId},
                MediaStore.MediaColumns.DATE_ADDED + " DESC, " + MediaStore.MediaColumns._ID + " DESC");
        if (cursor == null) return;
        try {
            IceManager im = IceManager.from(context);
            SafManager sam = SafManager.from(context);
            StorageManager sm = StorageManager.from(context);
            while (cursor.moveToNext()) {
                Path path = itemPath(video ? "video" : "image", cursor.getInt(0));
                String key = path.toString();
                WeakReference<MediaObject> ref = mObjects.get(key);
                LocalMediaItem item = ref == null ? null : (LocalMediaItem) ref.get();
                if (item == null) {
                    item = video ? new LocalVideo(path, mApplication, cursor)
                            : new LocalImage(path, mApplication, cursor);
                    mObjects.put(key, new WeakReference<MediaObject>(item));
                }
                item.updateContent(cursor, im, sam, sm);
                items.add(item);
            }
        } finally {
            cursor.close();
        }
    }
}
