/*
 * Resolves media content URIs through the ContentResolver: it finds the file path behind a URI,
 * checks whether a URI maps to a non-empty path, and builds a content URI from a file path. Each
 * method queries the MediaStore DATA column and closes its cursor before returning.
 */
package com.bratero.crunch.iceutil;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.apache.log4j.Logger;

public class UriHelper {
	
	static Logger logger = Logger.getLogger("UriHelper");

	/**
	 * Returns null when context or URI is null. Otherwise it falls back to the URI's own path when
	 * there is no cursor, no DATA column, or any exception while reading.
	 */
	public static String getRealPathFromUri(Context context, Uri contentUri) {
		
		String path = null;
		
		if (context != null && contentUri != null) {
			  Cursor cursor = null;
			  try { 
				cursor = context.getContentResolver().query(contentUri, null, null, null, null);
				if (cursor == null) {
					path =  contentUri.getPath();
				} else {
					
					cursor.moveToFirst();
					int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
					if (columnIndex < 0) {
						path = contentUri.getPath();
					} else {
						path = cursor.getString(columnIndex);
					}
				}
			  } catch (Exception e) {
				  logger.warn("getRealPathFromURI: error. + " + e.getMessage());
				  path= contentUri.getPath();
			  } finally {
				  if (cursor != null) {
					  cursor.close();
				  }
			  }
		}

		return path;
	}
	
	public static boolean uriExists(Context context, Uri contentUri) {
		
		boolean result = false;
		
		if (context != null && contentUri != null) {
			Cursor cursor = null;

			ContentResolver cr = context.getContentResolver();

			// This query sits outside the try, so an exception it throws reaches the caller
			// instead of giving false.
			cursor = context.getContentResolver().query(contentUri, null,
					null, null, null);

			try {
				if (cursor == null) {
					
					// Without a cursor the path can't be checked, so the uri is
					// reported as not existing
					result = false;
					
				} else {

					// True only when a first row exists and its DATA value is non-empty; an empty
					// cursor leaves result false.
					if (cursor.moveToFirst()) {
						int columnIndex = cursor
								.getColumnIndex(MediaStore.Images.Media.DATA);
						if (columnIndex < 0) {
							result = false;
						} else {
							String path = cursor.getString(columnIndex);

							if (path != null && path.length() > 0) {
								result = true;
							} else {
								result = false;
							}
						}
					}
				}
			} catch (Exception e) {
				logger.warn("uriExists: error. + " + e.getMessage());
				result = false;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		return result;
	}
	
	/**
	 * Looks up the _ID whose DATA equals path and appends it to baseUri, so id 42 gives
	 * baseUri/42; with no match it returns null. context must not be null.
	 */
	public static Uri getContentUriByPath(Context context, String path, Uri baseUri) {
		Uri uri = null;
		Cursor cursor = context.getContentResolver().query(
		baseUri, new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=?",
		    new String[] { path }, null);
		
		if (cursor != null && cursor.moveToFirst()) {
		    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
		    uri = baseUri.buildUpon().appendPath(String.valueOf(id)).build();
		}
		if (cursor != null) {
			cursor.close();
		}
		return uri;
	}
}
