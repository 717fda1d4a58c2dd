/*
 * Shares a photo to Flickr and backs up originals there by one of two routes: directly through the
 * flickrj library, or by posting a multipart form with the user's OAuth token and secret to an
 * upload proxy. The share client hands out a poster and a backup object for each route, and all of
 * them read the one active FlickrSession, which the constructor and each backup call initialise
 * with a Context. Posting reports through a ShareCallback. Backup returns an ErrorType on the
 * calling thread, with null meaning success. The native poster uploads on an AsyncTask, and the
 * proxy backup blocks until the HTTP reply arrives.
 */
package com.bratero.crunch.crunchuploadclients.flickr;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.googlecode.flickrjandroid.Flickr;
import com.googlecode.flickrjandroid.FlickrException;
import com.googlecode.flickrjandroid.oauth.OAuth;
import com.googlecode.flickrjandroid.oauth.OAuthToken;
import com.googlecode.flickrjandroid.photosets.PhotosetsInterface;
import com.googlecode.flickrjandroid.uploader.UploadMetaData;
import com.bratero.crunch.app.ImgUtils;
import com.bratero.crunch.crashlitics.Logger;
import com.bratero.crunch.crunchuploadclients.AbstractShareClient;
import com.bratero.crunch.crunchuploadclients.CrunchShareClient.ErrorType;
import com.bratero.crunch.crunchuploadclients.CrunchShareClient.ShareCallback;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

public class FlickrShareClient extends AbstractShareClient {

	static Logger logger = Logger.getLogger(FlickrShareClient.class.getSimpleName());
	
	/**
	 * Endpoint that both the proxy poster and the proxy backup post their forms to.
	 */
	public static final String POST_URL = "https://upload.example/api/v1/upload/flickr";

	/**
	 * TITLE and DESCRIPTION serve both as bundle keys and as proxy form fields; PHOTO_SET, TOKEN
	 * and TOKEN_SECRET are form fields only.
	 */
	public static final String TITLE = "title";
	public static final String DESCRIPTION = "description";
	public static final String PHOTO_SET = "photo_set";
	public static final String TOKEN = "token";
	public static final String TOKEN_SECRET = "token_secret";
	
	/**
	 * Bundle keys only, never sent to the proxy: an id picks an existing album, while a name alone
	 * asks for a new one.
	 */
	public static final String SET_NAME = "set_name";
	public static final String SET_ID = "set_id";
	
	/**
	 * One shared HTTP client serves every proxy request from every instance.
	 */
	public static AsyncHttpClient client = new AsyncHttpClient();

	private static final String FILE = "file";

	/**
	 * Keys read from the proxy's JSON reply by the proxy backup.
	 */
	private static String SUCCESS = "success";
	private static String ERROR_MESSAGE = "error_message";
	private static String ERROR = "error";

	
	public FlickrShareClient(Context context) {
		super(context);
		// Initialises the shared session here, so later getActiveSession calls in the posters find
		// it set up.
		FlickrSession.getActiveSession().init(context);
	}

	@Override
	public boolean isAuthorized() {
		return false;
	}

	@Override
	public PostClient getNativeClient() {
		return new FlickrNativeClient();
	}

	@Override
	public PostClient getProxyClient() {
		return new FlickrProxyClient();
	}

	@Override
	public PostClient getCustomStatsClient() {
		return null;
	}
	
	@Override
	public BackupCliect getNativeBackupClient() {
		return new FlickeNativeBackupClient(mContext);
	}
	
	@Override
	public BackupCliect getProxyBackupClient() {
		return new FlickProxyBackupClient(mContext);
	}
	
	// Flickr uploaders
	
	private static class FlickrNativeClient implements PostClient {
		
		static Logger logger = Logger.getLogger(FlickrNativeClient.class.getSimpleName());
		
