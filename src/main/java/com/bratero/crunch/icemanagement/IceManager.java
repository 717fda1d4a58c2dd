/*
 * Keeps an in-memory cache of per-file records, keyed by original file path and mirrored in the
 * IceFilesTable content provider, and logs user actions on those files in IceActionsTable. Most
 * mutators build a ContentValues, apply it to the cached IceFileImpl through updateIceFile,
 * optionally write the whole record back with update-then-insert, and optionally notify the
 * NotifyBroker registered under the parent of the file's URI. loadIceFiles fills the cache on the
 * thread pool, refreshes stale version stamps and then prunes records whose files are gone, while
 * waitUntillNotLoaded blocks callers until that load flags completion. The mIceFileMap monitor
 * guards the cache, each IceFileImpl's own monitor guards its database writes, and mLoadLock
 * guards the loaded flag.
 */
package com.bratero.crunch.icemanagement;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.android.gallery3d.data.ChangeNotifier;
import com.android.gallery3d.util.Future;
import com.android.gallery3d.util.ThreadPool;
import com.bratero.crunch.app.GalleryApp;
import com.bratero.crunch.crashlitics.Logger;
import com.bratero.crunch.crunch.optimization.OptimizationHellper;
import com.bratero.crunch.crunch.storage.PostponedProcessor;
import com.bratero.crunch.crunch.storage.SafManager;
import com.bratero.crunch.iceactions.CloudShareAction;
import com.bratero.crunch.iceactions.EditAction;
import com.bratero.crunch.iceactions.IceAction;
import com.bratero.crunch.iceactions.OptimizationAction;
import com.bratero.crunch.iceactions.ShareAction;
import com.bratero.crunch.iceactions.SocialShareAction;
import com.bratero.crunch.iceactions.ViewAction;
import com.bratero.crunch.icedb.IceActionsTable;
import com.bratero.crunch.icedb.IceFilesTable;
import com.bratero.happ.jiffy.Jiffy;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class IceManager {

    private final Context mContext;

    /**
     * Cache of file records keyed by original file path; its own monitor is the lock every cache
     * read and write takes, and private helpers that touch it expect the caller to already hold
     * it.
     */
    private final Map<String, IceFileImpl> mIceFileMap = new HashMap<String, IceFileImpl>();
    /**
     * Maps a directory-level URI to the broker whose notifiers hear about changes to any file
     * under it; see notifyIceFileChanged for how a file URI is turned into this key.
     */
    private final Map<Uri, IceManager.NotifyBroker> mNotifierMap = new HashMap<Uri, IceManager.NotifyBroker>();

    /**
     * Action type codes stored in the IceActions_IceActionType column by addIceAction and matched
     * again by queryIceActions.
     */
    public static final int ICE_ACTION_VIEW = 0;
    public static final int ICE_ACTION_SHARE = 1;
    public static final int ICE_ACTION_EDIT = 2;
    public static final int ICE_ACTION_CLOUD_SHARE = 3;
    public static final int ICE_ACTION_SOCIAL_SHARE = 4;
    public static final int ICE_ACTION_OPTIMIZATION = 5;

    static Logger logger = Logger.getLogger("IceManager", false, true);

    /**
     * Handle to the running load job, kept so a later loadIceFiles call can cancel it; cleared
     * when the job finishes.
     */
    private Future<Void> mUpdateFuture;

    private ThreadPool mThreadPool;

    private boolean mIsLoaded = false;
    /**
     * Set by the load job itself on entry and cleared on exit, so a job that finds it already set
     * skips all work.
     */
    final AtomicBoolean isLoading = new AtomicBoolean(false);
    /**
     * Monitor for mIsLoaded; the load job calls notifyAll on it to wake threads blocked in
     * waitUntillNotLoaded.
     */
    private Object mLoadLock = new Object();
    private PostponedProcessor mPostponedProcessor;
    private SafManager mSafManager;

    public IceManager(Context context, ThreadPool threadPool, PostponedProcessor postponedProcessor) {
        // A null context is rejected here because every database call below goes through
        // mContext's content resolver.
        if (context == null) throw new RuntimeException("Context is not defined");
        mContext = context;
        mThreadPool = threadPool;
        mPostponedProcessor = postponedProcessor;
        mSafManager = SafManager.from(mContext);
    }


    public boolean isLoaded() {
        return mIsLoaded;
    }

    /**
     * Casts the application context to GalleryApp, so this throws ClassCastException if the app
     * uses any other Application class.
     */
    public static IceManager from(Context context) {
        GalleryApp app = (GalleryApp) context.getApplicationContext();
        return app.getIceManager();
    }

    /**
     * The uri should be the parent of the file URIs of interest, because notifyIceFileChanged
     * strips the last path segment before looking up the broker; one broker is created per
     * distinct uri and reused on later calls.
     */
    public void registerChangeNotifier(Uri uri, ChangeNotifier notifier) {
        IceManager.NotifyBroker broker;
        synchronized (mNotifierMap) {
            broker = mNotifierMap.get(uri);
            if (broker == null) {
                broker = new IceManager.NotifyBroker();
                mNotifierMap.put(uri, broker);
            }
        }
        // Registration happens outside the map lock; the broker synchronizes on itself.
        broker.registerNotifier(notifier);
    }

    /**
     * Returns a snapshot copy taken under the cache lock, so callers may iterate it while the
     * cache keeps changing.
     */
    public Collection<? extends IceFile> getAllIceFiles() {
        HashSet<? extends IceFile> all;
        synchronized (mIceFileMap) {
            all = new HashSet<>(mIceFileMap.values());
        }
        return all;
    }

    /**
     * Returns null for a null path or when neither the cache nor the table has a record; a cache
     * miss falls through to a database query while the cache lock is held.
     */
    public IceFile getIceFile(String filepath) {
        IceFile iceFile = null;
        if (filepath != null) {
            synchronized (mIceFileMap) {
                iceFile = getIceFileFramCache(filepath);
            }
        }
        return iceFile;
    }

    /**
     * Only acts when the path is already cached and the stored date differs; returns true in that
     * case even if the table update touched no rows, which is only logged.
     */
    public boolean updateModifyDate(String filePath, long newModifyDate) {
        boolean modified = false;
        synchronized (mIceFileMap) {
            IceFileImpl iceFile = mIceFileMap.get(filePath);
            if (iceFile != null
                    && iceFile.getDateModified() != newModifyDate) {
                // Starts from the full record so the table row is rewritten with every column, not
                // just the date.
                ContentValues cv = iceFile.toContentValues();
                cv.put("IceFiles_DateModified", newModifyDate);
                iceFile.update(cv);
                int rows = mContext.getContentResolver().update(IceFilesTable.CONTENT_URI, cv, "IceFiles_OriginalFilePath=?", new String[]{filePath});
                if (rows <= 0) {
                    logger.warn("updateModifyDate: rows = " + rows + " for " + iceFile);
                }
                modified = true;
            }
            return modified;
        }
    }

    /**
     * On a date change this also resets the record for re-processing: new original size, level
     * restamped with the current version, derived file paths cleared and their sizes zeroed.
     * Returns false when the path is not cached or the date is unchanged.
     */
    public boolean updateModifyDate(String filePath, long newModifyDate, long fileSize, int optimizationLevel) {
        synchronized (mIceFileMap) {
            IceFileImpl iceFile = mIceFileMap.get(filePath);
            if (iceFile == null) return false;
            if (iceFile.getDateModified() != newModifyDate) {
                ContentValues cv = iceFile.toContentValues();
                cv.put("IceFiles_OriginalSize", fileSize);
                cv.put("IceFiles_DateModified", newModifyDate);
                int optLevel = optimizationLevel;
                // Bits 16 and up hold a version number beside the level in the low bits;
                // CANT_MODIFY is stamped with the SafManager version, every other level with the
                // Jiffy version. For example level 3 with version 2 becomes 3 | (2 << 16) =
                // 131075.
                if (optimizationLevel == IceFile.OptimizationLevel.CANT_MODIFY) {
                    optLevel = optLevel | (mSafManager.getVersion() << 16);
                }else {
                    optLevel = optLevel | (Jiffy.getJiffyVersion() << 16);
                }
                cv.put("IceFiles_OptimizationLevel", optLevel);
                cv.putNull("IceFiles_LightPath");
                cv.putNull("IceFiles_AggressivePath");
                cv.put("IceFiles_LightSize", 0L);
                cv.put("IceFiles_AggressiveSize", 0L);
                // The vocated size is kept only when the new level is LIGHT and zeroed for every
                // other level.
                if(optimizationLevel != IceFile.OptimizationLevel.LIGHT) {
                    cv.put("IceFiles_VocatedSize", 0L);
                }
                iceFile.update(cv);
                int rows = mContext.getContentResolver().update(IceFilesTable.CONTENT_URI, cv, "IceFiles_OriginalFilePath=?", new String[]{filePath});
                if (rows <= 0) {
                    logger.warn("updateModifyDate: rows = " + rows + " for " + iceFile);
                }
                logger.debug("updated date for " + iceFile + " to " + newModifyDate + " optLevel" + optLevel);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * If the path is already cached, the existing instance is returned and the passed values are
     * ignored, with no database write; a null path returns null.
     */
    public IceFile createIceFile(String filepath, Uri uri, int bucketId, long dateModified, long originalSize, int optimizationLevel, int type) {
        IceFile result = null;
        if (filepath != null) {
            int optLevel = optimizationLevel;
            // Same version packing as updateModifyDate: SafManager version for CANT_MODIFY, Jiffy
            // version otherwise, shifted into bits 16 and up.
            if (optimizationLevel == IceFile.OptimizationLevel.CANT_MODIFY) {
                optLevel = optLevel | (mSafManager.getVersion() << 16);
            }else {
                optLevel = optLevel | (Jiffy.getJiffyVersion() << 16);
            }
            IceFileImpl iceFile = new IceFileImpl(filepath, uri, bucketId, dateModified, originalSize, optLevel, type);
            ContentValues cv;
            int rows;
            // The lookup and the put happen under one lock so two concurrent creators for the same
            // path end up sharing one cached instance.
            synchronized (mIceFileMap) {
                result = mIceFileMap.get(filepath);
                if (result != null) return result;
                mIceFileMap.put(filepath, iceFile);
                cv = iceFile.toContentValues();
                rows = 0;
            }
            // The database work runs outside the cache lock; a thrown update leaves rows at 0,
            // which sends control to the insert below.
            try {
                rows = mContext.getContentResolver().update(IceFilesTable.CONTENT_URI, cv, "IceFiles_OriginalFilePath=?", new String[]{filepath});
            } catch (Exception e) {
                logger.error("Can not update " + iceFile + " because of " + e);                
            }
            if (rows <= 0) {
                // The path column is added only for the insert, so the new row carries the key
                // every other query matches on.
                cv.put("IceFiles_OriginalFilePath", filepath);
                mContext.getContentResolver().insert(IceFilesTable.CONTENT_URI, cv);   
            }else {
                // A row matching the path already existed, so its columns were overwritten with
                // the new values instead of inserting a duplicate.
                logger.warn("creating iceFile, but we have info for it in DB! " + iceFile);
            }

            result = iceFile;
        }

        return result;
    }

    /**
     * Puts a record in the cache only, without writing the table, with bucket 0, date 0 and level
     * 2; an existing cached record for the path is returned unchanged.
     */
    public IceFile createTemporaryIceFile(String filepath, Uri uri, long originalSize, int type) {
        IceFileImpl result = null;
        if (filepath != null) {
            synchronized (mIceFileMap) {
                result = mIceFileMap.get(filepath);
                if (result == null) {
                    IceFileImpl iceFile = new IceFileImpl(filepath, uri, 0, 0, originalSize, 2, type);
                    mIceFileMap.put(filepath, iceFile);
                    result = iceFile;
                }
            }
        }

        return result;
    }

    /**
     * Moves a record to a new path and URI. When a record already exists at the new path, it takes
     * the old record's values, its row is written under the new path, and the old row and cache
     * entry are removed; otherwise the old row is re-keyed in place and the cache entry moved to
     * the new key. Nothing happens when either path is null, the paths are equal, or no record
     * exists for the old path. newUri must not be null.
     */
    public void updateFilePath(String oldfilepath, String newfilepath, Uri newUri, int newBucketId) {
        synchronized (mIceFileMap) {
            if (oldfilepath != null && newfilepath != null && !oldfilepath.equals(newfilepath)) {
                // getIceFile may load either record from the table and cache it, which is why the
                // new path is checked through it rather than straight from the map.
                IceFileImpl oldiceFile = (IceFileImpl) getIceFile(oldfilepath);
                if (oldiceFile != null) {
                    IceFileImpl newIceFile = (IceFileImpl) getIceFile(newfilepath);
                    ContentValues cv = oldiceFile.toContentValues();
                    cv.put("IceFiles_OriginalFilePath", newfilepath);
                    cv.put("IceFiles_Uri", newUri.toString());
                    cv.put("IceFiles_BucketId", newBucketId);
                    if (newIceFile != null) {
                        logger.debug("UPDATE! oldIceFile: " + oldiceFile + " TO " + newIceFile);
                        newIceFile.update(cv);                        
                        // Writes cv, which already carries the new path, into the row keyed by the
                        // new path, inserting it if no such row exists.
                        updateIceFilePath(newfilepath, cv);
                        // Deletes the old row from the table and drops the old key from the cache;
                        // the cache lock taken above is still held.
                        removeIceFile(oldiceFile);

                    } else {
                        // Matches the row by the old path and sets its path column to the new one,
                        // so the row is re-keyed rather than copied.
                        updateIceFilePath(oldfilepath, cv);
                        oldiceFile.update(cv);
                        mIceFileMap.remove(oldfilepath);
                        mIceFileMap.put(newfilepath, oldiceFile);
                    }
                }
            }
        }
    }

    /**
     * Writes cv to the row matching the given path and inserts cv as a new row when no row
     * matched, so cv must contain the path column for the inserted row to be findable.
     */
    private void updateIceFilePath(String oldfilepath, ContentValues cv) {
        int rows = mContext.getContentResolver().update(IceFilesTable.CONTENT_URI, cv, "IceFiles_OriginalFilePath=?", new String[]{oldfilepath});
        if (rows <= 0) {
            mContext.getContentResolver().insert(IceFilesTable.CONTENT_URI, cv);
        }
    }

    /**
     * Stores both derived files' paths and sizes in one update; persisted but no change
     * notification is sent.
     */
    public void updateTrascodedInformation(String filepath, String lightFilepath, long lightFilesize, String aggressiveFilepath, long aggressiveFilesize) {
        if (filepath != null) {
            ContentValues cv = new ContentValues();
            cv.put("IceFiles_LightPath", lightFilepath);
            cv.put("IceFiles_LightSize", lightFilesize);
            cv.put("IceFiles_AggressivePath", aggressiveFilepath);
            cv.put("IceFiles_AggressiveSize", aggressiveFilesize);
            updateIceFile(filepath, cv, true, false);
        }
    }

    public void updateOriginalFileSize(String filepath, long originalfilesize) {
        if (filepath != null) {
            ContentValues cv = new ContentValues();
            cv.put("IceFiles_OriginalSize", originalfilesize);
            updateIceFile(filepath, cv, true, false);
        }
    }

    /**
     * Shortcut that notifies listeners; use the three-argument form to suppress notification.
     */
    public void setOptimizationLevel(String filepath, int optimizationLevel) {
        setOptimizationLevel(filepath, optimizationLevel, true);
    }
    /**
     * Besides restamping the level with the current version, this clears the manual state and
     * records the file's current modification time, which java.io.File reports as 0 when the file
     * does not exist.
     */
    public void setOptimizationLevel(String filepath, int optimizationLevel, boolean notify) {
        if (filepath != null) {
            ContentValues cv = new ContentValues();
            int optLevel = optimizationLevel;
            if (optimizationLevel == IceFile.OptimizationLevel.CANT_MODIFY) {
                optLevel = optLevel | (mSafManager.getVersion() << 16);
            }else {
                optLevel = optLevel | (Jiffy.getJiffyVersion() << 16);
            }

            cv.put("IceFiles_OptimizationLevel", optLevel);
            cv.put("manualState", IceFile.ManualState.NON);
            cv.put("IceFiles_DateModified", new File(filepath).lastModified());
            updateIceFile(filepath, cv, true, notify);
        }
    }

    /**
     * The flags are OR-ed into one bit field, so both true stores IN_QUEUE | CRUNCHING and both
     * false stores NON. The state is kept in memory only and listeners are notified.
     */
    public void setManualState(String filepath, boolean isInQueue, boolean isCrunching) {
        if (filepath != null) {
            ContentValues cv = new ContentValues();
            cv.put("manualState", (isInQueue ? IceFile.ManualState.IN_QUEUE : IceFile.ManualState.NON) | (isCrunching ? IceFile.ManualState.CRUNCHING : IceFile.ManualState.NON));
            updateIceFile(filepath, cv, false, true);
        }
    }

    /**
     * Records the vocated size in memory and in the table without notifying listeners.
     */
    public void setSavedValues(String filepath, long vocatedSize) {
        if (filepath != null) {
            ContentValues cv = new ContentValues();
            cv.put("IceFiles_VocatedSize", vocatedSize);
            updateIceFile(filepath, cv, true, false);
        }
    }

    public void setLightFile(String filepath, String lightPath, long size) {
        if (filepath != null) {
            ContentValues cv = new ContentValues();
            cv.put("IceFiles_LightPath", lightPath);
            cv.put("IceFiles_LightSize", size);
            updateIceFile(filepath, cv, true, false);
        }
    }

    public void setAggressiceFile(String filepath, String aggressivePath, long size) {
        if (filepath != null) {
            ContentValues cv = new ContentValues();
            cv.put("IceFiles_AggressivePath", aggressivePath);
            cv.put("IceFiles_AggressiveSize", size);
            updateIceFile(filepath, cv, true, false);
        }
    }

    /**
     * Memory only, with notification, like setManualState; the flag is never written to the table
     * by this call.
     */
    public void setJiffyProcessing(String filepath, boolean processing) {
        if (filepath != null) {
            ContentValues cv = new ContentValues();
            cv.put("IsJiffyProcessing", processing);
            updateIceFile(filepath, cv, false, true);
        }
    }

    public void setLastTimeViewed(String filepath, long time) {
        if (filepath != null) {
            ContentValues cv = new ContentValues();
            cv.put("IceFiles_LastTimeViewed", time);
            updateIceFile(filepath, cv, true, false);
        }
    }

    /**
     * The only timestamp setter here that both persists and notifies listeners.
     */
    public void setLastTimeCloudShared(String filepath, long time) {
        if (filepath != null) {
            ContentValues cv = new ContentValues();
            cv.put("IceFiles_LastTimeCloudShared", time);
            updateIceFile(filepath, cv, true, true);
        }
    }

    /**
     * Drops the record from the cache first, then deletes its light and aggressive files from disk
     * if they exist. With deleteFromDB the linked actions are detached and the table row deleted;
     * without it the row stays, with derived paths cleared and sizes zeroed.
     */
    public void deleteIceFile(IceFile iceFile, boolean deleteFromDB) {
        synchronized (mIceFileMap) {
            mIceFileMap.remove(iceFile.getOriginalFilepath());
        }
        if (iceFile.getLightFilepath() != null) {
            File lightFile = new File(iceFile.getLightFilepath());
            if (lightFile.exists()) {
                if(lightFile.delete()) {
                    logger.debug("deleteIceFile: deleted LightFile. filePath = " + iceFile.getLightFilepath());
                }
            }
        }

        if (iceFile.getAggressiveFilepath() != null) {
            File aggressicevFile = new File(iceFile.getAggressiveFilepath());
            if (aggressicevFile.exists()) {
                if(aggressicevFile.delete()) {
                    logger.debug("deleteIceFile: deleted Aggressivepath. filePath = " + iceFile.getAggressiveFilepath());
                }
            }
        }

        String filepath = iceFile.getOriginalFilepath();
        if(deleteFromDB) {
            // Actions are detached by clearing their file URI, not deleted, so the action history
            // stays countable.
            deleteActions(iceFile);
            int rows = 0;
            // Deleting under the record's own monitor keeps it from interleaving with an
            // updateIceFile write to the same record.
            synchronized (iceFile) {
                rows = mContext.getContentResolver().delete(IceFilesTable.CONTENT_URI, "IceFiles_OriginalFilePath=?", new String[]{filepath});
            }
            if (rows > 0) {
                logger.debug("deleteIceFile: filepath = " + filepath);
            }
        }else {
            // Because the cache entry was removed above, updateIceFile reloads the row from the
            // table and caches it again before applying these cleared values.
            ContentValues cv = iceFile.toContentValues();
            cv.putNull("IceFiles_LightPath");
            cv.putNull("IceFiles_AggressivePath");
            cv.put("IceFiles_LightSize", 0);
            cv.put("IceFiles_AggressiveSize", 0);
            updateIceFile(filepath, cv, true, false);
        }

    }

    /**
     * Deletes the row and cache entry for the record without touching files on disk or actions;
     * the cache removal is unguarded here, so the caller must hold the mIceFileMap lock, as
     * updateFilePath does.
     */
    private void removeIceFile(IceFile iceFile) {
        String filepath = iceFile.getOriginalFilepath();
        int rows = 0;
        synchronized (iceFile) {
            rows = mContext.getContentResolver().delete(IceFilesTable.CONTENT_URI, "IceFiles_OriginalFilePath=?", new String[]{filepath});
        }
        if (rows > 0) {
            logger.debug("deleteIceFile: filepath = " + filepath);
        }
        mIceFileMap.remove(filepath);
    }

    /**
     * Full removal by path, including the table row; a path with no cached or stored record is
     * ignored.
     */
    public void deleteIceFile(String filepath) {
        logger.debug("deleteIceFile: started filepath = " + filepath);
        IceFile iceFile = getIceFile(filepath);
        if (iceFile != null) {
            deleteIceFile(iceFile, true);
        }
    }

    /*
     * iceActions
     */
    public long addAction(Uri uri, String filepath, int filetype, EditAction action) {
        // Each addAction overload only fixes the action type code; all rows are written by
        // addIceAction.
        logger.debug("addAction: EditAction of uri " + uri);
        return addIceAction(uri, filepath, filetype, ICE_ACTION_EDIT, action);
    }

    public long addAction(Uri uri, String filepath, int filetype, ShareAction action) {
        logger.debug("addAction: ShareAction of uri " + uri);
        return addIceAction(uri, filepath, filetype, ICE_ACTION_SHARE, action);
    }

    public long addAction(Uri uri, String filepath, int filetype, ViewAction action) {
        logger.debug("addAction: ViewAction of uri " + uri);
        return addIceAction(uri, filepath, filetype, ICE_ACTION_VIEW, action);
    }

    public long addAction(IceFile iceFile, CloudShareAction action) {
        // Takes the URI, path and file type from the record; iceFile must not be null.
        return addAction(iceFile.getUri(), iceFile.getOriginalFilepath(), iceFile.getFileType(), action);
    }

    public long addAction(Uri uri, String filepath, int filetype, CloudShareAction action) {
        logger.debug("addAction: CloudShareAction of uri " + uri);
        return addIceAction(uri, filepath, filetype, ICE_ACTION_CLOUD_SHARE, action);
    }

    public long addAction(Uri uri, String filepath, int filetype, SocialShareAction action) {
        logger.debug("addAction: SocialShareAction of uri " + uri);
        return addIceAction(uri, filepath, filetype, ICE_ACTION_SOCIAL_SHARE, action);
    }
    public long addAction(IceFile iceFile, OptimizationAction action) {
        logger.debug("addAction: OptimizationAction of " + iceFile);
        return addIceAction(iceFile.getUri(), iceFile.getOriginalFilepath(), iceFile.getFileType(), ICE_ACTION_OPTIMIZATION, action);
    }

    /**
     * Each typed getter passes its action type and class; a null uri means actions for all files,
     * a filetype of 0 means any file type, and the time range is inclusive at both ends.
     */
    public List<EditAction> getEditActions(Uri uri, int filetype, long startTime, long endTime) {
        return getActionsInternal(uri, ICE_ACTION_EDIT, filetype, EditAction.class, startTime, endTime);
    }

    public List<ShareAction> getShareActions(Uri uri, int filetype, long startTime, long endTime) {
        return getActionsInternal(uri, ICE_ACTION_SHARE, filetype, ShareAction.class, startTime, endTime);
    }

    public List<ViewAction> getViewActions(Uri uri, int filetype, long startTime, long endTime) {
        return getActionsInternal(uri, ICE_ACTION_VIEW, filetype, ViewAction.class, startTime, endTime);
    }

    public List<CloudShareAction> getCloudShareActions(Uri uri, int filetype, long startTime, long endTime) {
        return getActionsInternal(uri, ICE_ACTION_CLOUD_SHARE, filetype, CloudShareAction.class, startTime, endTime);
    }

    public List<SocialShareAction> getSocialShareActions(Uri uri, int filetype, long startTime, long endTime) {
        return getActionsInternal(uri, ICE_ACTION_SOCIAL_SHARE, filetype, SocialShareAction.class, startTime, endTime);
    }

    public List<OptimizationAction> getOptimizationActions(Uri uri, int filetype, long startTime, long endTime) {
        return getActionsInternal(uri, ICE_ACTION_OPTIMIZATION, filetype, OptimizationAction.class, startTime, endTime);
    }

    /**
     * Sums share, cloud share and social share actions for the uri from time 0 to now, over all
     * file types; a null uri counts them across all files.
     */
    public int getNumberOfShares(Uri uri) {

        long startTime = 0L;
        long endTime = System.currentTimeMillis();

        int count = getActionCount(uri, ICE_ACTION_SHARE, 0, startTime, endTime);
        count += getActionCount(uri, ICE_ACTION_CLOUD_SHARE, 0, startTime, endTime);
        count += getActionCount(uri, ICE_ACTION_SOCIAL_SHARE, 0, startTime, endTime);
        return count;
    }

    /**
     * Detaches every action linked to this URI by setting its file URI column to null; the action
     * rows themselves remain.
     */
    public void deleteActions(Uri uri) {
        if(uri != null) {
            ContentValues cv = new ContentValues();
            cv.putNull("IceActions_IceFileUri");
            mContext.getContentResolver().update(IceActionsTable.CONTENT_URI, cv, "IceActions_IceFileUri=?", new String[] { uri.toString() });
        }
    }

    /**
     * Same detaching as the Uri overload, keyed by the record's URI; iceFile.getUri() must not be
     * null.
     */
    public void deleteActions(IceFile iceFile) {
        if(iceFile != null) {
            ContentValues cv = new ContentValues();
            cv.putNull("IceActions_IceFileUri");
            mContext.getContentResolver().update(IceActionsTable.CONTENT_URI, cv, "IceActions_IceFileUri=?", new String[] { iceFile.getUri().toString() });
        }
    }

    /**
     * Relinks actions from one file URI to another; null or equal URIs are ignored.
     */
    public void updateActionsUri(Uri oldUri, Uri newUri) {
        if(oldUri != null && newUri != null && !oldUri.equals(newUri)){
            ContentValues cv = new ContentValues();
            cv.put("IceActions_IceFileUri", newUri.toString());
            mContext.getContentResolver().update(IceActionsTable.CONTENT_URI, cv, "IceActions_IceFileUri=?", new String[] { oldUri.toString() });         
        }

    }

    /**
     * Relinks actions by file path rather than URI; null or equal paths are ignored.
     */
    public void updateActionsFilepath(String oldFilepath, String newFilePath) {
        if(oldFilepath != null && newFilePath != null && !oldFilepath.equals(newFilePath)){
            ContentValues cv = new ContentValues();
            cv.put("IceActions_IceFileFilePath", newFilePath);
            mContext.getContentResolver().update(IceActionsTable.CONTENT_URI, cv, "IceActions_IceFileFilePath=?", new String[] { oldFilepath });         
        }

    }

    /**
     * Marks the cache as not loaded and submits a job that reads every table row, sets the loaded
     * flag and wakes waiters, then deletes records whose files are missing. Callers that need the
     * full cache should call waitUntillNotLoaded afterwards.
     */
    public void loadIceFiles() {
        logger.debug("loadIceFiles: started");
        // When a previous job is still marked as loading, its flag is cleared and its future
        // cancelled so the new job can claim the flag.
        if (isLoading.compareAndSet(true, false)) {
            logger.error("Concurent update of IceFiles");
            mUpdateFuture.cancel();
            mUpdateFuture = null;
        }
        synchronized (mLoadLock) {
            mIsLoaded = false;
        }
        mUpdateFuture = mThreadPool.submit(new ThreadPool.Job<Void>() {  

            @Override
            public Void run(ThreadPool.JobContext jc) {
                // Only a job that flips isLoading from false to true does any work; any other job
                // returns at once.
                if (isLoading.compareAndSet(false, true)) {
                    logger.debug("loadIceFiles: started");
                    // Fills the cache and returns the records whose files are missing, or null
                    // when cancelled mid-scan.
                    ArrayList<IceFile> unused = loadAllIceFiles(jc);
                    if (jc.isCancelled()) {
                        return null;
                    }
                    // Loaded is signalled before the cleanup so waiters are released as soon as
                    // the cache is filled.
                    synchronized (mLoadLock) {
                        mIsLoaded = true;
                        logger.debug("loadIceFiles: is loaded: " + mLoadLock);
                        mLoadLock.notifyAll();
                    }
                    if (unused != null) {
                        for (IceFile unusedIceFile : unused) {
                            if (!jc.isCancelled()) {
                                // The table row is deleted only when the path is reported as not
                                // on the SD card; for SD card paths only the derived files are
                                // removed and the row kept.
                                deleteIceFile(unusedIceFile, OptimizationHellper.isNotOnSDCard(unusedIceFile.getOriginalFilepath()));
                            }else {
                                return null;
                            }
                        }
                        logger.debug("loadIceFiles: is cleaned");
                    }
                    // Clears the loading flag and the stored future only if no newer loadIceFiles
                    // call has already taken over the flag.
                    if (isLoading.compareAndSet(true, false)) {
                        mUpdateFuture = null;
                    }
                }
                return null;
            }

        });      
    }

    /**
     * Runs the same cleanup as the end of loadIceFiles without loading the cache, after a 2 second
     * delay; an interruption during the delay ends the job without cleaning.
     */
    public void cleanUnusedIceFiles() {
        mThreadPool.submit(new ThreadPool.Job<Void>() {  

            @Override
            public Void run(ThreadPool.JobContext jc) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    logger.debug("interupted");
                    return null;
                }
                ArrayList<IceFile> unused = getUnusedIceFiles(jc);
                if (unused != null) {
                    for (IceFile unusedIceFile : unused) {
                        if (jc.isCancelled()) {
                            return null;
                        }
                        deleteIceFile(unusedIceFile, OptimizationHellper.isNotOnSDCard(unusedIceFile.getOriginalFilepath()));
                    }
                    logger.debug("loadIceFiles: is cleaned");
                }
                return null;
            }

        });     
    }

    /**
     * If the cache is not loaded yet, blocks once on mLoadLock until the load job's notifyAll; an
     * interruption is logged and the method returns anyway.
     */
    public void waitUntillNotLoaded() {
        synchronized (mLoadLock) {
            if (!mIsLoaded) {
                try {
                    logger.debug("waiting for " + mLoadLock);
                    mLoadLock.wait();
                    logger.debug("notify from " + mLoadLock);
                } catch (InterruptedException e) {
                    logger.debug("interapted " + e);
                }

            }
        }
    }

    /**
     * True only when the query succeeds and finds no row with a null original path; a null cursor
     * gives false.
     */
    public boolean isIceFilesTableConsistance() {
        Cursor cursor = mContext.getContentResolver().query(IceFilesTable.CONTENT_URI, new String[] { }, "IceFiles_OriginalFilePath IS NULL", null, null);
        if(cursor != null) {
            try {
                int cout = cursor.getCount();
                if(cout == 0) {
                    return true;
                }
            }finally {
                cursor.close();
            }
        }
        return false;
    }

    /**********************************Private Methods********************************/

    private IceFile getIceFileFramCache(String filepath) {
        // Caller must hold the mIceFileMap lock. A cache hit refreshes the CANT_MODIFY stamp and
        // notifies on change; a miss loads the row, refreshes it without notifying, and caches it.
        IceFileImpl iceFile = mIceFileMap.get(filepath);
        if (iceFile != null) {
            updateCantModify(iceFile, true);
        } else {
            // try to read from data base
            iceFile = loadFromTable(filepath);
            if (iceFile != null) {
                logger.debug("getIceFile: loaded not from cache " + filepath);
                updateCantModify(iceFile, false);
                mIceFileMap.put(filepath, iceFile);
            }
        }
        return iceFile;
    }

    /**
     * For CANT_MODIFY records stamped with an older SafManager version: if SAF can now write the
     * file the level is reset to NON_OPTIMIZED with no version bits, otherwise the level is kept
     * and restamped with the current version. The change goes to both the record and the table.
     */
    private void updateCantModify(IceFileImpl iceFile, boolean notify) {
        if (iceFile.getOptimizationLevel() == IceFile.OptimizationLevel.CANT_MODIFY) {
            if(iceFile.getCrunchVersion() < mSafManager.getVersion()){
                ContentValues cv = new ContentValues();
                int optLevel;
                if(mSafManager.canWriteUsingSaf(iceFile.getOriginalFilepath())){
                    optLevel = IceFile.OptimizationLevel.NON_OPTIMIZED;                    
                }else {
                    optLevel = iceFile.getOptimizationLevel() | (mSafManager.getVersion() << 16);                   
                }
                cv.put("IceFiles_OptimizationLevel", optLevel);
                if(cv.size() > 0) {
                    boolean updated = iceFile.update(cv);
                    int rows = mContext.getContentResolver().update(IceFilesTable.CONTENT_URI, cv, "IceFiles_OriginalFilePath=?", new String[]{iceFile.getOriginalFilepath()});
                    if (rows >= 1) {
                        logger.debug("updated cant modify of file: " + iceFile);
                    } else {
                        logger.debug("updated cant modify of file: " + iceFile);
                    }
                    // Listeners hear about it only when the record actually changed and the caller
                    // asked for notification.
                    if(updated && notify) {
                        notifyIceFileChanged(iceFile);
                    }
                }
            }
        }
    }

    /**
     * Reads the first row matching the path, or returns null when none exists; the cursor is
     * closed in every case.
     */
    private IceFileImpl loadFromTable(String filepath) {
        IceFileImpl result = null;
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(IceFilesTable.CONTENT_URI, IceFilesTable.Columns.NAMES, "IceFiles_OriginalFilePath =?", new String[] { filepath }, null);
            if (cursor != null && cursor.moveToFirst()) {
                // getting from cursor
                result = new IceFileImpl(filepath, cursor);
                // Records flagged as low memory are also queued on the postponed processor.
                if(result.isLowMemory()) {
                    mPostponedProcessor.add(result);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }
        return result;

    }

    /**
     * Refreshes version stamps after a load. Processed or invalid records with an older Jiffy
     * version become NON_OPTIMIZED when Jiffy says they can be crunched after the upgrade, else
     * keep their level; CANT_MODIFY records with an older SafManager version become NON_OPTIMIZED
     * when SAF can write them. Either way the new level carries the current version, e.g. stored
     * version 1 and current 2 gives level | (2 << 16).
     */
    private void updateDateBaseRecordsAfterDBUpdate(IceFileImpl iceImpl, boolean notify) {
        ContentValues cv = new ContentValues();

        if (iceImpl.isProcessed() || iceImpl.isNotValid()) {
            int modifyVersion = iceImpl.getCrunchVersion();
            if (modifyVersion < Jiffy.getJiffyVersion()) {             
                int optLevel;
                if(Jiffy.canCrunchAfterUpgrade(iceImpl.getOriginalFilepath(), iceImpl.getCrunchVersion(), iceImpl.isImage())) {
                    optLevel = IceFile.OptimizationLevel.NON_OPTIMIZED;
                }else {
                    optLevel = iceImpl.getOptimizationLevel();                    
                }
                cv.put("IceFiles_OptimizationLevel", optLevel | (Jiffy.getJiffyVersion() << 16));
            }
        }else if (iceImpl.isCantModify()) {
            int modifyVersion = iceImpl.getCrunchVersion();
            if (modifyVersion < mSafManager.getVersion()) {
                int optLevel;
                if(mSafManager.canWriteUsingSaf(iceImpl.getOriginalFilepath())){
                    optLevel = IceFile.OptimizationLevel.NON_OPTIMIZED;                    
                }else {
                    optLevel = iceImpl.getOptimizationLevel();                   
                }                
                cv.put("IceFiles_OptimizationLevel", optLevel | (mSafManager.getVersion() << 16));
            }
        }

        // An empty cv means the record's stamp is current, so neither the record nor the table is
        // touched.
        if (cv.size() > 0) {
            boolean updated = iceImpl.update(cv);
            int rows = mContext.getContentResolver().update(IceFilesTable.CONTENT_URI, cv, "IceFiles_OriginalFilePath=?", new String[] { iceImpl.getOriginalFilepath() });
            if (rows >= 1) {
                logger.debug("updated crunch version of file: " + iceImpl);
            }else {
                logger.debug("can not update version of file: " + iceImpl);
            }
            if(updated && notify) {
                notifyIceFileChanged(iceImpl);
            }
        }
    }

    /**
     * Central update path for the setters above. The record is found or loaded through getIceFile
     * and cv is applied under the record's monitor; when values changed and updateDB is set, the
     * whole record is written back, matched by path, with an insert when no row matched. A missing
     * record only logs a warning.
     */
    private void updateIceFile(String filepath, ContentValues cv, boolean updateDB, boolean notify) {
        boolean isUpdated;
        IceFileImpl iceFile = (IceFileImpl) getIceFile(filepath);
        if (iceFile != null) {
            synchronized (iceFile) {
                isUpdated = iceFile.update(cv);
                if (isUpdated && updateDB) {                  
                    // Writes the full record rather than just cv, so the row stays in step with
                    // the in-memory copy.
                    int rows = mContext.getContentResolver().update(IceFilesTable.CONTENT_URI, iceFile.toContentValues(), "IceFiles_OriginalFilePath=?", new String[] { filepath });
                    if (rows <= 0) {
                        ContentValues contentValues = iceFile.toContentValues();
                        contentValues.put("IceFiles_OriginalFilePath", filepath);
                        mContext.getContentResolver().insert(IceFilesTable.CONTENT_URI, contentValues);   
                    }
                }
            }
            // Notification runs outside the record lock and only when cv actually changed
            // something.
            if (notify && isUpdated) {
                notifyIceFileChanged(iceFile);
            }
        } else {
            logger.warn("updating IceFile that is not created yet!. FilePath = " + filepath);
        }
    }

    /**
     * Scans every row: rows for existing files are cached if new, while an already cached instance
     * is kept and refreshed with notification instead; rows for missing files are collected and
     * returned. Returns null if the job is cancelled mid-scan.
     */
    private ArrayList<IceFile> loadAllIceFiles(ThreadPool.JobContext jobContext) {
        ArrayList<IceFile> unused = new ArrayList<IceFile>();
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(IceFilesTable.CONTENT_URI, IceFilesTable.Columns.NAMES, null, null, null);
            if (cursor != null) {
                int loadedCout = 0;
                int unusedCount = 0;
                while (cursor.moveToNext()) {                    
                    String filepath = cursor.getString(cursor.getColumnIndex("IceFiles_OriginalFilePath"));
                    IceFileImpl iceFileWaithingForUpdate = null;
                    boolean notify = false;
                    // The lock is taken per row so other threads can reach the cache between rows
                    // of a long scan.
                    synchronized (mIceFileMap) {
                        if (jobContext.isCancelled()) {
                            return null;
                        }
                        IceFileImpl iceFile = new IceFileImpl(filepath, cursor);
                        if (iceFile.exists()) {
                            if (!mIceFileMap.containsKey(filepath)) {
                                loadedCout++;
                                mIceFileMap.put(filepath, iceFile);
                                iceFileWaithingForUpdate = iceFile;
                                notify = false;
                            } else {                                
                                iceFileWaithingForUpdate = mIceFileMap.get(filepath);
                                notify = true;
                            }
                            // Queues the instance built from this row, even when an instance for
                            // the path was already cached.
                            if(iceFile.isLowMemory()) {
                                mPostponedProcessor.add(iceFile);
                            }
                        } else {
                            unusedCount++;                            
                            unused.add(iceFile);
                        }
                    }
                    // Version refresh runs outside the cache lock because it may write to the
                    // table and notify listeners.
                    if (iceFileWaithingForUpdate != null) {
                        updateDateBaseRecordsAfterDBUpdate(iceFileWaithingForUpdate, notify);
                    }
                }
                logger.debug("Loaded cache from datebase, loaded count = " + loadedCout + " unused files count = " + unusedCount, false);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return unused;
    }

    /**
     * Same scan as loadAllIceFiles but without touching the cache; returns only the records whose
     * files are missing, or null when cancelled.
     */
    private ArrayList<IceFile> getUnusedIceFiles(ThreadPool.JobContext jobContext) {
        ArrayList<IceFile> unused = new ArrayList<IceFile>();
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(IceFilesTable.CONTENT_URI, IceFilesTable.Columns.NAMES, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {                    
                    String filepath = cursor.getString(cursor.getColumnIndex("IceFiles_OriginalFilePath"));
                    synchronized (mIceFileMap) {
                        if (jobContext.isCancelled()) {
                            return null;
                        }
                        IceFileImpl iceFile = new IceFileImpl(filepath, cursor);
                        if (!iceFile.exists()) {                           
                            unused.add(iceFile);
                        }
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return unused;
    }

    /**
     * Returns the new row id, or -1 when the uri or action is null and nothing is inserted; the
     * action's own values are extended with its type, file URI, path and file type.
     */
    private <T extends IceAction> long addIceAction(Uri uri, String filepath, int filetype, int iceActionType, T iceAction) {
        long id = -1;
        if (uri == null) {
            logger.warn("addAction: uri is null, (type = " + iceActionType + ")");
        } else if (iceAction == null) {
            logger.warn("addAction: IceAction is null, (type = " + iceActionType + ")");
        } else {
            ContentValues cv = iceAction.toContentValues();
            cv.put("IceActions_IceActionType", iceActionType);
            cv.put("IceActions_IceFileUri", uri.toString());
            cv.put("IceActions_IceFileFilePath", filepath);
            cv.put("IceActions_IceFileType", filetype);
            Uri actionUri = mContext.getContentResolver().insert(IceActionsTable.CONTENT_URI, cv);
            id = ContentUris.parseId(actionUri);
        }        
        return id;
    }

    /**
     * A null or empty uri drops the URI filter and a fileType of 0 drops the file type filter,
     * giving four query shapes; the time bounds are inlined into an inclusive BETWEEN.
     */
    private Cursor queryIceActions(String uri, int iceActionType, int fileType, long startTime, long endTime) {
        String queryStr;
        String[] selectionArgs;
        if (uri == null || uri.length() <= 0) {
            if (fileType == 0) {
                queryStr = "IceActions_IceActionType=? AND " + 
                        "(IceActions_IceActionTime BETWEEN " + startTime + " AND " + endTime + ")";
                selectionArgs = new String[] { String.valueOf(iceActionType) };
            }else {
                queryStr = "IceActions_IceActionType=? AND IceActions_IceFileType=? AND " + 
                        "(IceActions_IceActionTime BETWEEN " + startTime + " AND " + endTime + ")";
                selectionArgs = new String[] { String.valueOf(iceActionType), String.valueOf(fileType) };
            }
        }else {
            if (fileType == 0) {
                queryStr = "IceActions_IceFileUri=? AND IceActions_IceActionType=? AND " + 
                        "(IceActions_IceActionTime BETWEEN " + startTime + " AND " + endTime + ")";
                selectionArgs = new String[] { uri.toString(), String.valueOf(iceActionType) };
            } else {
                queryStr = "IceActions_IceFileUri=? AND IceActions_IceActionType=? AND IceActions_IceFileType=? AND " + 
                        "(IceActions_IceActionTime BETWEEN " + startTime + " AND " + endTime + ")";
                selectionArgs = new String[] { uri.toString(), String.valueOf(iceActionType), String.valueOf(fileType) };
            }
        }
        return mContext.getContentResolver().query(IceActionsTable.CONTENT_URI, IceActionsTable.IceActionColumns.NAMES, queryStr, selectionArgs, null);
    }

    /**
     * Returns null when the query yields no cursor, else a list with one entry per row in cursor
     * order; an entry is null when the action class could not be instantiated.
     */
    private <T extends IceAction> List<T> getActionsInternal(Uri uri, int iceActionType, int fileType, Class<T> clazz, long startTime, long endTime) {
        List<T> actions = null;
        Cursor cursor = null;
        String uriStr = null;
        if (uri != null) {
            uriStr = uri.toString();
        }
        try {
            cursor = queryIceActions(uriStr, iceActionType, fileType, startTime, endTime);
            if (cursor != null) {
                cursor.moveToFirst();
                actions = new ArrayList<T>();
                while (!cursor.isAfterLast()) {
                    T action = getActionfromCursor(clazz, cursor);
                    actions.add(action);
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return actions;
    }

    /**
     * Counts matching rows through the same query as getActionsInternal without building action
     * objects; a null cursor counts as 0.
     */
    private int getActionCount(Uri uri, int iceActionType, int filetype, long startTime, long endTime) {
        int count = 0;
        String uriStr = null;
        if (uri != null) {
            uriStr = uri.toString();
        }
        Cursor cursor = null;
        try {
            cursor = queryIceActions(uriStr, iceActionType, filetype, startTime, endTime);
            if (cursor != null) {
                count = cursor.getCount();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Needs a public no-argument constructor on clazz; instantiation failures are logged and give
     * null, otherwise the action fills itself from the current row.
     */
    private <T extends IceAction> T getActionfromCursor(Class<T> clazz, Cursor cursor) {
        T action = null;
        if (cursor != null) {
            try {
                action = clazz.newInstance();
            } catch (InstantiationException e) {
                logger.warn("getActionfromCursor: failed. " + e.getMessage());
            } catch (IllegalAccessException e) {
                logger.warn("getActionfromCursor: failed. " + e.getMessage());
            }
            if (action != null) {
                action.loadFromCursor(cursor);
            }
        }
        return action;
    }

    private void notifyIceFileChanged(IceFile iceFile) {
        String fileUri = String.valueOf(iceFile.getUri());
        String parentUri = fileUri.substring(0, fileUri.lastIndexOf('/'));
        Uri notifyUri = Uri.parse(parentUri);
        IceManager.NotifyBroker broker;
        synchronized (mNotifierMap) {
            broker = mNotifierMap.get(notifyUri);
        }
        if (broker != null) {
            broker.onChange(iceFile);
        }
    }

    /**
     * Fans one change out to every registered notifier; the notifiers are weak keys, so
     * registering one does not keep it alive and collected notifiers drop out on their own.
     */
    private static class NotifyBroker {
        private WeakHashMap<ChangeNotifier, Object> mNotifiers = new WeakHashMap<ChangeNotifier, Object>();

        public synchronized void registerNotifier(ChangeNotifier notifier) {
            mNotifiers.put(notifier, null);
        }

        /**
         * Runs each callback while holding the broker lock, so a callback that registers on the
         * same broker from another thread waits until the loop ends.
         */
        public synchronized void onChange(IceFile iceFile) {
            for (ChangeNotifier notifier : mNotifiers.keySet()) {
                notifier.onChange(iceFile);
            }
        }
    }

}
