/*
 * Supplies three PostClient implementations: a native one that uploads through the Graph API with
 * the SDK's current token, a proxy one that sends a multipart form with a token taken from the
 * bundle, and one that shares a stats story through ShareApi. Results come back through a
 * ShareCallback, with the file size on success or an ErrorType on failure. All three read their
 * inputs from a Bundle keyed by the string constants declared here. The two backup getters throw
 * UnsupportedOperationException.
 */
package com.bratero.crunch.crunchuploadclients.facebook;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.bratero.crunch.app.ImgUtils;
import com.bratero.crunch.crunchshare.facebook.FBShareHelper;
import com.bratero.crunch.crunchuploadclients.AbstractShareClient;
import com.bratero.crunch.crunchuploadclients.CrunchShareClient;
import com.bratero.crunch.stats.StatsUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.log4j.Logger;

/**
 * Share client that posts photos and videos to Facebook.
 */
public class FacebookShareClient extends AbstractShareClient {


	public static class FacebookPostClient implements PostClient {

	@SuppressWarnings("deprecation")
	@Override
	public void postImageToWall(final Bundle fbShareBundle, String filepath, final CrunchShareClient.ShareCallback callback, final boolean isVideo) {
		/* make the API call */
		logger.debug("posting photo via native facebook client");
		// Checks the token and publish permissions before any file is opened, so a missing or
		// under-permitted login fails fast with AUTHORIZATION_PROBLEMS.
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if(accessToken != null) {
			logger.debug("postToWall: posting...");
			if (!FBShareHelper.checkPublishPermissions(accessToken.getPermissions())) {
				logger.error("postToFacebookWall: not enough permissions to post" + accessToken);
				callback.onFailure(CrunchShareClient.ErrorType.AUTHORIZATION_PROBLEMS);
			} else {
				// let's add all parameters from bundle to post
				final Bundle postParams = new Bundle();
				// A null filepath posts the request with no attachment and only the bundle-derived
				// parameters.
				if (filepath != null) {
					try {
						// The file goes in as a read-only ParcelFileDescriptor keyed by its file
						// name, e.g. "/sdcard/a.jpg" is keyed "a.jpg", so GraphRequest sends it as
						// an attachment.
						ParcelFileDescriptor parcelFD = ParcelFileDescriptor.open(new File(filepath),ParcelFileDescriptor.MODE_READ_ONLY);
						postParams.putParcelable(new File(filepath).getName(), parcelFD);
					} catch (FileNotFoundException e) {
						logger.error("postToWall: file not found. " + e.getMessage());
						callback.onFailure(CrunchShareClient.ErrorType.FILE_NOT_FOUND);
						return;
					}
				}
				FBShareHelper.addMessageFromBundle(postParams, fbShareBundle, isVideo);
				// A place is added only for photos; videos get the message and privacy only.
				if (!isVideo) {
						FBShareHelper.addPlaceFromBundle(postParams, fbShareBundle);
				}
				FBShareHelper.addPrivacyFromBundle(postParams, fbShareBundle);

				String uploadPhotoUrl ;
				// Videos always go to "me/videos". Photos go to "me/photos" unless an album id is
				// given, e.g. "42" gives "42/photos".
				if (isVideo) {
					uploadPhotoUrl = "me/videos";
				} else {
					uploadPhotoUrl = "me/photos";
					final String album_id = fbShareBundle.getString(ALBUM_ID);
					if (album_id != null) {
						uploadPhotoUrl = album_id + PHOTOS_EDGE;
					}
				}

				/*Create initial request*/
				List<String> tags = fbShareBundle.getStringArrayList(TAGS);
				// Size is read here, before the upload, and reported later by
				// FacebookAddPhotoCallback on success.
				long imgSize = ImgUtils.getImageFileSize(filepath);
				FacebookAddPhotoCallback facebookCallback = new FacebookAddPhotoCallback(imgSize, isVideo);
				facebookCallback.setCallback(callback);
				// Tags come from the TAGS bundle key and are only used by the callback for photos.
				facebookCallback.setTags(tags);
				GraphRequest uploadPhotoRequest = new GraphRequest(
						accessToken,
						uploadPhotoUrl,
						postParams,
						HttpMethod.POST,facebookCallback);
				uploadPhotoRequest.setBatchEntryName("uploadPhoto");
				logger.debug("postImageToWall: uploadRequestCreated psotParams = "+postParams);
				// Returns at once; the outcome reaches the caller's callback through
				// FacebookAddPhotoCallback.
				uploadPhotoRequest.executeAsync();
			}
		} else {
			logger.debug("postImageToWall: access token is null");
			callback.onFailure(CrunchShareClient.ErrorType.AUTHORIZATION_PROBLEMS);
		}
	}
}

	/**
	 * Appended to an album id to form the album's photo edge.
	 */
	private static final String PHOTOS_EDGE = "/photos";
	private static final String VIDEOS_EDGE = "/videos";