		/**
		 * Checks run in order (authorization, Flickr instance, then file), and each failure calls
		 * back and returns before any upload. A null bundle still uploads, with empty metadata.
		 * The video flag is not read here.
		 */
		public void postImageToWall(Bundle bundle, String filepath, ShareCallback callback, boolean video) {

			logger.debug("postImageToWall: via FlickrNativeClient");

			FlickrSession session = FlickrSession.getActiveSession();
			if (!session.isAuthorized()) {
				logger.warn("can't authorise into flickr");
				callback.onFailure(ErrorType.AUTHORIZATION_PROBLEMS);
				return;
			}
			Flickr flickr = session.getFlickr();			
			if (flickr == null) {
				logger.warn("can't get Flickr Instance");
				callback.onFailure(ErrorType.AUTHORIZATION_PROBLEMS);
				return;
			}
			UploadMetaData uploadMetaData = new UploadMetaData();
			// A synchronous upload makes the upload call return the photo id, which the album
			// steps after it need.
			uploadMetaData.setAsync(false);
			String setId = null;
			String setName = null;
			if (bundle != null) {
				String title = bundle.getString(TITLE);
				if (title != null) {
					uploadMetaData.setTitle(title);
				}
				String description = bundle.getString(DESCRIPTION);
				if (description != null) {
					uploadMetaData.setDescription(description);
				}
				setId = bundle.getString(SET_ID);
				setName = bundle.getString(SET_NAME);
			} else {
				logger.warn("postImageToWall: bundle = null");
			}

			if (filepath == null) {
				logger.warn("no image specified");
				callback.onFailure(ErrorType.FILE_NOT_FOUND);
				return;
			}
			final File file = new File(filepath);
			if (!file.exists()) {
				logger.warn("file not found");
				callback.onFailure(ErrorType.FILE_NOT_FOUND);
				return;
			}
			
			PhotosetsInterface iSets = flickr.getPhotosetsInterface();
			logger.debug("postImageToWall: data prepared for post");
			
			// Returns at once; the callback fires later from onPostExecute on the main thread.
			new FlickrUploadTask(file, uploadMetaData, iSets, setId, setName, callback).execute();
		}

	}
	
	/**
	 * Runs the upload and the album step off the main thread, and yields null on success or an
	 * ErrorType for the callback.
	 */
	private static class FlickrUploadTask extends AsyncTask<Void, Void, ErrorType> {
		
		static Logger logger = Logger.getLogger(FlickrUploadTask.class.getSimpleName());
		
		File mFile;
		UploadMetaData mMetadata;
		ShareCallback mCallback;
		PhotosetsInterface mISets;
		String mPhotoSetId;
		String mPhotoSetName;
				
		public FlickrUploadTask(File file, UploadMetaData metadata, PhotosetsInterface iSets, String photoSetId, String photoSetName, ShareCallback callback) {
			mFile = file;
			mMetadata = metadata;
			mISets = iSets;
			mPhotoSetId = photoSetId;
			mPhotoSetName = photoSetName;
			mCallback = callback;
		}
		
		/**
		 * When both an album id and a name are given, the id wins and the name is ignored. With a
		 * name only, the album is created; with neither, the photo is just uploaded.
		 */
		protected ErrorType doInBackground(Void... args) {

			String photoId;
			try {
				Flickr flickr = FlickrSession.getActiveSession().getAuthorizedFlickr();
				photoId = FlickrUploadHelper.upload(mFile, mMetadata, flickr);				
				logger.debug("upload: posted id " + photoId);
				// A new album has only its name: it is made with this photo as its primary photo,
				// which puts the photo in it.
				if (mPhotoSetId == null && mPhotoSetName != null) {
					mISets.create(mPhotoSetName, "", photoId);
				}
			}
			catch (OutOfMemoryError eemory) {
				logger.error("upload: posted low memory "+eemory);
				return ErrorType.INTERNET_PROBLEMS;
			} catch (Exception e) {
				logger.error("postImageToWall: error during upload "+e);
				return ErrorType.INTERNET_PROBLEMS;
			}

			if (mPhotoSetId != null) {
				// Adding the photo to the album is retried by moveToSet, and its result becomes
				// the task result.
				return FlickrUploadHelper.moveToSet(photoId, mPhotoSetId, mISets);
			}

			// Null means success, including when no album was requested.
			return null;
		}
		
		protected void onPostExecute(ErrorType result) {
			// The file size is read after the upload and is passed only on success.
			long fileSize = mFile.length();
			if (mCallback != null) {
				if (result == null) {
					mCallback.onSuccess(fileSize);
				} else {
					mCallback.onFailure(result);
				}
			}
		}
		
	}
	
	/**
	 * Uploads the file as private (no public, friend or family flags) and files it in the "Crunch
	 * Originals" album, all on the calling thread.
	 */
	private static class FlickeNativeBackupClient implements BackupCliect {

		private final Context mContext;

		public FlickeNativeBackupClient(Context context) {
			mContext = context;
		}

