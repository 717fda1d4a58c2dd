/*
 * Represents one image row from the Android media store and keeps that row's fields, such as path,
 * size, dates, dimensions and rotation, in sync with disk and the media provider. An instance is
 * filled from a cursor, either looked up by id or passed in, and is refreshed through reload and
 * updateFromCursor. getIceFile matches the image to an IceManager record that stores its
 * optimization level, and getSupportedOperations, optimize and isOnSDcard read that level back.
 * The class also supplies decode jobs for thumbnails and large-image tiles, and it deletes,
 * rotates and moves the image. Paths that the ImgUtils.isJp2 check matches are special-cased
 * throughout: they use the generic files table and take their dates from the file on disk.
 */
package com.android.gallery3d.data;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.android.gallery3d.common.ApiHelper;
import com.android.gallery3d.common.BitmapUtils;
import com.android.gallery3d.exif.ExifInterface;
import com.android.gallery3d.exif.ExifTag;
import com.android.gallery3d.filtershow.tools.SaveImage;
import com.android.gallery3d.util.GalleryUtils;
import com.android.gallery3d.util.ThreadPool;
import com.android.gallery3d.util.UpdateHelper;
import com.bratero.crunch.R;
import com.bratero.crunch.app.GalleryApp;
import com.bratero.crunch.app.ImgUtils;
import com.bratero.crunch.app.PanoramaMetadataSupport;
import com.bratero.crunch.crashlitics.Logger;
import com.bratero.crunch.crunch.optimization.ModifyException;
import com.bratero.crunch.crunch.optimization.OptimizationService;
import com.bratero.crunch.crunch.storage.SafManager;
import com.bratero.crunch.crunch.storage.StorageManager;
import com.bratero.crunch.iceactions.CloudShareAction;
import com.bratero.crunch.iceactions.ViewAction;
import com.bratero.crunch.icemanagement.IceFile;
import com.bratero.crunch.icemanagement.IceManager;
import com.bratero.crunch.iceservice.IceActionBroadcastReceiver;
import com.bratero.crunch.iceutil.BitmapRegionDecoderWrapper;
import com.bratero.happ.jiffy.Jiffy;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class LocalImage extends LocalMediaItem {

  /**
   * TAG is declared further down, but as a static final String literal it is a compile-time
   * constant, so it already has its value when this initializer runs.
   */
  static Logger logger = Logger.getLogger(LocalImage.TAG);

  public static final Path ITEM_PATH = Path.fromString("/local/image/item");
  public static final Path EXITEM_PATH = Path.fromString("/local/eximage/item");

  /**
   * Recomputed from StorageManager.isFiltered(filePath) on every load and update. When true,
   * getSupportedOperations withholds the 0x80000 bit.
   */
  protected boolean mIsExludedFromOptimization = false;

  private static final String TAG = "LocalImage";

  /**
   * Column order must match the INDEX_ constants below. The two trailing "0" entries keep the
   * projection at 14 columns, and each row returns a constant 0 for them until the static block
   * swaps in the real width and height columns.
   */
  public static final String[] PROJECTION = {MediaStore.Images.ImageColumns._ID,
                                             MediaStore.Images.ImageColumns.TITLE,
                                             MediaStore.Images.ImageColumns.MIME_TYPE,
                                             MediaStore.Images.ImageColumns.LATITUDE,
                                             MediaStore.Images.ImageColumns.LONGITUDE,
                                             MediaStore.Images.ImageColumns.DATE_TAKEN,
                                             MediaStore.Images.ImageColumns.DATE_ADDED,
                                             MediaStore.Images.ImageColumns.DATE_MODIFIED,
                                             MediaStore.Images.ImageColumns.DATA,
                                             MediaStore.Images.ImageColumns.ORIENTATION,
                                             MediaStore.Images.ImageColumns.BUCKET_ID,
                                             MediaStore.Images.ImageColumns.SIZE,
                                             "0",
                                             "0", // width and height, set in the static block
                                                  // updateWidthAndHeightProjection()
  };

  /**
   * Positions in PROJECTION. Index 5 (DATE_TAKEN) and index 7 (DATE_MODIFIED) are requested but
   * never read by this class.
   */
  private static final int INDEX_ID = 0;
  private static final int INDEX_CAPTION = 1;
  private static final int INDEX_MIME_TYPE = 2;
  private static final int INDEX_LATITUDE = 3;
  private static final int INDEX_LONGITUDE = 4;
  private static final int INDEX_DATE_ADDED = 6;
  private static final int INDEX_DATA = 8;
  private static final int INDEX_ORIENTATION = 9;
  private static final int INDEX_BUCKET_ID = 10;
  private static final int INDEX_SIZE = 11;
  private static final int INDEX_WIDTH = 12;
  private static final int INDEX_HEIGHT = 13;
  public static final int INDEX_EXLUDED_OPTITMIZATION = 12;
  public static final int INDEX_DATETIME_VIEWED = 13;
  public static final int INDEX_ORIGINAL_LOCATION = 11;
  public static final int INDEX_NUM_TIMES_SHARED = 14;

  /**
   * Source of the content resolver, the Android context and the IceManager used by every
   * media-store and optimization call.
   */
  private final GalleryApp mApplication;

  /**
   * Zero means unknown. getIceFile then reads the real size from the file header, and jp2 files
   * never take these values from the cursor.
   */
  public volatile int width;
  public volatile int height;
  /**
   * Degrees taken from the ORIENTATION column. rotate writes a new value to the media store but
   * does not change this field.
   */
  public int rotation;

  @TargetApi(16)
  private static void updateWidthAndHeightProjection() {
    // Without this API flag the placeholders stay "0", so width and height load as 0 and are
    // treated as unknown.
    if (ApiHelper.HAS_MEDIA_COLUMNS_WIDTH_AND_HEIGHT) {
      PROJECTION[INDEX_WIDTH] = MediaStore.MediaColumns.WIDTH;
      PROJECTION[INDEX_HEIGHT] = MediaStore.MediaColumns.HEIGHT;

    }
  }

  static {
    // Runs once at class initialization, before any constructor or reload can query with
    // PROJECTION.
    updateWidthAndHeightProjection();
  }

  /**
   * Panorama checks are delegated and cached per item. clearCachedPanoramaSupport resets the
   * cache.
   */
  private PanoramaMetadataSupport mPanoramaMetadata =
      new PanoramaMetadataSupport(this);

  /**
   * Looks the id up in the images table first, then in the generic external files table. It throws
   * RuntimeException when neither query yields a cursor or the row is missing, so callers get
   * either a fully loaded item or an exception.
   */
  public LocalImage(Path path, GalleryApp application, int id) {
    super(path, nextVersionNumber());
    mApplication = application;

    ContentResolver resolver = mApplication.getContentResolver();
    Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    Cursor cursor = LocalAlbum.getItemCursor(resolver, uri, PROJECTION, id);
    // The empty first cursor is closed before the variable is reused, so it does not leak.
    if (cursor == null || !cursor.moveToFirst()) {
      // try with realuri
      if (cursor != null)
        cursor.close();
      uri = MediaStore.Files.getContentUri("external");
      cursor = LocalAlbum.getItemCursor(resolver, uri, PROJECTION, id);
    }

    if (cursor == null) {
      throw new RuntimeException("cannot get cursor for: " + path);
    }
    // The finally block closes the cursor on success and on the not-found throw alike.
    try {
      if (cursor.moveToFirst()) {
        loadFromCursor(cursor);
      } else {
        throw new RuntimeException("cannot find data for: " + path);
      }
    } finally {
      cursor.close();
    }
  }

  /**
   * The caller owns this cursor. It must already sit on a row that was queried with PROJECTION,
   * and it is neither moved nor closed here.
   */
  public LocalImage(Path path, GalleryApp application, Cursor cursor) {
    super(path, nextVersionNumber());
    mApplication = application;
    loadFromCursor(cursor);
  }

  /**
   * Repeats the constructor's two-table lookup and hands the row plus the three managers to
   * updateContent. It returns mDataVersion as it stands after that call, so callers can compare it
   * with an earlier value.
   */
  @Override
  public long reload() {
    // load from cursor
    ContentResolver resolver = mApplication.getContentResolver();
    Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    Cursor cursor = LocalAlbum.getItemCursor(resolver, uri, PROJECTION, id);
    if (cursor == null || !cursor.moveToFirst()) {
      // try with realuri
      if (cursor != null)
        cursor.close();
      uri = MediaStore.Files.getContentUri("external");
      cursor = LocalAlbum.getItemCursor(resolver, uri, PROJECTION, id);
    }
    if (cursor == null) {
      throw new RuntimeException("cannot get cursor for: " + mPath);
    }
    try {
      if (cursor.moveToFirst()) {
        IceManager im = IceManager.from(mApplication.getAndroidContext());
        StorageManager sm = StorageManager.from(mApplication.getAndroidContext());
        SafManager sam = SafManager.from(mApplication.getAndroidContext());
        updateContent(cursor, im, sam, sm);
      } else {
        throw new RuntimeException("cannot find data for: " + mPath);
      }
    } finally {
      cursor.close();
    }
    return mDataVersion;
  }

  /**
   * Fills every field on first load. dateModifiedInSec is deliberately copied from date added, and
   * with dateAddedInSec = 1500 dateTakenInMs becomes 1,500,000.
   */
  private void loadFromCursor(Cursor cursor) {
    id = cursor.getInt(INDEX_ID);
    caption = cursor.getString(INDEX_CAPTION);
    mimeType = cursor.getString(INDEX_MIME_TYPE);
    latitude = cursor.getDouble(INDEX_LATITUDE);
    longitude = cursor.getDouble(INDEX_LONGITUDE);
    dateAddedInSec = cursor.getLong(INDEX_DATE_ADDED);

    dateModifiedInSec = dateAddedInSec;
    filePath = cursor.getString(INDEX_DATA);

    rotation = cursor.getInt(INDEX_ORIENTATION);
    bucketId = cursor.getInt(INDEX_BUCKET_ID);
    fileSize = cursor.getLong(INDEX_SIZE);
    mIsExludedFromOptimization = StorageManager.isFiltered(filePath);
    // With an empty path, mDateModified, width, height and dateTakenInMs keep their defaults.
    if (!TextUtils.isEmpty(filePath)) {
      File file = new File(filePath);
      mDateModified = file.lastModified();
      // A media-store size of 0 is replaced by the file's length on disk.
      if (fileSize == 0 && filePath != null)
        fileSize = new File(filePath).length();
      // for jp2 images the date taken comes from the file itself
      if (!ImgUtils.isJp2(filePath)) {
        width = cursor.getInt(INDEX_WIDTH);
        height = cursor.getInt(INDEX_HEIGHT);
        dateTakenInMs = dateAddedInSec * 1000L;
      } else {
        dateTakenInMs = file.lastModified();
        mimeType = "image/jp2";
      }
    }
  }

  /**
   * Each tracked field is passed through UpdateHelper with its old and new value, and isUpdated()
   * becomes the result. mIsExludedFromOptimization and the derived date fields are assigned
   * directly outside the helper.
   */
  @Override
  protected boolean updateFromCursor(Cursor cursor) {
    UpdateHelper uh = new UpdateHelper();
    id = uh.update(id, cursor.getInt(INDEX_ID));
    caption = uh.update(caption, cursor.getString(INDEX_CAPTION));
    mimeType = uh.update(mimeType, cursor.getString(INDEX_MIME_TYPE));
    latitude = uh.update(latitude, cursor.getDouble(INDEX_LATITUDE));
    longitude = uh.update(longitude, cursor.getDouble(INDEX_LONGITUDE));

    filePath = uh.update(filePath, cursor.getString(INDEX_DATA));
    rotation = uh.update(rotation, cursor.getInt(INDEX_ORIENTATION));
    bucketId = uh.update(bucketId, cursor.getInt(INDEX_BUCKET_ID));
    fileSize = uh.update(fileSize, cursor.getLong(INDEX_SIZE));
    // Always recomputed, so a change in filtering alone is not reported through the helper.
    mIsExludedFromOptimization = StorageManager.isFiltered(filePath);
    if (!TextUtils.isEmpty(filePath)) {
      File file = new File(filePath);
      mDateModified = uh.update(mDateModified, file.lastModified());
      if (!ImgUtils.isJp2(filePath)) {
        width = uh.update(width, cursor.getInt(INDEX_WIDTH));
        height = uh.update(height, cursor.getInt(INDEX_HEIGHT));
        dateAddedInSec = uh.update(dateAddedInSec, cursor.getLong(INDEX_DATE_ADDED));
        // use date added here
        dateModifiedInSec = dateAddedInSec;
        // Dates for non-jp2 images all come from date added: 1500 s gives dateTakenInMs 1,500,000
        // and dateModifiedInSec 1500.
        dateTakenInMs = dateAddedInSec * 1000L;
      } else {
        dateTakenInMs = mDateModified;
        // Integer division truncates, so an mDateModified of 123,456,789 ms gives 123,456 s for
        // both second fields.
        dateAddedInSec = dateModifiedInSec = dateTakenInMs / 1000L;
        mimeType = "image/jp2";
      }
    }

    return uh.isUpdated();
  }

  /**
   * Only two cases do work: a path with no record yet, or a record older than the file's
   * mDateModified. Otherwise the stored record is returned untouched. In the update branch the
   * object returned is the one read before updateModifyDate ran.
   */
  @Override
  protected IceFile getIceFile(IceManager im, SafManager sm, StorageManager stm) {
    IceFile iceFile = im.getIceFile(getFilePath());
    if (iceFile == null || iceFile.getDateModified() < mDateModified) {
      int h = height, w = width;
      if (width == 0 || height == 0) {
        // dimensions are unknown, read them from the file
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the header dimensions, without allocating pixel memory.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(getFilePath(), options);
        h = options.outHeight;
        w = options.outWidth;
      }

      if (iceFile == null) {
        // Level 2 stays when the file is writable and has a valid extension but
        // Jiffy.isValidResolution rejects its size.
        int optLevel = 2;
        // Writable means writable directly through StorageManager or through the storage access
        // framework. Failing both gives CANT_MODIFY, which isOnSDcard later reports.
        boolean canWrite = stm.canWrite(filePath) || sm.canWriteUsingSaf(filePath);
        if (!canWrite) {
          optLevel = IceFile.OptimizationLevel.CANT_MODIFY;
        } else {
          if (!Jiffy.isValidImageExtension(getFilePath()))
            optLevel = IceFile.OptimizationLevel.NOT_VALID;
          else if (Jiffy.isValidResolution(w, h))
            optLevel = IceFile.OptimizationLevel.NON_OPTIMIZED;
        }

        iceFile =
            im.createIceFile(getFilePath(), getContentUri(), bucketId, mDateModified, fileSize,
                optLevel, IceFile.FileType.IMAGE);
      } else if (iceFile.getDateModified() < mDateModified) {
        // file is modified
        boolean canBeOptimized = Jiffy.isValidResolution(w, h)
            && (stm.canWrite(filePath) || sm.canWriteUsingSaf(filePath))
            && Jiffy.isValidImageExtension(getFilePath());

        // A modified file that can now be optimized is reset to NON_OPTIMIZED. Otherwise it keeps
        // its previous level.
        int optimizationLevel =
            (canBeOptimized) ? IceFile.OptimizationLevel.NON_OPTIMIZED : iceFile.getOptimizationLevel();
        long originalSize = fileSize;
        // For LIGHT records the pre-optimization size is kept, so the original size is not
        // overwritten by the current, smaller file.
        if (iceFile.getOptimizationLevel() == IceFile.OptimizationLevel.LIGHT) {
          // keep the size recorded before optimization
          originalSize = iceFile.getOriginalFileSize();
        }

        im.updateModifyDate(getFilePath(), mDateModified, originalSize, optimizationLevel);
        // Zero dimensions after the bounds fallback are only logged, not treated as an error.
        if (w == 0 || h == 0)
          logger.warn("Local Image : update modification date, but for file " + iceFile + " " + w
              + " X " + h);
      }
    }
    return iceFile;
  }

  @Override
  public ThreadPool.Job<Bitmap> requestImage(int type) {
    // dateModifiedInSec goes to ImageCacheRequest as the time-modified value, together with the
    // type and the file path for decoding.
    return new LocalImageRequest(this, mApplication, mPath, dateModifiedInSec, type, filePath);

  }

  @Override
  public ThreadPool.Job<BitmapRegionDecoderWrapper> requestLargeImage() {
    // Only the path is captured, so the job holds no reference to this item.
    return new LocalLargeImageRequest(filePath);
  }

  public static class LocalLargeImageRequest
      implements ThreadPool.Job<BitmapRegionDecoderWrapper> {
    String mLocalFilePath;

    public LocalLargeImageRequest(String localFilePath) {
      mLocalFilePath = localFilePath;
    }

    @Override
    public BitmapRegionDecoderWrapper run(ThreadPool.JobContext jc) {
      // The path and false go straight to DecodeUtils.createBitmapRegionDecoder, and its result is
      // returned as is.
      return DecodeUtils.createBitmapRegionDecoder(jc, mLocalFilePath, false);
    }
  }

  /**
   * The target size for the type and the photo placeholder drawable are fixed in the super
   * constructor. Decoding itself happens in onDecodeOriginal.
   */
  public static class LocalImageRequest extends ImageCacheRequest {
    private final LocalImage mLocalImage;

    private String mLocalFilePath;

    LocalImageRequest(LocalImage localImage, GalleryApp application, Path path,
        long timeModified, int type, String localFilePath) {
      super(application, path, timeModified, type, getTargetSize(type),
          R.drawable.photo_placeholder);
      mLocalFilePath = localFilePath;
      mLocalImage = localImage;
    }

    /**
     * For micro thumbnails the thumbnail embedded in EXIF is tried first. A missing file, an
     * IOException or a null result from decodeIfBigEnough falls through to decoding the full file
     * at the same target size.
     */
    @Override
    public Bitmap onDecodeOriginal(ThreadPool.JobContext jc, int type) {
      BitmapFactory.Options options = new BitmapFactory.Options();
      // Full 32-bit ARGB output is requested for both decode paths.
      options.inPreferredConfig = Bitmap.Config.ARGB_8888;
      int targetSize = MediaItem.getTargetSize(type);

      // try to decode from JPEG EXIF for micro thumbnails
      if (type == MediaItem.TYPE_MICROTHUMBNAIL) {
        ExifInterface exif = new ExifInterface();
        byte[] thumbData = null;
        try {
          exif.readExif(mLocalFilePath);
          thumbData = exif.getThumbnail();
        } catch (FileNotFoundException e) {
          android.util.Log.w(TAG, "failed to find file to read thumbnail: " + mLocalFilePath);
        } catch (IOException e) {
          android.util.Log.w(TAG, "failed to get thumbnail from: " + mLocalFilePath);
        }
        if (thumbData != null) {
          Bitmap bitmap = DecodeUtils.decodeIfBigEnough(jc, thumbData, options, targetSize);
          if (bitmap != null)
            return bitmap;
        }
      }
      return DecodeUtils.decodeThumbnail(
          jc, mLocalFilePath, options, targetSize, type);
    }
  }

  /**
   * Starts from a fixed base mask and ORs in bits case by case. Non-jp2 or null paths add
   * 0x8|0x20|0x20000. The jp2 branch adds 0x40|0x200, which equals the 0x240 of the region-decoder
   * branch, so jp2 files get those bits even when their MIME type fails that check.
   */
  @Override
  public int getSupportedOperations() {
    int supported = 263173;

    boolean isJP2 = ImgUtils.isJp2(filePath);
    // True when the path is null or is not jp2.
    if (!(filePath != null && isJP2)) {
      supported |= 0x8 | 0x20 | 0x20000;
    }
    if (BitmapUtils.isSupportedByRegionDecoder(mimeType))
      supported |= 0x240;
    if (isJP2)
      supported |= 0x40 | 0x200;
    if (BitmapUtils.isRotationSupported(mimeType))
      supported |= 0x2;

    // don't show on show on map for invalid gps locations
    if (GalleryUtils.isValidLocation(latitude, longitude))
      supported |= 0x10;

    // level 2 is set for writable files whose resolution can't be optimized
    boolean wrongResolution = mOptimizationLevel == 2;
    // The 0x80000 bit needs all of the following: not excluded, not crunching, not queued, not
    // optimized, level not 2, and level not CANT_MODIFY.
    if (!mIsExludedFromOptimization && !isCrunching && !isInQueue
        && (!isOptimized() && !wrongResolution) && !isOnSDcard())
      supported |= 0x80000;
    return supported;
  }

  @Override
  public void getPanoramaSupport(PanoramaSupportCallback callback) {
    mPanoramaMetadata.getPanoramaSupport(mApplication, callback);
  }

  @Override
  public void clearCachedPanoramaSupport() {
    mPanoramaMetadata.clearCachedValues();
  }

  /**
   * Must not run on the render thread. Aux files are removed first through the item's content URI,
   * then the row is deleted from the images table, or from the files table if that deleted
   * nothing.
   */
  @Override
  public void delete() {
    GalleryUtils.assertNotInRenderThread();
    Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    ContentResolver contentResolver = mApplication.getContentResolver();
    SaveImage.deleteAuxFiles(contentResolver, getContentUri());
    int res = contentResolver.delete(baseUri, "_id=?",
        new String[] { String.valueOf(id) });
    if (res <= 0) {
      baseUri = MediaStore.Files.getContentUri("external");

      res = mApplication.getContentResolver().delete(
          baseUri, "_id=?", new String[] { String.valueOf(id) });
    }
    // The file on disk is removed only when a media-store row was actually deleted.
    if (res > 0) {
      File file = new File(filePath);
      if (file.exists() && file.delete())
        android.util.Log.d(TAG, "External file deleted. path = " + filePath);
    }

    // The optimization record is dropped whether or not either delete succeeded.
    IceManager im = mApplication.getIceManager();
    im.deleteIceFile(getFilePath());
  }

  @Override
  public void rotate(int degrees) {
    GalleryUtils.assertNotInRenderThread();
    Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    ContentValues values = new ContentValues();
    // Normalizes to the range 0–359: 270 + 180 gives 450 % 360 = 90, and 0 − 90 gives −90, which
    // the next line raises to 270.
    int rotation = (this.rotation + degrees) % 360;
    if (rotation < 0)
      rotation += 360;
    // Only JPEGs get the orientation written into EXIF. Other types change only the media-store
    // column.
    if (mimeType.equalsIgnoreCase("image/jpeg")) {
      ExifInterface exifInterface = new ExifInterface();
      ExifTag tag = exifInterface.buildTag(
          ExifInterface.TAG_ORIENTATION, ExifInterface.getOrientationValueForRotation(rotation));
      if (tag != null) {
        exifInterface.setTag(tag);
        try {
          exifInterface.forceRewriteExif(filePath);
          // Rewriting EXIF can change the file length, so the new size is sent along with the
          // orientation.
          fileSize = new File(filePath).length();
          values.put(MediaStore.Images.Media.SIZE, fileSize);
        } catch (FileNotFoundException e) {
          android.util.Log.w(TAG, "cannot find file to set exif: " + filePath);
        } catch (IOException e) {
          android.util.Log.w(TAG, "cannot set exif data: " + filePath);
        }
      } else {
        android.util.Log.w(TAG, "Could not build tag: " + ExifInterface.TAG_ORIENTATION);
      }
    }

    // The orientation is written even when the EXIF rewrite failed and was only logged. The update
    // goes to the images table only.
    values.put(MediaStore.Images.Media.ORIENTATION, rotation);
    mApplication.getContentResolver().update(baseUri, values, "_id=?",
        new String[] { String.valueOf(id) });
  }

  @Override
  public Uri getContentUri() { 
    Uri baseUri;
    // Must match the table the row lives in: jp2 uses the files table. For id 42 the result is the
    // base URI with "42" appended.
    if (ImgUtils.isJp2(filePath))
      baseUri = MediaStore.Files.getContentUri("external");
    else
      baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    return baseUri.buildUpon().appendPath(String.valueOf(id)).build();
  }

  @Override
  public int getMediaType() {
    // jp2 files report their own media type value instead of MEDIA_TYPE_IMAGE.
    if (ImgUtils.isJp2(filePath)) {
      // jp2 image
      return 8;
    }
    return MEDIA_TYPE_IMAGE;
  }

  /**
   * Builds on the superclass details. It adds orientation, EXIF data for JPEGs only, the last
   * cloud service used, the last-viewed time and the share count, the latter only when it is
   * positive.
   */
  @Override
  public MediaDetails getDetails() {
    MediaDetails details = super.getDetails();
    details.addDetail(MediaDetails.INDEX_ORIENTATION, Integer.valueOf(rotation));
    if ("image/jpeg".equals(mimeType)) {
      MediaDetails.extractExifInfo(details, filePath);
    }
    IceManager im = mApplication.getIceManager();
    String cloud = getCloudShare(im, getContentUri());
    if (cloud != null)
      details.addDetail(MediaDetails.INDEX_CLOUD_SERVICE, cloud);

    DateFormat formater = DateFormat.getDateTimeInstance();
    // With no recorded views this formats time 0, the start of the epoch, in the device's default
    // date-time format.
    details.addDetail(MediaDetails.INDEX_LAST_VIEWED,
        formater.format(new Date(getLastViewedDate(im, getContentUri()))));

    int nbShares = im.getNumberOfShares(getContentUri());
    if (nbShares > 0)
      details.addDetail(MediaDetails.INDEX_SHARES, nbShares);
    return details;
  }

  /**
   * @return The service name of the last cloud share action done for this item, or null if
   *         there has been none
   */
  private static String getCloudShare(IceManager im, Uri uri) {
    String ret = null;
    // Queries from 0 up to now with 0, 0 as the first two arguments. Among the returned actions,
    // the one at the last index is treated as the most recent.
    List<CloudShareAction> actions = im.getCloudShareActions(uri, 0, 0, System.currentTimeMillis());
    if (actions != null && actions.size() > 0) {
      CloudShareAction coudAction = actions.get(actions.size() - 1);
      ret = coudAction.getServiceName();
    }
    return ret;
  }

  /**
   * @return The time of the last view action done for this item, or 0 if there has been none
   */
  private static long getLastViewedDate(IceManager im, Uri uri) {
    long ret = 0;
    // Same query shape as getCloudShare. The last entry's action time is returned.
    List<ViewAction> actions = im.getViewActions(uri, 0, 0, System.currentTimeMillis());
    if (actions != null && actions.size() > 0) {
      ViewAction coudAction = actions.get(actions.size() - 1);
      ret = coudAction.getActionTime();
    }
    return ret;
  }

  @Override
  public int getRotation() {
    return rotation;
  }

  @Override
  public int getWidth() {
    // Zero while unknown. See the width/height fields.
    return width;
  }

  @Override
  public int getHeight() {
    return height;
  }

  @Override
  public String getFilePath() {
    return filePath;

  }

  @Override
  public long getSize() {
    return fileSize;
  }

  @Override
  public String getFileName() {
    // Returns null for a null path; otherwise the last path segment, such as photo.jpg.
    String ret = null;
    if (filePath != null) {
      File file = new File(filePath);
      ret = file.getName();
    }
    return ret;
  }

  /**
   * Throws ModifyException when the item is CANT_MODIFY. A bucketId of 0 means a new folder named
   * bucketName is created under the public Pictures directory. The caller's destBucket object is
   * then overwritten with the resolved id and name.
   */
  @Override
  public void moveTo(BucketHelper.BucketEntry destBucket) throws ModifyException {
    ContentResolver contentResolver = mApplication.getContentResolver();
    Uri baseUri;
    boolean deleteFakeFile = false;
    File bucketFolder = null;

    baseUri = MediaStore.Files.getContentUri("external");

    if (isOnSDcard())
      throw new ModifyException();
    try {
      if (destBucket.bucketId == 0) {
        // Create a new bucket, with this name
        String bucketName = destBucket.bucketName;
        bucketFolder = new File(
            Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES),
            bucketName);
        // Succeeds either when the folder is newly created or when it already exists as a
        // directory.
        boolean success = bucketFolder.mkdirs() || bucketFolder.isDirectory();
        if (!success) {
          logger.warn("moveTo: can not create folder : " + bucketFolder.getAbsolutePath());
          throw new ModifyException();
        }
        logger.debug("new folder created " + bucketFolder.getAbsolutePath());
        String filePath = bucketFolder.getAbsolutePath();
        // A placeholder entry is inserted so that BucketHelper can derive the new folder's bucket
        // id. The finally block removes it on every exit path.
        BucketHelper.fakeInsert(contentResolver, filePath);
        deleteFakeFile = true;
        BucketHelper.BucketEntry entry = BucketHelper.getBucketFromFilePath(contentResolver,
            filePath);
        if (entry != null) {
          destBucket.bucketId = entry.bucketId;
          destBucket.bucketName = entry.bucketName;
        } else
          throw new IllegalArgumentException("can not get bucket Id of new folder "
              + bucketFolder.getAbsolutePath());
      } else {
        String filePath = BucketHelper.getBucketPath(contentResolver, baseUri, destBucket.bucketId);
        bucketFolder = new File(filePath);
      }

      // If the resolved folder is missing or is not a directory, the method returns without moving
      // anything and without an error.
      if (bucketFolder.exists() && bucketFolder.isDirectory()) {
        File sourceFile = new File(this.filePath);
        File destFile;
        Uri sourceUri = getContentUri();
        String fileName = getFileName();
        destFile = new File(bucketFolder, fileName);
        // Collision names add a numeric suffix before the last dot: photo.jpg becomes photo-1.jpg,
        // then photo-2.jpg, and so on. A name without a dot becomes photo-1, and archive.tar.gz
        // becomes archive.tar-1.gz.
        if (destFile.exists()) {
          // Modify the file name
          int start = fileName.lastIndexOf(".");
          String fileNameWithoutExtention;
          String extention;
          if (start == -1) {
            fileNameWithoutExtention = fileName;
            extention = "";
          } else {
            fileNameWithoutExtention = fileName.substring(0, start);
            extention = fileName.substring(start);
          }
          int sufix = 1;
          do {
            destFile = new File(bucketFolder, fileNameWithoutExtention + "-" + sufix + extention);
            sufix++;
          } while (destFile.exists());
        }
        baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // jp2 items are inserted through the files table, matching getContentUri.
        if ("image/jp2".equals(mimeType))
          baseUri = MediaStore.Files.getContentUri("external");
        String oldfilepath = sourceFile.getAbsolutePath();
        String newfilepath = destFile.getAbsolutePath();

        IceManager im = mApplication.getIceManager();
        logger.debug("moveTO: Start moving file " +
            oldfilepath + " to " + newfilepath);
        Uri ret = SaveImage.moveFileTo(mApplication.getAndroidContext(), baseUri, sourceUri,
            sourceFile, destFile, destBucket, getDateInMs());
        logger.debug("moveTO: File copied" +
            oldfilepath + " to " + newfilepath);
        // A null URI means the copy failed. In that case the source file, its row and the
        // optimization record are all left as they were.
        if (ret != null) { // the file was successfully copied
          im.updateFilePath(oldfilepath, newfilepath, ret, destBucket.bucketId);
          logger.debug("moveTO: ice File update from " +
              oldfilepath + " to " + newfilepath);
          // delete local image
          logger.debug("moveTO: DELETING sourceuRI FOR" + oldfilepath);
          if (sourceFile.exists())
            sourceFile.delete();
          // The old row is removed through its own content URI. Any count other than one is
          // logged, not thrown.
          int rows = contentResolver.delete(sourceUri, null, null);
          if (rows != 1) {
            // should be an error
            logger.error("deleted rows" + rows);
          }
          logger.debug("moveTO: sourceFile deleted! " + oldfilepath);

          im.updateActionsFilepath(oldfilepath, newfilepath);
        }
      }
    } finally {
      if (deleteFakeFile && bucketFolder != null) {
        BucketHelper.deleteFakeFile(contentResolver, bucketFolder.getAbsolutePath());
      }
    }
  }

  @Override
  public void updateLastTimeViewed(long timeInMs) {
    // Repeated calls with the same timestamp send no further broadcast.
    if (mLastTimeViewed != timeInMs) {
      mLastTimeViewed = timeInMs;
      IceActionBroadcastReceiver.sendViewAction(mApplication.getAndroidContext(),
          getContentUri(), getFilePath(), timeInMs);
    }
  }

  @Override
  public void optimize() {

    // The request goes to OptimizationService with the file path as EXTRA_STREAM. Items already
    // optimized, queued, crunching or CANT_MODIFY send nothing.
    if (!mIsOptimized && !isInQueue && !isCrunching && !isOnSDcard()) {
      Context context = mApplication.getAndroidContext();
      Intent intent = new Intent("com.bratero.crunch.crunch.OptimizeAction");
      intent.setClass(context, OptimizationService.class);
      intent.putExtra(Intent.EXTRA_STREAM, filePath);
      context.startService(intent);
    }
  }

  @Override
  public void cancelOptimization() {
    // Sent without any state check. The service receives the path and the cancel action.
    Context context = mApplication.getAndroidContext();
    Intent intent = new Intent("com.bratero.crunch.crunch.CancelOptimizationAction");
    intent.setClass(context, OptimizationService.class);
    intent.putExtra(Intent.EXTRA_STREAM, filePath);
    context.startService(intent);
  }

  @Override
  public boolean isOnSDcard() {
    // Defined purely by the optimization level: true exactly when getIceFile found the file
    // writable neither directly nor through the storage access framework.
    return mOptimizationLevel == IceFile.OptimizationLevel.CANT_MODIFY;
  }


}
