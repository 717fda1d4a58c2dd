/*
 * Holds the flickrj calls shared by the native upload paths: streaming a file up to get its photo
 * id, filing a photo into the "Crunch Originals" album, and adding a photo to an album with
 * repeated attempts. upload throws on failure, while the album methods return an ErrorType, with
 * null meaning success.
 */
package com.bratero.crunch.crunchuploadclients.flickr;

import com.googlecode.flickrjandroid.Flickr;
import com.googlecode.flickrjandroid.FlickrException;
import com.googlecode.flickrjandroid.photosets.Photoset;
import com.googlecode.flickrjandroid.photosets.Photosets;
import com.googlecode.flickrjandroid.photosets.PhotosetsInterface;
import com.googlecode.flickrjandroid.uploader.UploadMetaData;
import com.googlecode.flickrjandroid.uploader.Uploader;
import com.bratero.crunch.crashlitics.Logger;
import com.bratero.crunch.crunchuploadclients.CrunchShareClient.ErrorType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import org.xml.sax.SAXException;

public class FlickrUploadHelper {
	
	static Logger logger = Logger.getLogger(FlickrUploadHelper.class.getSimpleName());

	/**
	 * Most attempts moveToSet makes before giving up.
	 */
	private static final int TRY_SET_TIMES = 15;

	// Static methods
	

	static String upload(File file, UploadMetaData uploadMetaData, Flickr flickr) throws IOException, FlickrException, SAXException  {
		Uploader uploader = flickr.getUploader();			
		InputStream in = null;
		String photoId;
		try {
			in = new BufferedInputStream(new FileInputStream(file));
			photoId = uploader.upload(file.getName(), in, uploadMetaData);
			logger.debug("upload: File " + file.getAbsolutePath() + "; Posted id " + photoId);
		}
		finally {
			if (in != null) {
				in.close();	
			}
		}
		return photoId;
	}
	
	/**
	 * Finds the first album titled exactly "Crunch Originals". If none is found, including when
	 * the list is null, it creates the album with this photo as primary, which also puts the photo
	 * in it. Otherwise it adds the photo through moveToSet.
	 */
	static ErrorType movoToBacupAlbum(Flickr flickr, PhotosetsInterface iSets, String userId, String photoId) {
		String crunchBacupSet;
		try {
			Photosets photosets = flickr.getPhotosetsInterface().getList(userId);
			logger.debug("createBacupAlbum: getListOfAllAlbums");
			 crunchBacupSet = null;
			 if (photosets != null) {
				 Collection<Photoset> setsColl = photosets.getPhotosets();		
				 for (Photoset photoset:setsColl) {
					 if ("Crunch Originals".equals(photoset.getTitle())) {
						 crunchBacupSet = photoset.getId();
						 logger.debug("createBacupAlbum: found Crunch Original Photo Set");
						 break;
					 }
				 }
			 } 
		} catch (Exception e) {
			logger.error("createBacupAlbum: Error "+e.getMessage());
			return ErrorType.INTERNET_PROBLEMS;
		}
		
		if (crunchBacupSet == null) {
			try {
				logger.debug("createBacupAlbum: Crunch Originals Not found. Creating");
				Photoset set = iSets.create("Crunch Originals","original photos",photoId);
				logger.debug("createBacupAlbum: Created and photot is moved");
				// A null album from create counts as failure.
				if (set == null) {
					return ErrorType.INTERNET_PROBLEMS;
				}
			}
			catch (Exception e) {
				logger.error("createBacupAlbum: Error "+e.getMessage());
				return ErrorType.INTERNET_PROBLEMS;
			}
		} else {
			return FlickrUploadHelper.moveToSet(photoId, crunchBacupSet, iSets);
		}
		return null;
	}
	
	/**
	 * Calls addPhoto again at once after each failure. For example, two failures and then a
	 * success make three calls and return null, while fifteen failures return INTERNET_PROBLEMS.
	 */
	static ErrorType moveToSet(String photoId, String setId, PhotosetsInterface iSets){
		for (int i=0;i<TRY_SET_TIMES;i++) {
			try {		
				logger.debug("moveToSet: beggin adding "+setId);
				iSets.addPhoto(setId, photoId);		
				logger.debug("moveToSet: added to album id "+setId);
				return null;
			} catch (Exception e) {
				logger.error("moveToSet attempt: "+i+"  error during setting picture set "+e.getMessage());
			}
		}						
		return ErrorType.INTERNET_PROBLEMS;
	}

}