		@Override
		public ErrorType backup(String filepath) {
			FlickrSession session = FlickrSession.getActiveSession();
			// Re-initialises the shared session with the stored Context before checking
			// authorization.
			session.init(mContext);
			if (!session.isAuthorized()) {
				return ErrorType.AUTHORIZATION_PROBLEMS;
			}
			Flickr flickr = session.getAuthorizedFlickr();
			if (flickr == null) {
				logger.warn("can't get Flickr Instance");
				return ErrorType.AUTHORIZATION_PROBLEMS;
			}
			// Checked after authorization, so an authorization failure takes precedence over a
			// missing file.
			if (filepath == null || !new File(filepath).exists()) {
				return ErrorType.FILE_NOT_FOUND;
			}
			File file = new File(filepath);
			String photoId; 
			try {
				UploadMetaData uploadMetaData = new UploadMetaData();
				uploadMetaData.setFamilyFlag(false);
				uploadMetaData.setFriendFlag(false);
				uploadMetaData.setPublicFlag(false);
				photoId = FlickrUploadHelper.upload(file, uploadMetaData, flickr);
				logger.debug("backup: Photo is backuped. PhotoId = "+photoId);
			} catch (OutOfMemoryError eemory) {
				logger.error("backup: posted id low memory: " + eemory);
				return ErrorType.TO_BIG_FILE;
			} catch (FlickrException fex) {
				String message = fex.getMessage();
				logger.error("backup: Flickr general upload exception: " + fex.getMessage());
				if (message !=null && message.contains("General upload failure")) {
					return ErrorType.FLICKR_GENERAL_UPLOAD_EXCEPTION;
				}
				return ErrorType.INTERNET_PROBLEMS;
			} catch (Exception e) {
				logger.error("backup: error during upload " + e.getMessage());
				return ErrorType.INTERNET_PROBLEMS;
			}
			// The photo is already on Flickr here, yet a failure to read the user or to file the
			// photo still returns INTERNET_PROBLEMS.
			try {
				PhotosetsInterface iSets = flickr.getPhotosetsInterface();
				String userId = session.getUser().getId();
				return FlickrUploadHelper.movoToBacupAlbum(flickr, iSets, userId, photoId);
			} catch (Exception e) {
				logger.error("postImageToWall: error during get User ID "+e.getMessage());
				return ErrorType.INTERNET_PROBLEMS;
			}
		}

	} 
	
	/**
	 * Posts the file and the session's OAuth token to the proxy under the fixed album name, then
	 * blocks the calling thread until the HTTP callbacks report.
	 */
	private static class FlickProxyBackupClient implements BackupCliect {

		private final Context mContext;

		public FlickProxyBackupClient(Context context) {
			mContext = context;
		}

		@Override
		public ErrorType backup(String filepath) {
			
			final FlickrSession session = FlickrSession.getActiveSession();
			
			session.init(mContext);
			if (!session.isAuthorized()) {
				logger.warn("can't authorise into flickr");
				return ErrorType.AUTHORIZATION_PROBLEMS;
			}
			Flickr flickr = session.getFlickr();
			if (flickr == null) {
				logger.warn("can't get Flicr instance");
				return ErrorType.AUTHORIZATION_PROBLEMS;
			}
			if (filepath == null || !new File(filepath).exists()) {
				return ErrorType.FILE_NOT_FOUND;
			}
			
			RequestParams params = new RequestParams();

			try {
				File file = new File(filepath);
				params.put(FILE, file);
			} catch (FileNotFoundException e) {
				logger.error("postToWall: file not found. "+e.getMessage());
				return ErrorType.FILE_NOT_FOUND;
			}
	        
			params.put("new_keys", String.valueOf(true));

			OAuth accessToken = session.getAccessToken();
			OAuthToken oauthToken = accessToken.getToken();
			
			params.put(TOKEN, oauthToken.getOauthToken());
			params.put(TOKEN_SECRET, oauthToken.getOauthTokenSecret());

			// Same album title that the native backup looks up or creates.
			params.put(PHOTO_SET, "Crunch Originals");

			
			// Serves as both the lock and the mailbox between the HTTP callback thread and this
			// thread.
			final UploadResult result = new UploadResult();
			client.post(POST_URL, params, new AsyncHttpResponseHandler() {
				public void onSuccess(String resultStr) {
					synchronized (result) {
						result.result = resultStr;
						result.notify();
					}
				}		
				
				public void onFailure(Throwable error, String errorMsg) {
					synchronized (result) {
						result.throwable = error;
						result.errorMsg = errorMsg;
						result.notify();
					}			
				}					
			});
			
			// Block until the asynchronous upload reports back
			synchronized (result) {
				try {
					// If a callback already ran before this thread took the lock, its notify came
					// first, and waiting would never end, so the thread waits only while every
					// field is still empty.
					if (result.result == null && result.throwable == null && result.errorMsg == null) {
						result.wait();
					}
				} catch (InterruptedException e) {
					logger.debug("interapted");
					return ErrorType.INTERAPTED;
				}
			}
			
			// A throwable marks transport failure, whatever the reply text.
			if (result.throwable != null) {
				logger.debug("error = "+result.throwable+" msg = "+result.errorMsg);
				return ErrorType.INTERNET_PROBLEMS;
			}
			
			try {
				
				// A reply of {"success":true} gives null. With success false, the
				// error.error_message is logged and INTERNET_PROBLEMS is returned. A reply that
				// can't be parsed, or that lacks either key, gives SOME_ERROR_RESPONSE.
				JSONObject json = new JSONObject(result.result);
				
				boolean success = json.getBoolean(SUCCESS);
				if (!success) {
					
					JSONObject error = json.getJSONObject(ERROR);
					String errorMessage = error.getString(ERROR_MESSAGE);
	
					logger.error("posting error via proxy!"+errorMessage);
					return ErrorType.INTERNET_PROBLEMS;
				}
				
				return null;
			}
			catch (JSONException e) {
				logger.warn("can't parse json result !!"+e.getMessage());
				
				return ErrorType.SOME_ERROR_RESPONSE;
			}
		}

