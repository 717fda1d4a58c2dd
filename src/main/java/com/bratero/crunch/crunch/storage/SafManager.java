/*
 * Keeps a process-wide record of the Storage Access Framework folder grants the app holds on
 * removable volumes, keyed by volume uuid and folder path, and answers whether a file path can be
 * written through one of them. On first use it loads stored rows from the content provider into an
 * in-memory map, drops entries whose persisted grant is gone, and snapshots the non-writable
 * volumes. onSAFDialogResult validates and stores a picker result before persisting the
 * permission. Writers call canWriteUsingSaf, then openOutputStreamUsingSAF, which rebuilds a
 * document Uri from the matching tree.
 */
package com.bratero.crunch.crunch.storage;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.bratero.crunch.crashlitics.Logger;
import com.bratero.crunch.icedb.IceContentProvider;
import com.bratero.crunch.icedb.SafPermissionTable;
import com.bratero.crunch.iceutil.Utils;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class is using to represent database of accessable URIs from SAF;
 * It hasspecial process of creating: {@link #from(Context)}
 * It uses internal {@link SharedPreferences} to save the version, and {@link IceContentProvider}
 * to store information
 * Class is singleton, and is using to manage on what cards we have an access
 * 
 */

public class SafManager
{
    /**
     * Shared-preferences key for the change counter kept in mVersion; SAF_MANAGER is the name of
     * the preferences file.
     */
    private static final String SAF_VERSION = "SAF_VERSION";
    private static final String SAF_MANAGER = "SAF_MANAGER";
    /**
     * Volume part of a document id for internal storage; restoreUri refuses grants carrying it
     * with IsNotSdCard.
     */
    private final static String primaryVolumeId = "primary";
    private static final String REVOKE_TOAST = "SD card permissions are lost. Please send logs to support";
    private static final boolean SHOW_REVOKE_TOAST = false;
    
    /**
     * True from Lollipop on, where tree grants exist; below it canWriteUsingSaf always returns
     * false and onCreate skips the permission check.
     */
    public static final boolean SAF_API = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    
    private StorageManager mStorageManager;
    private SharedPreferences sp;
    private Context mContext;
    /**
     * Change counter, 10 when nothing has been saved yet; nextVersion increments and persists it.
     */
    private int mVersion = 10;
    /**
     * Maps each granted folder to the document Uri built from its tree Uri. Identifier equality
     * uses only uuid and path, so a second grant on the same folder replaces the key rather than
     * adding one.
     */
    private HashMap<Identifier, Uri> mAccesableUris = new HashMap<Identifier, Uri>();
    /**
     * Non-writable volumes seen at creation or at the last notifyVolumesChanged that found no
     * stored card returning; the baseline for spotting newly mounted cards.
     */
    private List<StorageVolume> mVolumes;
    private static volatile SafManager instance = null;
    
    private static Logger logger = Logger.getLogger("SafManager");
    
    /**
     * Only reached through from(), with the application context; stored grants are loaded here, so
     * the instance is ready once built.
     */
    private SafManager(Context context)
    {
        mContext = context;
        mStorageManager = StorageManager.from(context);
        sp = mContext.getSharedPreferences(SAF_MANAGER, Context.MODE_PRIVATE);
        onCreate(context);
    }
    
    /**
     * Returns the single instance, created with the application context.
     */
    public static SafManager from(Context context)
    {
        // Locking the class keeps two threads from both seeing null and building two instances;
        // the application context is kept so the singleton holds no Activity.
        synchronized (SafManager.class)
        {
            if (instance == null)
            {
                instance = new SafManager(context.getApplicationContext());
            }
            return instance;
        }
    }
    
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public synchronized Identifier onSAFDialogResult(Intent intent) throws PermissionException
    {
        // Keeps only the read and write grant bits; the same value is persisted below and stored
        // as a decimal string in take_flags.
        final int flags = (intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        final Uri treeUri = intent.getData();

        // The grant is validated and stored first; if restoreUri throws, the method leaves before
        // the permission is persisted, so refused folders are not kept. The current time becomes
        // the Identifier's creation date.
        Identifier id = restoreUri(treeUri, true, String.valueOf(flags), System.currentTimeMillis());
        // Without persisting, checkPermission would not find this tree among the persisted grants
        // on the next start and would drop the entry.
        mContext.getContentResolver().takePersistableUriPermission(treeUri, flags);
        logPermissions();
        return id;
    }
    

    /**
     * Method check if all access are still valid, allowed or readonly 
     * @return true if ok, false if some errors found with permissions that is in database
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean checkPermission(Context context)
    {
        // Builds the set of folders the system still reports as persisted, tagged with flags
        // "obtained" and date 0, since only uuid and path matter for matching.
        List<UriPermission> permList = mContext.getContentResolver().getPersistedUriPermissions();
        Set<Identifier> obtained = new HashSet<Identifier>();
        for (UriPermission perm : permList)
        {
            if (obtained != null) 
            {
                obtained.add(fromTreeUri(perm.getUri(), "obtained", 0));
            }
        }
        // Revoked entries are collected first and removed after the loop, because removing from
        // the live key set while iterating it would throw ConcurrentModificationException.
        List<Identifier> revoked = new ArrayList<SafManager.Identifier>();
        // check for persmissions, that was revoked for some reason
        for (Identifier id : getAccessable())
        {
            // A stored grant counts as kept when any persisted tree covers it, so a stored
            // subfolder under a persisted parent tree also passes.
            if (!contains(obtained, id)) 
            {
                logger.warn("we do not have permission for " + id);
                revoked.add(id);
            }
        }
        if (revoked.size() > 0)
        {
            String msg = "We have permissions in the database, that were revoked somehow by user " + revoked.toString();
            logger.warn(msg);
            Crashlytics.logException(new SAFException(msg));
            for (Identifier identifier : revoked)
            {
                logger.debug("removing: identifier " + identifier);
                // Only the in-memory map is pruned; the provider row stays, so it is loaded and
                // checked again on the next start.
                mAccesableUris.remove(identifier);
            }
        }
        return revoked.isEmpty(); // return true. if we have no revoked permissions
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void logPermissions()
    {
        // log the persmissions
        List<UriPermission> permList = mContext.getContentResolver().getPersistedUriPermissions();
        StringBuilder permString = new StringBuilder("Persistable permissions: ");
        if (permList != null) 
        {
            for (UriPermission perm : permList)
            {
                if (perm != null)
                {
                    // Each entry shows the platform's text for the grant plus the time it was
                    // persisted, as day/month/year and time.
                    permString.append(perm).append(" persistedDate = ").append(Utils.getDate(perm.getPersistedTime(), "dd/MM/yyyy hh:mm:ss")).append("; ");
                }
                else 
                {
                    permString.append("perm is NULL; ");
                }
            }
        }
        else 
        {
            permString.append("permissions are empty");
        }
        logger.debug(permString.toString());
    }
    
    private void logAccessable()
    {
        Set<Identifier> identifiers = getAccessable();
        StringBuilder permString = new StringBuilder("Accessable permissions: ");
        if (identifiers != null)
        {
            for (Identifier perm : identifiers)
            {
                permString.append(perm).append("; ");
            }
        }
        else 
        {
            permString.append("Accessable are null");
        }
        logger.debug(permString.toString());
    }
    
    /**
     * True only from Lollipop on, with at least one grant, when the path lies on a known volume
     * and a grant on that volume's uuid covers the path relative to the root. For example root
     * /storage/ABCD-1234 and path /storage/ABCD-1234/DCIM/a.jpg give DCIM/a.jpg, which a grant
     * with path DCIM covers.
     */
    public synchronized boolean canWriteUsingSaf(String filePath)
    {
        boolean ret = false;
        if (SAF_API && !TextUtils.isEmpty(filePath) && !mAccesableUris.isEmpty())
        {
            StorageVolume volume = mStorageManager.matchVolume(filePath);
            if (volume != null) 
            {
                String idString = getIdString(volume.getRootPath(), filePath);
                // Null means the path does not start with the root of the volume matchVolume
                // returned.
                if (idString != null)
                {                 
                    for (Identifier id : getAllIdentifiers())
                    {
                        if (id.contains(volume.getUuid(), idString)) 
                        {
                            ret = true; // we got it
                            break;
                        }
                    }
                }
            }
        }
        return ret;
    }
    
    /**
     * getDocumentUri throws SAFException when no grant covers the path, so canWriteUsingSaf is the
     * check to make first; FileNotFoundException comes from the resolver when the document can't
     * be opened.
     */
    public synchronized OutputStream openOutputStreamUsingSAF(String filePath) throws SAFException, FileNotFoundException
    {
        Uri uri = getDocumentUri(filePath);
        return mContext.getContentResolver().openOutputStream(uri);
    }

    /**
     * Rebuilds the map from stored rows with save=false, so reloaded grants are neither inserted
     * again nor bump the version.
     */
    private void onCreate(Context context)
    {
        // Falls back to the field's current value, 10, when nothing was saved.
        mVersion = sp.getInt(SAF_VERSION, mVersion);
        final Cursor c = context.getContentResolver().query(
                IceContentProvider.SAF_PERMISSION_CONTENT_URI,
                SafPermissionTable.Columns.PROJECTION, null, null,
                null);
        if (c != null)
        {
            while (c.moveToNext())
            {
                String uuid = getString(c, "uuid");
                String accessFolder = getString(c, "access_folder");
                String authority = getString(c, "authority");
                String fragment = getString(c, "fragment");
                String path = getString(c, "path");
                String query = getString(c, "query");
                String scheme = getString(c, "scheme");
                // take_flags and date_taken may be NULL in stored rows; they default to "unknown"
                // and -1, and -1 prints as unknown in Identifier.toString.
                String takenFlags = getString(c, "take_flags", "unknown");
                long dateTaken = getInteger(c, "date_taken", -1);

                Identifier id = new Identifier(uuid, accessFolder, takenFlags, dateTaken);
                // Reassembles the document Uri from the parts saveUri stored separately.
                Uri uri = new Uri.Builder().scheme(scheme).authority(authority).path(path).query(query).fragment(fragment).build();
                try
                {
                    // Rows refused here, such as a folder covered by an earlier row or a volume
                    // that is now writable, are logged and left out. A row on a mounted
                    // non-writable volume clears the grants loaded before it, from both the map
                    // and the database.
                    restoreUri(uri, id, false);
                }
                catch (PermissionException e)
                {
                    logger.warn("onCreate: during restore of persmissions: " + e.toString());
                }
            }
            c.close();
        }
        if (SAF_API) 
        {
            logAccessable();
            logPermissions();
            // Runs after the load so entries whose persisted grant has disappeared leave the map.
            checkPermission(context);
        }
        // Taken last, as the baseline notifyVolumesChanged compares against.
        mVolumes = mStorageManager.getCanNotWriteVolumes();
    }

    /**
     * Values are stored as text (saveUri writes date_taken with String.valueOf), so the column is
     * read as a string and parsed; NULL or unparsable text yields defaultValue, e.g. "abc" gives
     * -1 for date_taken.
     */
    private static long getInteger(
            Cursor c, String columnName, long defaultValue)
    {
        int index = c.getColumnIndex(columnName);
        if (!c.isNull(index))
        {
            String string = c.getString(index);
            try
            {
                defaultValue = Long.valueOf(string);
            }
            catch (Exception e)
            {
                logger.warn("getInteger: can not cast " + string + " to long");
            }
        }
        return defaultValue;
    }
    /**
     * Returns defaulValue when the column holds NULL, otherwise the stored text.
     */
    private static String getString(Cursor c, String columnName, String defaulValue)
    {
        int index = c.getColumnIndex(columnName);
        return !c.isNull(index) ? c.getString(c.getColumnIndex(columnName)) : defaulValue;
    }
    /**
     * No default: a NULL column comes back as whatever Cursor.getString gives for it.
     */
    private static String getString(Cursor c, String columnName)
    {
        return c.getString(c.getColumnIndex(columnName));
    }
    
    
    /**
     * Rises by one for each grant saved on a mounted non-writable volume and each time
     * notifyVolumesChanged finds a stored card remounted.
     */
    public synchronized int getVersion()
    {
        return mVersion;
    }

    /**
     * @param uri - tree uri, as given by SAF;
     * @return identifier, or null if the document id can not be split
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Identifier fromTreeUri(Uri uri, String takenFlags, long dateTaken){
        final String docId = DocumentsContract.getTreeDocumentId(uri);
        String uuid = null;
        String path = null;
        if (!TextUtils.isEmpty(docId))
        {
            // Splits at the first colon after index 0: ABCD-1234:DCIM gives uuid ABCD-1234 and
            // path DCIM, ABCD-1234: gives an empty path (the volume root). No colon, or an empty
            // id, yields null.
            final int split = docId.indexOf(':', 1);
            if (split >= 0)
            {
                uuid = docId.substring(0, split);
                path = docId.substring(split + 1);
                return new Identifier(uuid, path, takenFlags, dateTaken);
            }
        }
        return null;
    }
    
    /**
     * Turns a tree Uri into an Identifier and its document Uri, then hands both to the overload
     * below. An id with no colon after its first character is refused as IsNotSdCard; an empty id
     * returns null without storing anything, and onSAFDialogResult still persists the permission
     * then.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Identifier restoreUri(Uri uri, boolean save, String takenFlags, long dateTaken) throws PermissionException
    {
        final String docId = DocumentsContract.getTreeDocumentId(uri);
        Identifier identifier = null;
        if (!TextUtils.isEmpty(docId))
        {
            final int split = docId.indexOf(':', 1);
            if (split < 0)
            {
                throw new PermissionException(PermissionException.Type.IsNotSdCard);
            }
            final String uuid = docId.substring(0, split);
            final String path = docId.substring(split + 1);
            // create our identifier for internal storage
            identifier = new Identifier(uuid, path, takenFlags, dateTaken);
            
            // to get document Uri, that can be used if we obtained directly to the folder in tree
            Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(uri, docId);
            restoreUri(documentUri , identifier, save);
        }
        return identifier;
    }
    
    /**
     * Internal storage, a folder already covered by a stored grant and a mounted writable volume
     * are refused with PermissionException. For a mounted non-writable volume every existing grant
     * leaves map and database before the new one is added; with save the version is bumped and the
     * row inserted. For an unmounted volume the grant joins the existing ones and, with save, is
     * inserted without a version bump.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void restoreUri(Uri documentUri, Identifier identifier, boolean save) throws PermissionException
    {
        String path = identifier.mPath;
        String uuid = identifier.mUuid;
        String takenFlags = identifier.mTakenFlags;
        long dateTaken = identifier.mCreationDate;
        if (primaryVolumeId.equals(uuid))
        {
            throw new PermissionException(PermissionException.Type.IsNotSdCard);
        }
        // An existing grant covering the new folder refuses it, so the same folder or a subfolder
        // of a granted one fails; a new parent of a granted folder is accepted.
        if (!contains(identifier))
        {
            StorageVolume volume = mStorageManager.findVolumeWithUid(uuid);
            if (volume != null) 
            {
                if (volume.isCanWrite()) 
                {
                    logger.warn("Obtained persmission for writing in write avaible folder, ignoring. Path = " + path + " volume = " + volume);
                    throw new PermissionException(PermissionException.Type.IsNotSdCard);
                } 
                else 
                {
                    logger.debug("Obtained persmission for writing in path = " + path + " uuid = " + uuid + " takenFlags = " + takenFlags);
                }
                
                // The keys are copied because removing from the live key set while iterating it
                // would throw ConcurrentModificationException; every copied entry is removed.
                ArrayList<Identifier> accessable = new ArrayList<SafManager.Identifier>(getAccessable());
                // here just drop the previously obtained accesses
                for (Identifier allreadyAccessable : accessable)
                {
                    if (accessable.contains(allreadyAccessable)) 
                    {
                        mAccesableUris.remove(allreadyAccessable);
                        deleteFromDB(allreadyAccessable);
                    }
                }
                
                mAccesableUris.put(identifier, documentUri);
                
                if (save)
                {
                    nextVersion();
                    saveUri(uuid, path, documentUri, takenFlags, dateTaken);
                }
            }
            else 
            {
                logger.warn("Obtained persmission for writing in umonted folder. Path = " + path + " volume = " + volume);
                mAccesableUris.put(identifier, documentUri);
                
                if (save)
                {
                    saveUri(uuid, path, documentUri, takenFlags, dateTaken);
                }
            }
        }
        else
        {
            throw new PermissionException(PermissionException.Type.AllredyAccesable);
        }
    }

    /**
     * Stores the Uri split into scheme, authority, path, query and fragment so onCreate can
     * rebuild it with Uri.Builder; date_taken goes in as text and getInteger parses it back.
     */
    private void saveUri(String uuid, String path, Uri documentUri, String takenFlags, long dateTaken)
    {
        ContentValues cv = new ContentValues();
        cv.put("uuid", uuid);
        cv.put("access_folder", path);
        cv.put("authority", documentUri.getAuthority());
        cv.put("fragment", documentUri.getFragment());
        cv.put("path", documentUri.getPath());
        cv.put("query", documentUri.getQuery());
        cv.put("scheme", documentUri.getScheme());
        cv.put("take_flags", takenFlags);
        cv.put("date_taken", String.valueOf(dateTaken));
        mContext.getContentResolver().insert(IceContentProvider.SAF_PERMISSION_CONTENT_URI, cv);
    }
    
    /**
     * Matches on uuid and folder only, like Identifier equality, so every row for that folder goes
     * whatever its flags or date.
     */
    private void deleteFromDB(Identifier id)
    {
        String where = "uuid=? AND access_folder=?";
        mContext.getContentResolver().delete(IceContentProvider.SAF_PERMISSION_CONTENT_URI, where, new String[]{id.mUuid, id.mPath});
    }
    
    /**
     * A newly appeared non-writable volume whose uuid matches a stored key bumps the
     * version and returns. The baseline is left as it was in that case and replaced otherwise.
     */
    public synchronized void notifyVolumesChanged()
    {
        // Compared with mVolumes through StorageVolume.equals; only volumes absent from the
        // baseline are checked. A stored card ABCD-1234 that is ejected (baseline updated without
        // it) and then reinserted bumps the version here.
        List<StorageVolume> newVolumes = mStorageManager.getCanNotWriteVolumes();
        for (StorageVolume v : newVolumes)
        {
            if (!mVolumes.contains(v))
            {
                // We need to check if one of these is something, that we have in our DB
                for (Identifier id : getAllIdentifiers())
                {
                    if (id.getUuid().equals(v.getUuid()))
                    {
                        nextVersion();
                        return;
                    }
                }
            }
        }
        mVolumes = newVolumes;
    }
    
    /**
     * Builds the document id as uuid, colon, path relative to the volume root, e.g.
     * ABCD-1234:DCIM/a.jpg, against the stored Uri of the first grant that covers it in the map's
     * iteration order.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Uri getDocumentUri(String filePath) throws SAFException
    {
        StorageVolume volume = mStorageManager.matchVolume(filePath);
        String ss = getIdString(volume.getRootPath(), filePath);
        if (ss != null)
        {
            for (Identifier id : getAllIdentifiers())
            {
                if (id.contains(volume.getUuid(), ss))
                {
                    return DocumentsContract.buildDocumentUriUsingTree(mAccesableUris.get(id), id.mUuid + ":" + ss);
                }
            }
        }
        throw new SAFException("Can not prepare Uri for filepath:" + filePath);
    }
    
    /**
     * Gives the path relative to root, "" for the root itself and null when filePath does not
     * start with root. Root /mnt/sd/ with /mnt/sd/a.txt cuts root.length() to give a.txt; root
     * /mnt/sd also skips the separator, giving the same.
     */
    private static String getIdString(String root, String filePath)
    {
        return filePath.startsWith(root) ? (root.equals(filePath) ? "" : 
            (root.endsWith("/") ? filePath.substring(root.length()) : filePath.substring(root.length() + 1))) : null;
    }

    /**
     * Like getAccessable, returns the map's live key set, which changes as grants are added or
     * removed.
     */
    private Set<Identifier> getAllIdentifiers()
    {
        return mAccesableUris.keySet();
    }
    
    /**
     * True when some stored grant covers identifier's folder.
     */
    private boolean contains(Identifier identifier)
    {
        return contains(getAccessable(), identifier);
    }
    
    private boolean contains(Collection<Identifier> inData, Identifier what)
    {
        for (Identifier id : inData)
        {
            if (id.contains(what))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Carries why restoreUri refused a grant; SafPickerFragment picks its dialog message from the
     * type.
     */
    static class PermissionException extends Exception
    {
        enum Type
        {
            /**
             * The folder is already covered by an existing grant.
             */
            AllredyAccesable,
            /**
             * Internal storage, a mounted writable volume, or a document id with no volume part.
             */
            IsNotSdCard
        }
        private Type mType;
        
        public PermissionException(Type type)
        {
            super(type.toString());
            mType = type;
        }
        public Type getmType() { return mType; }
    }
    
    /**
     * commit writes synchronously, so the new value is saved before the caller goes on.
     */
    private void nextVersion()
    {
        mVersion++;
        sp.edit().putInt(SAF_VERSION, mVersion).commit();
    }
    /**
     * It is actually acessing information of UUID and PATH;
     * 
     * This implementation of identifier is made to prevent us 
     * when a user selects directory and as a parent of something. 
     * 
     * After ID is created with {@link Identifier#Identifier(String, String, String, long)}
     * it can not be modified
     *
     */
    public static class Identifier
    {
        /**
         * the part that is located in the DOC_ID from uri to format primary:Movie
         */
        private final String mUuid;
        /**
         * Folder part of the document id after the colon; empty means the volume root.
         */
        private final String mPath;
        /**
         * Grant flags as a decimal string, "obtained" for entries built in checkPermission, or
         * "unknown" from rows without a value; not part of equality.
         */
        private final String mTakenFlags;
        /**
         * Milliseconds since the epoch when the grant was taken; 0 or below means unknown.
         */
        private final long mCreationDate;
        /**
         * All fields are final, so the Identifier is unmodifiable
         * @param uuid volume uuid
         * @param path folder path inside the volume
         */
        public Identifier(String uuid, String path, String takenFlags, long creationDate)
        {
            mUuid = uuid;
            mPath = path;
            mTakenFlags = takenFlags;
            mCreationDate = creationDate;
        }
        
        /**
         * True when this grant covers id's folder on the same volume.
         */
        public boolean contains(Identifier id)
        {
            return contains(id.mUuid, id.mPath);
        }
        
        /**
         * The path is matched by whole folder prefix, so a grant on "DCIM" covers "DCIM/a.jpg", and an empty
         * mPath (a tree at the volume root) covers every path on that volume. mUuid must be
         * non-null here.
         */
        public boolean contains(String uuid, String filepath)
        {
            // this mUuid == uuid is required
            return mUuid.equals(uuid) && filepath.startsWith(mPath)
                    && (mPath.isEmpty() || mPath.endsWith("/") || filepath.length() == mPath.length()
                    || filepath.charAt(mPath.length()) == '/');
        }
        public String getUuid() { return mUuid; }
        public String getPath() { return mPath; }
        
        @Override
        public String toString() {
            // Shows the date and the age in milliseconds when a creation date is known; 0 and -1
            // print as unknown.
            String creatingDateStr;
            if (mCreationDate > 0) 
            {
                long elapsedTime = System.currentTimeMillis() - mCreationDate;
                creatingDateStr = Utils.getDate(mCreationDate, "dd/MM/yyyy hh:mm:ss") + "; ago ( " + elapsedTime + " ms)";
            }
            else 
            {
                creatingDateStr = "unknown (" + mCreationDate + ")";
            }
            return "Identifier [mUuid=" + mUuid + ", mPath=" + mPath + ", mTakenFlags="
                    + mTakenFlags + ", creatingDate = " + creatingDateStr + "]";
        }

        @Override
        public int hashCode()
        {
            // Only path and uuid take part, matching equals, so flags and date never split two
            // entries for the same folder.
            final int prime = 31;
            int result = 1;
            result = prime * result
                    + ((mPath == null) ? 0 : mPath.hashCode());
            result = prime * result
                    + ((mUuid == null) ? 0 : mUuid.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Identifier other = (Identifier) obj;
            if (mPath == null)
            {
                if (other.mPath != null)
                    return false;
            } else if (!mPath.equals(other.mPath))
                return false;
            if (mUuid == null)
            {
                if (other.mUuid != null)
                    return false;
            } else if (!mUuid.equals(other.mUuid))
                return false;
            return true;
        }
    }
    
    /**
     * Set backed by the map: removing from it drops the grant in memory but leaves its database
     * row.
     */
    public Set<Identifier> getAccessable()
    {
        return mAccesableUris.keySet();
    }
}
