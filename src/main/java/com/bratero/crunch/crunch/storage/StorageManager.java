/*
 * Keeps the list of mounted storage volumes and answers which of them can be written to, which has
 * the most free space and which can hold a given file. updateVolumes rebuilds everything: it reads
 * the platform volume list, falls back to the public pictures folder when that yields nothing,
 * derives the Android/ prefixes used by isFiltered, then recalls or probes write access per root.
 * Space queries ask each writable StorageVolume for its cached free bytes; when a volume cannot be
 * measured they rescan once and retry volume by volume. Public instance methods are synchronized
 * on the manager, while the two static lists are shared by all instances.
 */
package com.bratero.crunch.crunch.storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.bratero.crunch.app.GalleryAppImpl;
import com.bratero.crunch.crashlitics.Logger;
import com.bratero.crunch.crunch.configurations.CrunchConfiguration;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StorageManager {
    private static Logger logger = Logger.getLogger("StorageMemory");


    private static final String TEST_WRITE_PERMISSION_FILE = "test_wr";
    /**
     * Roots of volumes that passed the write check on API 19 and up; canWrite matches paths
     * against these by prefix. It is static, so it holds whatever the most recent updateVolumes
     * call put in it.
     */
    private static final ArrayList<String> WRITE_VOLUMES_ROOT_PATHS = new ArrayList<>();

    /**
     * Returns the manager held by the application object; the application context must be a
     * GalleryAppImpl or the cast throws ClassCastException.
     */
    public static StorageManager from(Context context) {
        return ((GalleryAppImpl)context.getApplicationContext()).getStorageManager();
    }

    private StorageVolume mApplicationFolder;
    /**
     * Set when any volume fails the write check; that check only runs on API 19 and up.
     */
    private boolean mHasVolumesWitoutWriteAccess;
    private Context mContext;
    private ArrayList<StorageVolume> mVolumes = new ArrayList<>();
    /**
     * Allows one rescan after a measuring failure; set false when a volume still fails after that
     * rescan, and set true again at the end of updateVolumes.
     */
    private boolean mCanRescanHelp = true;

    /**
     * Root plus "Android/" prefixes checked by isFiltered. Being copy-on-write, readers that
     * iterate it without the lock see a stable snapshot while updateVolumes rewrites it.
     */
    private static final List<String> FILTERED_FILE_PREFIX = new CopyOnWriteArrayList<>();

    public StorageManager(final Context context) {
        mContext = context;
        updateVolumes();
    }

    /**
     * Clears the volume list, the write roots and the no-write flag first, so each call starts
     * from an empty state.
     */
    public synchronized void updateVolumes() {
        mVolumes.clear();
        WRITE_VOLUMES_ROOT_PATHS.clear();
        mHasVolumesWitoutWriteAccess = false;

        boolean success = initVolumesUnsafe();

        FILTERED_FILE_PREFIX.clear();

        // With no usable platform list, the pictures folder becomes the only volume (if it exists
        // or can be created) and a fixed emulated-storage prefix is filtered instead of one per
        // volume.
        if(!success || mVolumes.size() == 0) {
            initDefaultVolume();
            FILTERED_FILE_PREFIX.add("/storage/emulated/0/Android/");
        } else {
            // Example: root "/storage/sdcard1" gains a trailing slash and yields the prefix
            // "/storage/sdcard1/Android/"; empty roots add nothing.
            for(StorageVolume volume : mVolumes) {
                String volumeName = volume.getRootPath();
                if(!TextUtils.isEmpty(volumeName)) {
                    if(!volumeName.endsWith("/")) {
                        volumeName += "/";
                    }
                    FILTERED_FILE_PREFIX.add(volumeName + "Android/");
                }
            }
        }

        // Write probing needs the volume list built above. Below API 19 it is skipped, so volumes
        // keep their default writable flag and the write-root list stays empty.
        if (Build.VERSION.SDK_INT >= 19) {
            checkVolumesWritability();
        }

        for(StorageVolume volume : mVolumes) {
            logger.debug("volumes: " + volume.toString());
        }

        StringBuilder stringBuilder = new StringBuilder();
        for(String rootCanWrite : WRITE_VOLUMES_ROOT_PATHS) {
            stringBuilder.append(rootCanWrite).append(" ");
        }

        logger.debug("Can write volumes: " + stringBuilder.toString().trim());

        // The app's external files folder is kept as a separate volume only when it exists now;
        // otherwise the previously stored value is left as it was.
        File applicationFolder = mContext.getExternalFilesDir(null);
        if(applicationFolder != null && applicationFolder.exists()) {
            mApplicationFolder = new StorageVolume(applicationFolder.getAbsolutePath(), null, false, false);
        }

        // Re-arms a single rescan for the next measuring failure.
        mCanRescanHelp = true;
    }

    public static List<String> getFilteredPrefixes() {
        return FILTERED_FILE_PREFIX;
    }

    /**
     * A path is filtered only if it contains "/Android/" and starts with one of the stored
     * prefixes; null or empty paths never are. Example: "/storage/sdcard1/Android/data/x.jpg"
     * matches "/storage/sdcard1/Android/".
     */
    public static boolean isFiltered(String filePath) {
        boolean backed_up = false;

        if(!TextUtils.isEmpty(filePath) && filePath.contains("/Android/")) {
            for(String filtered : FILTERED_FILE_PREFIX) {
                if(filePath.startsWith(filtered)) {
                    backed_up = true;
                    break;
                }
            }
        }

        return backed_up;
    }

    /**
     * Returns the first volume, in platform list order, whose root path is a string prefix of
     * path, or null when there is none.
     */
    public synchronized StorageVolume matchVolume(String path) {
        StorageVolume matched = null;

        for(StorageVolume volume : mVolumes) {
            if(volume.isMatched(path)) {
                matched = volume;
                break;
            }
        }

        return matched;
    }

    /**
     * Recreates the application folder if it was removed after the scan, and returns null when
     * that fails or no folder was found.
     */
    public synchronized StorageVolume getApplicationVolume() {
        StorageVolume result = null;

        if(mApplicationFolder != null) {
            String root = mApplicationFolder.getRootPath();

            if(root == null) {
                return null;
            }

            File rootFile = new File(root);
            if(!rootFile.exists()) {
                if(!rootFile.mkdirs()) {
                    logger.debug("Can not create file directory in application folder");
                    return null;
                }
            }

            result = mApplicationFolder;
        }

        return result;
    }

    /**
     * The fast path measures every writable volume in one pass. If any measurement throws, it
     * rescans once (when allowed) and measures again, this time skipping volumes that fail and
     * blocking further rescans. Returns null when no writable volume could be measured.
     */
    public synchronized StorageVolume getMaxStorageVolume() {
        StorageVolume result;
        try {
            result = getMaxStorageVolumeUnsafe();
        } catch (StorageVolumeException e) {
            logger.warn("Exception during calculating storage of all volumes" + e);
            if(mCanRescanHelp) {
                updateVolumes();
            }
            // Starts below any real size so a writable volume with 0 free bytes can still be
            // picked.
            long maxVolumeSize = -1;

            result = null;

            for (StorageVolume volume : mVolumes) {
                long volumeSize;

                try {
                    if (volume.isCanWrite()) {
                        volumeSize = volume.getAvaibleMemroy();
                        if (volumeSize > maxVolumeSize) {
                            maxVolumeSize = volumeSize;
                            result = volume;
                        }
                    }
                } catch (StorageVolumeException ex) {
                    logger.warn("exception during callculationg storage of single volume " + ex);
                    mCanRescanHelp = false;
                }
            }
        }

        return result;
    }

    public synchronized boolean hasVolumesWitoutWriteAccess() {
        return mHasVolumesWitoutWriteAccess;
    }

    /**
     * Collects roots whose write flag is false; below API 19 no flag is ever cleared, so the list
     * is empty there.
     */
    public synchronized List<String> getCanNotWriteRootPathsList() {
        List<String> result = new ArrayList<>();

        for(StorageVolume volume : mVolumes) {
            if(!volume.isCanWrite()) {
                result.add(volume.getRootPath());
            }
        }

        return result;
    }

    public synchronized List<StorageVolume> getCanNotWriteVolumes() {
        List<StorageVolume> result = new ArrayList<>();
        for(StorageVolume volume : mVolumes) {
            if(!volume.isCanWrite()) {
                result.add(volume);
            }
        }

        return result;
    }

    /**
     * A single volume that cannot be measured aborts the whole pass with the exception; the public
     * callers handle recovery.
     */
    private StorageVolume getMaxStorageVolumeUnsafe() throws StorageVolumeException {
        long maxVolumeSize = -1;

        StorageVolume result = null;

        for (StorageVolume volume : mVolumes) {
            long volumeSize;
            if (volume.isCanWrite()) {
                volumeSize = volume.getAvaibleMemroy();
                if (volumeSize > maxVolumeSize) {
                    maxVolumeSize = volumeSize;
                    result = volume;
                }
            }
        }

        return result;
    }


    /**
     * Picks a writable volume with room for needed bytes (doubled for video). A fitting volume
     * that holds filePath wins at once; other fitting volumes are kept as a fallback, the last one
     * seen being returned if the file's own volume never fits. Example: A and B both fit and the
     * file lives on B: A is stored, then B matches and breaks, so B is returned. With filePath
     * null the first fitting volume is returned.
     */
    public synchronized StorageVolume getVolumeWithEnaughtSpace(String filePath, long needed, boolean isVideo) {
        StorageVolume result = null;
        StorageVolume volume;
        
        try {
            for(Iterator<StorageVolume> iterator = mVolumes.iterator(); iterator.hasNext();) {
                volume = iterator.next();

                if (volume.isCanWrite()
                        && ((isVideo && volume.hasEnaughtSpaceForVideo(needed))
                        || (!isVideo && volume.hasEnaughtSpaceForImage(needed)))) {
                    if (filePath != null && !volume.isMatched(filePath)) { // fallback, keep looking for the file's own volume
                        result = volume;
                    } else {
                        result = volume;
                        break;
                    }
                }
            }
        } catch (StorageVolumeException e) {
            // Measuring failed: rescan once if allowed, then repeat the same search while skipping
            // volumes that cannot be measured.
            logger.error("exception during calculation volume with enaught space" + e);
            if(mCanRescanHelp) {
                updateVolumes();
            }

            for(Iterator<StorageVolume> iterator = mVolumes.iterator(); iterator.hasNext();) {
                volume = iterator.next();

                if(volume.isCanWrite()) {
                    try {
                        if ((isVideo && volume.hasEnaughtSpaceForVideo(needed))
                                || (!isVideo && volume.hasEnaughtSpaceForImage(needed))) {
                            if (filePath != null && !volume.isMatched(filePath)) { // fallback, keep looking for the file's own volume
                                result = volume;
                            } else {
                                result = volume;
                                break;
                            }
                        }
                    } catch (StorageVolumeException e1) {
                        logger.warn("getVolumeWithEnaughtSpace: can not get size of volume" + e1);
                        mCanRescanHelp = false;
                    }
                }
            }
        }

        return result;
    }

    public synchronized boolean hasEnaughtMemoryToCrunch(long needed) {
        // Asks with isVideo true, so needed is doubled before the space check.
        StorageVolume volume = getVolumeWithEnaughtSpace(null, needed, true);
        // Either "always low memory" override of ChangeRuntimeActivity leaves no room.
        return volume != null && !CrunchConfiguration.isAlwaysLowMemory()
                && !CrunchConfiguration.isAlwaysLowMemoryVideosOnly();
    }

    /**
     * Uses the same doubling as StorageVolume.hasEnaughtSpaceForVideo; for example 50 needed bytes
     * become 100.
     */
    public long getMemoryNeededForVideo(long needed) { return needed * 2; }

    /**
     * Total free bytes over writable volumes, with the same rescan-and-skip recovery as
     * getMaxStorageVolume; 0 when nothing writable can be measured.
     */
    public synchronized long getWriteAvaibleMemory() {
        long result = 0;

        try {
            result = getWriteAvaibleMemoryUnsafe();
        } catch (StorageVolumeException e) {
            logger.warn("getWriteAvaibleMemory: can not get size of volumes " + e);
            if(mCanRescanHelp) {
                updateVolumes();
            }
            for(StorageVolume volume : mVolumes) {
                try {
                    if (volume.isCanWrite()) {
                        result += volume.getAvaibleMemroy();
                    }
                } catch (StorageVolumeException e1) {
                    logger.warn("getWriteAvaibleMemory: can not get size of volume" + e1);
                    mCanRescanHelp = false;
                }
            }
        }

        return result;
    }

    private long getWriteAvaibleMemoryUnsafe() throws StorageVolumeException {
        long result = 0;

        for(StorageVolume volume : mVolumes) {
            if (volume.isCanWrite()) {
                result += volume.getAvaibleMemroy();
            }
        }

        return result;
    }

    public synchronized boolean isLowMemory() {
        // Low when the configuration forces it or when writable free space drops below the same
        // fixed byte count that getMemoryNeeded returns.
        return CrunchConfiguration.isAlwaysLowMemory() || getWriteAvaibleMemory() < 104857600L;
    }

    public synchronized long getMemoryNeeded() {
        return 104857600L;
    }


    /**
     * Reads volumes through reflection on the platform storage service: getVolumeList and
     * getVolumeState, plus per-volume getPath, isEmulated and isRemovable, and getUuid when
     * SafManager.SAF_API is set. Any lookup or invocation failure is caught and reported as false.
     */
    private synchronized boolean initVolumesUnsafe() {
        android.os.storage.StorageManager storageManager = (android.os.storage.StorageManager)mContext.getSystemService(Context.STORAGE_SERVICE);
        boolean success;

        try {
            Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
            Method getVolumeList = storageManager.getClass().getMethod("getVolumeList");
            Method getVolumeState = storageManager.getClass().getMethod("getVolumeState", String.class);
            Method getPath = storageVolumeClazz.getMethod("getPath");
            Method isEmulated = storageVolumeClazz.getMethod("isEmulated");
            Method isRemovable = storageVolumeClazz.getMethod("isRemovable");

            Method getUuid = null;
            if(SafManager.SAF_API) {
                getUuid = storageVolumeClazz.getMethod("getUuid");
            }

            Object result = getVolumeList.invoke(storageManager);

            final int length = Array.getLength(result);
            // Replaces the list with a fresh one sized to the platform's volume count.
            mVolumes = new ArrayList<>(length);

            for (int i = 0; i < length; i++) {
                Object storageVolumeElement = Array.get(result, i);

                String path = (String) getPath.invoke(storageVolumeElement);
                boolean emulated = (Boolean) isEmulated.invoke(storageVolumeElement);
                boolean removable = (Boolean) isRemovable.invoke(storageVolumeElement);
                String state = (String)getVolumeState.invoke(storageManager, path);

                // Without the uuid lookup every volume gets the literal "unknown", which
                // findVolumeWithUid will also match.
                String uuid = "unknown";
                if(SafManager.SAF_API) {
                    uuid = (String) getUuid.invoke(storageVolumeElement);
                }

                // Only mounted volumes are kept; the others are still logged below.
                if(Environment.MEDIA_MOUNTED.equals(state)) {
                    StorageVolume volume = new StorageVolume(path, uuid, emulated, removable);
                    mVolumes.add(volume);
                }

                logger.debug(path + " emulated = " + emulated + " removable = "
                        + removable + " state = " + state + " uuid = " + uuid);
            }

            success = true;
        } catch (Exception e) {
            logger.error("Can not initialize storage Manager " + e);
            success = false;
        }

        return success;
    }


    /**
     * Fallback volume at the public pictures directory; returns false and adds nothing if the
     * folder neither exists nor can be created.
     */
    private synchronized boolean initDefaultVolume() {
        boolean result = false;

        File defaultFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if(defaultFolder.exists() || defaultFolder.mkdirs()) {
            StorageVolume defaultVolume = new StorageVolume(defaultFolder.getAbsolutePath(), null, false, false);
            mVolumes.add(defaultVolume);
            result = true;
        }
        return result;
    }

    /**
     * Uses the write answer stored for a root path when there is one, and probes the root only
     * when none is stored, saving the probe's result. A stored answer is therefore reused on every
     * later scan instead of probing again.
     */
    private synchronized void checkVolumesWritability() {
        for(StorageVolume volume : mVolumes) {
            String path;
            Boolean canWrite = VolumesCanWriteSPHellper.getCanWrite(mContext, volume.getRootPath());

            if(canWrite == null) {
                path = volume.getRootPath();
                canWrite = checkCanWrite(path);
                volume.setWritable(canWrite);

                VolumesCanWriteSPHellper.setCanWrite(mContext, path, canWrite);
            } else {
                volume.setWritable(canWrite);
            }

            if(canWrite) {
                WRITE_VOLUMES_ROOT_PATHS.add(volume.getRootPath());
            } else {
                mHasVolumesWitoutWriteAccess = true;
            }
        }
    }

    /**
     * Below API 19 any non-empty path counts as writable; from 19 on, a path must start with a
     * root that passed the write check.
     */
    public synchronized boolean canWrite(final String path) {
        boolean result = false;

        if(!TextUtils.isEmpty(path)) {
            if (Build.VERSION.SDK_INT >= 19) {
                for (String rootPath : WRITE_VOLUMES_ROOT_PATHS) {
                    if (path.startsWith(rootPath)) {
                        result = true;
                        break;
                    }
                }
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Creates a test file in the root and treats a successful delete as write access; any
     * exception yields false.
     */
    private boolean checkCanWrite(final String path) {
        boolean result = false;
        try {
            File f2Write = new File(path, TEST_WRITE_PERMISSION_FILE);
            if(!f2Write.exists()) {
                f2Write.createNewFile();
            }
            result = f2Write.delete();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Matches the uuid recorded at scan time; the pictures fallback volume has a null uuid and
     * never matches. A null or empty uid returns null.
     */
    public synchronized StorageVolume findVolumeWithUid(String uid) {
        StorageVolume result = null;
        if(!TextUtils.isEmpty(uid)) {
            for (StorageVolume volume : mVolumes) {
                if (uid.equals(volume.getUuid())) {
                    result = volume;
                    break;
                }
            }
        }
        return result;
    }
}
