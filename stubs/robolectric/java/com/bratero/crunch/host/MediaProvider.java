/*
 * Keeps every row in one SQLite table and turns each Uri into a condition with its own placeholder
 * values. Query, update and delete build that condition with tableWhere, and join then appends the
 * caller's selectionArgs after those values, so the placeholders line up in that order. Rows from
 * insert and from the scan both get their derived columns from fillFromPath. The scan takes width,
 * height, orientation and duration from the files themselves, through ImageIO, ExifInterface and
 * the ISO box parser, and it skips any path already in the table.
 */
package com.bratero.crunch.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.TrackHeaderBox;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Stands in for the phone's media provider (authority "media"), which Robolectric lacks. One
 * SQLite table "files" holds every row; the images and video tables of a volume ("external",
 * "internal") are its rows with media_type 1 and 3. As the old MediaProvider did, the caller's
 * selection is appended to the table's own condition as "(table) AND (selection)", so a selection
 * may end in ") GROUP BY (column"; the sort order may carry a LIMIT, and the "limit" query
 * parameter ("count" or "offset,count") limits the rows. Rows written with a _data path get their
 * display name, title, mime type, media type and bucket (parent folder) when the values lack them.
 * Changes notify the observers of the table Uris; an item Uri opens its file. {@link #METHOD_SCAN}
 * adds rows for the images and videos found under a folder.
 */
public class MediaProvider extends ContentProvider {

	/** call() method that scans the folder given as arg; the result holds {@link #KEY_COUNT}. */
	public static final String METHOD_SCAN = "scan";
	/** Number of rows the scan added. */
	public static final String KEY_COUNT = "count";

	private static final String TABLE = "files";
	private static final String VOLUME = "volume_name";
	private static final String EXTERNAL = "external";

	private static final int IMAGES = 1;
	private static final int IMAGES_ID = 2;
	private static final int VIDEO = 3;
	private static final int VIDEO_ID = 4;
	private static final int FILES = 5;
	private static final int FILES_ID = 6;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		MATCHER.addURI(MediaStore.AUTHORITY, "*/images/media", IMAGES);
		MATCHER.addURI(MediaStore.AUTHORITY, "*/images/media/#", IMAGES_ID);
		MATCHER.addURI(MediaStore.AUTHORITY, "*/video/media", VIDEO);
		MATCHER.addURI(MediaStore.AUTHORITY, "*/video/media/#", VIDEO_ID);
		MATCHER.addURI(MediaStore.AUTHORITY, "*/file", FILES);
		MATCHER.addURI(MediaStore.AUTHORITY, "*/file/#", FILES_ID);
	}

	/**
	 * The phone's files table has many more columns than these, such as parent and is_drm. A
	 * projection or selection that names one of those fails here with an SQLite error.
	 */
	private static final String CREATE_TABLE = "CREATE TABLE " + TABLE + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ VOLUME + " TEXT, "
			+ "_data TEXT, "
			+ "_size INTEGER, "
			+ "_display_name TEXT, "
			+ "title TEXT, "
			+ "mime_type TEXT, "
			+ "media_type INTEGER DEFAULT 0, "
			+ "date_added INTEGER, "
			+ "date_modified INTEGER, "
			+ "datetaken INTEGER, "
			+ "width INTEGER, "
			+ "height INTEGER, "
			+ "orientation INTEGER DEFAULT 0, "
			+ "latitude DOUBLE, "
			+ "longitude DOUBLE, "
			+ "bucket_id INTEGER, "
			+ "bucket_display_name TEXT, "
			+ "duration INTEGER, "
			+ "resolution TEXT)";

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), "media.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL(CREATE_TABLE);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		List<String> args = new ArrayList<String>();
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(TABLE);
		builder.appendWhere(tableWhere(uri, args));
		Cursor cursor = builder.query(mHelper.getReadableDatabase(), projection, selection,
				join(args, selectionArgs), null, null, sortOrder, uri.getQueryParameter("limit"));
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	/** An item's MIME type, as the phone's media store gives it; null for a table. */
	@Override
	public String getType(Uri uri) {
		int match = MATCHER.match(uri);
		if (match != IMAGES_ID && match != VIDEO_ID && match != FILES_ID) {
			return null;
		}
		try (Cursor row = query(uri, new String[] {"mime_type"}, null, null, null)) {
			return row.moveToFirst() ? row.getString(0) : null;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = MATCHER.match(uri);
		if (match != IMAGES && match != VIDEO && match != FILES) {
			throw new IllegalArgumentException("Cannot insert into " + uri);
		}
		ContentValues row = new ContentValues(values);
		row.put(VOLUME, uri.getPathSegments().get(0));
		if (match != FILES) {
			row.put("media_type", match == IMAGES ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
					: MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
		}
		fillFromPath(row);
		if (row.get("media_type") == null) {
			row.put("media_type", mediaTypeOf(row.getAsString("mime_type")));
		}
		if (row.get("date_added") == null) {
			row.put("date_added", System.currentTimeMillis() / 1000);
		}
		long id = mHelper.getWritableDatabase().insert(TABLE, null, row);
		if (id < 0) {
			return null;
		}
		Uri item = ContentUris.withAppendedId(uri, id);
		notifyChange(item);
		if (match != FILES) {
			notifyChange(ContentUris.withAppendedId(MediaStore.Files.getContentUri(row.getAsString(VOLUME)), id));
		}
		return item;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		List<String> args = new ArrayList<String>();
		String where = where(tableWhere(uri, args), selection);
		ContentValues row = new ContentValues(values);
		if (row.get("_data") != null) {
			fillFromPath(row);
		}
		int count = mHelper.getWritableDatabase().update(TABLE, row, where, join(args, selectionArgs));
		if (count > 0) {
			notifyTables(uri);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		List<String> args = new ArrayList<String>();
		String where = where(tableWhere(uri, args), selection);
		int count = mHelper.getWritableDatabase().delete(TABLE, where, join(args, selectionArgs));
		if (count > 0) {
			notifyTables(uri);
		}
		return count;
	}

	/** Opens the file of an item Uri, as the phone's provider does for openInputStream. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Cursor cursor = query(uri, new String[] { "_data" }, null, null, null);
		try {
			if (!cursor.moveToFirst() || cursor.isNull(0)) {
				throw new FileNotFoundException("No file for " + uri);
			}
			return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.parseMode(mode));
		} finally {
			cursor.close();
		}
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!METHOD_SCAN.equals(method)) {
			return null;
		}
		int added = scan(new File(arg));
		if (added > 0) {
			notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			notifyChange(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
			notifyChange(MediaStore.Files.getContentUri(EXTERNAL));
		}
		Bundle result = new Bundle();
		result.putInt(KEY_COUNT, added);
		return result;
	}

	/**
	 * The table's own condition with its values added to args: the volume, the media type of the
	 * images and video tables, and the id of an item Uri.
	 */
	private static String tableWhere(Uri uri, List<String> args) {
		int match = MATCHER.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		List<String> segments = uri.getPathSegments();
		StringBuilder where = new StringBuilder(VOLUME + "=?");
		args.add(segments.get(0));
		if (match == IMAGES || match == IMAGES_ID) {
			where.append(" AND media_type=?");
			args.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE));
		} else if (match == VIDEO || match == VIDEO_ID) {
			where.append(" AND media_type=?");
			args.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO));
		}
		if (match == IMAGES_ID || match == VIDEO_ID || match == FILES_ID) {
			where.append(" AND _id=?");
			args.add(uri.getLastPathSegment());
		}
		return where.toString();
	}

	private static String where(String tableWhere, String selection) {
		return selection == null || selection.isEmpty() ? tableWhere
				: "(" + tableWhere + ") AND (" + selection + ")";
	}

	private static String[] join(List<String> args, String[] selectionArgs) {
		if (selectionArgs != null) {
			for (String a : selectionArgs) {
				args.add(a);
			}
		}
		return args.toArray(new String[args.size()]);
	}

	/**
	 * Fills the columns that follow from _data and that the values lack.
	 */
	private static void fillFromPath(ContentValues row) {
		String data = row.getAsString("_data");
		if (data == null) {
			return;
		}
		File file = new File(data);
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		putIfAbsent(row, "_display_name", name);
		putIfAbsent(row, "title", dot > 0 ? name.substring(0, dot) : name);
		putIfAbsent(row, "mime_type", mimeOf(name));
		File parent = file.getParentFile();
		if (parent != null) {
			putIfAbsent(row, "bucket_id", parent.getAbsolutePath().toLowerCase().hashCode());
			putIfAbsent(row, "bucket_display_name", parent.getName());
		}
	}

	private static void putIfAbsent(ContentValues row, String key, Object value) {
		if (row.get(key) == null && value != null) {
			if (value instanceof Integer) {
				row.put(key, (Integer) value);
			} else {
				row.put(key, (String) value);
			}
		}
	}

	private static String mimeOf(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		switch (ext) {
			case "jpg":
			case "jpeg":
				return "image/jpeg";
			case "png":
			case "gif":
			case "bmp":
			case "webp":
				return "image/" + ext;
			case "mp4":
				return "video/mp4";
			case "3gp":
				return "video/3gpp";
			default:
				return null;
		}
	}

	private static int mediaTypeOf(String mime) {
		if (mime != null && mime.startsWith("image/")) {
			return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
		}
		if (mime != null && mime.startsWith("video/")) {
			return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
		}
		return MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
	}

	private void notifyTables(Uri uri) {
		int match = MATCHER.match(uri);
		String volume = uri.getPathSegments().get(0);
		if (match != VIDEO && match != VIDEO_ID) {
			notifyChange(MediaStore.Images.Media.getContentUri(volume));
		}
		if (match != IMAGES && match != IMAGES_ID) {
			notifyChange(MediaStore.Video.Media.getContentUri(volume));
		}
		notifyChange(MediaStore.Files.getContentUri(volume));
	}

	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	/**
	 * Adds a row on the external volume for each image or video under the folder that has none yet.
	 */
	private int scan(File folder) {
		File[] files = folder.listFiles();
		if (files == null) {
			return 0;
		}
		int added = 0;
		SQLiteDatabase db = mHelper.getWritableDatabase();
		for (File file : files) {
			if (file.isDirectory()) {
				added += scan(file);
				continue;
			}
			String path = file.getAbsolutePath();
			Cursor existing = db.query(TABLE, new String[] {"_id"}, "_data=?", new String[] {path},
					null, null, null);
			boolean known = existing.getCount() > 0;
			existing.close();
			ContentValues row = known ? null : probe(file);
			if (row == null) {
				continue;
			}
			row.put(VOLUME, EXTERNAL);
			row.put("_data", path);
			row.put("_size", file.length());
			row.put("date_added", System.currentTimeMillis() / 1000);
			row.put("date_modified", file.lastModified() / 1000);
			row.put("datetaken", file.lastModified());
			fillFromPath(row);
			if (db.insert(TABLE, null, row) >= 0) {
				added++;
			}
		}
		return added;
	}

	/**
	 * The media columns of a real image or video, or null for any other file.
	 */
	private static ContentValues probe(File file) {
		try {
			ContentValues image = probeImage(file);
			if (image != null) {
				return image;
			}
			String mime = mimeOf(file.getName());
			return mime != null && mime.startsWith("video/") ? probeVideo(file, mime) : null;
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	private static ContentValues probeImage(File file) throws IOException {
		ImageInputStream in = ImageIO.createImageInputStream(file);
		if (in == null) {
			return null;
		}
		try {
			Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
			if (!readers.hasNext()) {
				return null;
			}
			ImageReader reader = readers.next();
			String format = reader.getFormatName().toLowerCase(Locale.ROOT);
			// The phone's scanner also takes WebP and other image formats, but here only these
			// four give rows. A .webp file gets no row from the scan, even though mimeOf names its
			// type.
			if (!format.equals("jpeg") && !format.equals("png") && !format.equals("gif")
					&& !format.equals("bmp")) {
				return null;
			}
			reader.setInput(in);
			ContentValues row = new ContentValues();
			row.put("media_type", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
			row.put("mime_type", "image/" + format);
			row.put("width", reader.getWidth(0));
			row.put("height", reader.getHeight(0));
			reader.dispose();
			if (format.equals("jpeg")) {
				row.put("orientation", degrees(new ExifInterface(file.getAbsolutePath())
						.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)));
			}
			return row;
		} finally {
			in.close();
		}
	}

	private static int degrees(int exifOrientation) {
		switch (exifOrientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
		}
	}

	private static ContentValues probeVideo(File file, String mime) throws IOException {
		IsoFile iso = new IsoFile(file.getAbsolutePath());
		try {
			// Here only ISO-box files (named mp4 or 3gp) get video rows, unlike the phone's
			// scanner, which also reads other containers. A file with no moov box throws at this
			// get(0), and probe then drops it.
			MovieBox moov = iso.getBoxes(MovieBox.class).get(0);
			MovieHeaderBox mvhd = moov.getMovieHeaderBox();
			ContentValues row = new ContentValues();
			row.put("media_type", MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
			row.put("mime_type", mime);
			row.put("duration", mvhd.getDuration() * 1000 / mvhd.getTimescale());
			for (TrackBox track : moov.getBoxes(TrackBox.class)) {
				TrackHeaderBox tkhd = track.getTrackHeaderBox();
				if (tkhd.getWidth() > 0 && tkhd.getHeight() > 0) {
					row.put("width", (int) tkhd.getWidth());
					row.put("height", (int) tkhd.getHeight());
					row.put("resolution", (int) tkhd.getWidth() + "x" + (int) tkhd.getHeight());
				}
			}
			return row;
		} finally {
			iso.close();
		}
	}
}