		/**
		 * Written only inside the callbacks' synchronized blocks and read after the wait.
		 */
		private static class UploadResult {
			String result;
			Throwable throwable;
			String errorMsg;
		}


	}
	
	/**
	 * Uploads through the proxy without blocking; success and failure reach the callback through
	 * the HTTP handler, or straight away if the request can't be built.
	 */
	private static class FlickrProxyClient extends AbstractProxyClient {

		static Logger logger = Logger.getLogger(FlickrProxyClient.class.getSimpleName());
		
		@Override
		public void postImageToWall(Bundle bundle, String filepath, ShareCallback callback, boolean video) {
			
			logger.debug("postImageToWall: via FlickrProxyClient");
			
			if (video) {
				// Video is refused by throwing, not through the callback.
				throw new IllegalArgumentException("Proxy client can't post video files");
			}
			
			FlickrSession session = FlickrSession.getActiveSession();
			if (!session.isAuthorized()) {			
				callback.onFailure(ErrorType.AUTHORIZATION_PROBLEMS);
				return;
			}
			
			String title = bundle.getString(TITLE);
			String description = bundle.getString(DESCRIPTION);
			// The proxy files the photo in the album of this name, making it if needed.
			String setName = bundle.getString(SET_NAME);
			
			// The start time and the file size are taken before the request and passed along with
			// the reply to processServerResponse.
			final Long tsLong = System.currentTimeMillis();
			long fileSize = ImgUtils.getImageFileSize(filepath);
			
		    AsyncHttpResponseHandler httpResponseHandler = new AsyncHttpResponseHandler() {
		    	
		        @Override
		        public void onSuccess(String response) {
		            logger.debug("postToWall: uploadFile response: "+response);
		        	processServerResponse(callback, response, tsLong, fileSize);
		        }

		        @Override
		        public void onFailure(Throwable t, String text){
		            logger.debug("onFailure:");
		            if(t != null) {
		            logger.debug("onFailure: "+t);
		            }
		            if(text != null) {
		            logger.debug("onFailure: "+text);
		            }
		            // Only a FileNotFoundException maps to FILE_NOT_FOUND; every other HTTP
		            // failure maps to INTERNET_PROBLEMS.
		            if (t instanceof FileNotFoundException) {
		            	callback.onFailure(ErrorType.FILE_NOT_FOUND);
		            } else {
		            	callback.onFailure(ErrorType.INTERNET_PROBLEMS);
		            }
		        }
		         
		    };
		    
		    ErrorType et = uploadToFlickrProxy(session, filepath, title, description, setName, httpResponseHandler);
		    // Non-null only when the request could not be built; otherwise the handler reports
		    // later.
		    if (et != null) {
		    	callback.onFailure(et);		    	
		    }
		}
	}
	
	/**
	 * Builds the proxy form and queues the POST. It returns null once the request is queued, or
	 * FILE_NOT_FOUND for a null path or when the file can't be attached. Title, description and
	 * album name are added only when non-null. For example, a path with a null title sends the
	 * file, new_keys, description, photo_set, token and token_secret.
	 */
	private static ErrorType uploadToFlickrProxy(FlickrSession session,  String filepath, String title, String description, String setName, AsyncHttpResponseHandler handler) {
		
		RequestParams params = new RequestParams();
		params.put("new_keys", "true");
		
		if (filepath != null) {
			try {
				File file = new File(filepath);
				params.put(FILE, file);
			} catch (FileNotFoundException e) {
				logger.error("postToWall: file not found. "+e.getMessage());
				return ErrorType.FILE_NOT_FOUND;
			}
		
			if (title != null) {
				params.put(TITLE,title);
			}
			if (description != null) {
				params.put(DESCRIPTION, description);
			}
			if (setName != null) {
				params.put(PHOTO_SET, setName);
			}
 
			// Token and secret come from the session's stored OAuth access token.
			OAuth accessToken = session.getAccessToken();
			OAuthToken oauthToken = accessToken.getToken();
			
			params.put(TOKEN, oauthToken.getOauthToken());
			params.put(TOKEN_SECRET, oauthToken.getOauthTokenSecret());

			client.post(POST_URL, params, handler);
			return null;
		} else {
			logger.error("postToWall: file not found");
			return ErrorType.FILE_NOT_FOUND;
		}
	}

}