	/**
	 * Posts a stats share as the "reclaim" story that StatsUtils' share dialog shows: the
	 * screenshot with the stats title and savings, and the message.
	 */
	public static class FacebookCustomStrories implements PostClient {

		@Override
		public void postImageToWall(Bundle customStoriesBundle, final String filepath, final CrunchShareClient.ShareCallback callback, boolean isVideo) {
			// filepath must not be null, since new File(null) throws NullPointerException.
			SharePhoto photo = new SharePhoto.Builder().setImageUrl(Uri.fromFile(new File(filepath))).build();
			// The TITLE and SAVINGS bundle strings go into the story built by
			// StatsUtils.reclaimStory; MESSAGE becomes the post text.
			ShareApi story = new ShareApi(StatsUtils.reclaimStory(photo, customStoriesBundle.getString(TITLE), customStoriesBundle.getString(SAVINGS)));
			story.setMessage(customStoriesBundle.getString(MESSAGE));
			story.share(new FacebookCallback<Sharer.Result>() {
				@Override
				public void onSuccess(Sharer.Result result) {
					// The file size is measured when the share succeeds, not before it starts.
					callback.onSuccess(ImgUtils.getImageFileSize(filepath));
				}

				@Override
				public void onCancel() {
					// A cancelled share is reported as INTERAPTED, separate from real errors.
					callback.onFailure(CrunchShareClient.ErrorType.INTERAPTED);
				}

				@Override
				public void onError(FacebookException error) {
					callback.onFailure(CrunchShareClient.ErrorType.SOME_ERROR_RESPONSE);
				}
			});
		}
}
	/**
	 * Posts a photo to Facebook through the upload proxy.
	 */
	public static class FacebookPostProxy extends AbstractProxyClient {
		/**
		 * Request timeout in milliseconds, i.e. two minutes.
		 */
		private final static int DEFAULT_TIMEOUT = 120000;

		static Logger logger = Logger.getLogger("ImageShackProxyClient");
		private static String VERSION = "1.13";
		private static String POST_URL = "https://proxy.example/v1/upload/facebook";
		private static String PLACE_ID = "place_id";
		private static String TAG_IDS = "tag_ids";
		private static int DryRun = 0;

		/**
		 * One static client is shared by every proxy instance. Its single-thread pool runs queued
		 * uploads one at a time.
		 */
		public static AsyncHttpClient client = new AsyncHttpClient();
		static {
			client.setThreadPool((ThreadPoolExecutor) Executors.newFixedThreadPool(1));
			client.setTimeout(DEFAULT_TIMEOUT);
		}

			@Override
			public void postImageToWall(final Bundle bundle, String filepath,
			                            final CrunchShareClient.ShareCallback callback, final boolean isVideo) {
				logger.debug("posting photo via proxy facebook client");
				// A video or a null bundle throws instead of reaching the callback, so callers
				// must screen these out first.
				if (isVideo) {
					throw new IllegalArgumentException("Proxy client can't post video files");
				}
				if (bundle == null) {
					throw new IllegalArgumentException("postImageToWall: Bundle in NULL");
				}

				// Unlike the native client, the token comes from the bundle, not from the SDK's
				// current login.
				final String token = bundle.getString(FacebookShareClient.TOKEN);

				if (token == null) {
					logger.warn("facebookSendPost: token is not defined");
					callback.onFailure(CrunchShareClient.ErrorType.AUTHORIZATION_PROBLEMS);
				} else {
					logger.debug("postImageToWall: Got FB token");

					RequestParams params = new RequestParams();
					params.put("new_keys", String.valueOf(true));
					params.put("version", VERSION);
					// Used only in a log line below.
					String sdCardPath = Environment.getExternalStorageDirectory().getPath();

					if (filepath != null) {
						File file = new File(filepath);
						// Existence is only logged; a missing file is caught when params.put
						// throws FileNotFoundException.
						if (file.exists()) {
							logger.debug("facebookSendPost: File exists in " + sdCardPath);
						}
						try {
							params.put(FacebookShareClient.FILE, file);
						} catch (FileNotFoundException e) {
							logger.error("facebookSendPost: File not found. " + e.getMessage());
							callback.onFailure(CrunchShareClient.ErrorType.FILE_NOT_FOUND);
							return;
						}
					}

					String postText = bundle.getString(FacebookShareClient.MESSAGE);

					// A null message becomes "", so the MESSAGE parameter is always sent.
					if ((postText == null) || postText.equals("")) {
						postText = "";
					}
					// Reads the same "tags" key that FacebookShareClient.TAGS names.
					final List<String> tagNames = bundle.getStringArrayList(FacebookAddPhotoCallback.TAGS);
					if (tagNames != null && tagNames.size() > 0) {
						final String[] tags = new String[tagNames.size()];
						tagNames.toArray(tags);
						// e.g. tags ["1","2"] are sent as "1,2".
						String tagCSV = toCommaSeparated(tags);
						params.put(TAG_IDS, tagCSV);
						logger.debug("postImageToWall: Posting with tags " + tags);
					}

					String album = bundle.getString(FacebookShareClient.ALBUM_ID);
					if (album != null){
						params.put(FacebookShareClient.ALBUM_ID, album);
						logger.debug("postImageToWall: Posting to Album " + album);
					}

					String place = bundle.getString(FacebookShareClient.PLACE);
					if (place != null){
						params.put(PLACE_ID, place);
						logger.debug("postImageToWall: Posting to Place " + place);
					}

					String privacy = bundle.getString(FacebookShareClient.PRIVACY);
					if (privacy != null){
						params.put(FacebookShareClient.PRIVACY,
								String.format("{\"value\":\"%s\"}",privacy));
						logger.debug("postImageToWall: Posting with privacy on");
					}

					String page = bundle.getString(FacebookShareClient.PAGE_ID);
					if (page != null){
						params.put(FacebookShareClient.PAGE_ID, page);
						logger.debug("postImageToWall: Posting to Page " + page);
					}

					logger.debug("postImageToWall: DryRun is set to " + DryRun);
					// Sent as the decimal string of DryRun.
					params.put("dry_run", Integer.toString(DryRun));
					params.put(FacebookShareClient.MESSAGE, postText);
					params.put(FacebookShareClient.TOKEN, token);

					logger.debug("postImageToWall: Posting to FB account with file " + filepath);
					// The start time and size are passed to processServerResponse together with
					// the response body.
					final long tsLong = System.currentTimeMillis();
					long imgSize = ImgUtils.getImageFileSize(filepath);
					final long finalImgSize = imgSize;
					client.post(POST_URL, params, new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String response) {
							logger.debug("postImageToWall: uploadFile response: " + response);
							processServerResponse(callback,response,tsLong, finalImgSize);
						}

						@Override
						public void onFailure(Throwable e, String response) {
							logger.debug("postImageToWall: onFailure");
							if (response != null) {
								logger.error("postImageToWall: onFailure: " + response);
							}
							if (e != null) {
								logger.error("postImageToWall: onFailure: " + e);
							}
							// Only a FileNotFoundException maps to FILE_NOT_FOUND; every other
							// failure, including a null throwable, is INTERNET_PROBLEMS.
							if (e instanceof FileNotFoundException) {
								callback.onFailure(CrunchShareClient.ErrorType.FILE_NOT_FOUND);
							} else {
								callback.onFailure(CrunchShareClient.ErrorType.INTERNET_PROBLEMS);
							}
						}
					});
				}
			}
		}

	/**
	 * The array must be non-empty: otherwise deleteCharAt(-1) throws. The only caller checks size
	 * > 0 first.
	 */
	private static String toCommaSeparated(String[] array) {
		StringBuilder commaSeperated = new StringBuilder();
		for (String coord : array) {
			commaSeperated.append(coord).append(",");
		}
		// Removes the comma added after the last element.
		commaSeperated.deleteCharAt(commaSeperated.length() - 1);
		return commaSeperated.toString();
	}
	/**
	 * The native client has no logger of its own and logs through this one; the proxy client
	 * declares its own.
	 */
	static Logger logger = Logger.getLogger("FacebookShareClient");


		/**
		 * Bundle keys and request parameter names shared by the three clients and their callers.
		 */
		public static final String PAGE_ID = "page_id";
		public static final String SOURCE = "source";
		public static final String MESSAGE = "message";
		public static final String TOKEN = "token";
		public static final String PLACE = "place";
		public static final String SAVINGS = "savings";
		public static final String PRIVACY = "privacy";
		public static final String FILE = "file";
		public static final String TAGS = "tags";
		public static final String ALBUM_ID = "album_id";
		public static final String TITLE = "title";
		public static final String DESCRIPTION = "description";

		@Override
		public PostClient getNativeClient() {
			// Each call returns a new instance; proxy instances still share the static HTTP
			// client.
			return new FacebookPostClient();
		}

	@Override
	public PostClient getProxyClient() {
		return new FacebookPostProxy();
	}

	@Override
	public PostClient getCustomStatsClient() {
		return new FacebookCustomStrories();
	}



	@Override
	public BackupCliect getNativeBackupClient() {
		// Facebook clients offer posting only, so both backup getters throw instead of returning a
		// client.
		throw new UnsupportedOperationException("Facebook does not support backup");
	}

	@Override
	public BackupCliect getProxyBackupClient() {
		throw new UnsupportedOperationException("Facebook does not support backup");
	}
	/**
	 * The context is only passed on to AbstractShareClient.
	 */
	public FacebookShareClient(Context context){
		super(context);
	}

}
