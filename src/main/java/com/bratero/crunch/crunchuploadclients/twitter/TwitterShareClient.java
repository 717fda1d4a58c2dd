/*
 * Posts a photo to Twitter by one of two routes, returned by getNativeClient and getProxyClient.
 * Both first run checkSessionAndFile, which sends authorization or missing-file failures straight
 * to the callback, and both take the message and the location from the bundle. The native route
 * sends the status update through TwitterSession's twitter4j client on an AsyncTask and turns a
 * TwitterException into an ErrorType. The proxy route posts the file and the user's token as form
 * fields with the shared AsyncHttpClient and hands the reply to processServerResponse.
 */
package com.bratero.crunch.crunchuploadclients.twitter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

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

import twitter4j.GeoLocation;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;

/**
 * Tweets a photo with the message and, when chosen, the location of the share bundle
 * (keys "message", "location_specified", "lat", "long", as CSTwitterFragment fills it). JPEG 2000
 * files go through the upload proxy; Twitter takes no backups.
 */
public class TwitterShareClient extends AbstractShareClient {

	static Logger logger = Logger.getLogger(TwitterShareClient.class.getSimpleName());

	/**
	 * The proxy route posts its form here, and the reply goes to processServerResponse.
	 */
	public static final String POST_URL = "https://upload.example/api/v1/upload/twitter";

	/**
	 * Keys of the share bundle. LATITUDE, LONGITUDE and MESSAGE are reused as field names in the
	 * proxy form.
	 */
	public static final String MESSAGE = "message";
	public static final String LOCATION_SPECIFIED = "location_specified";
	public static final String LATITUDE = "lat";
	public static final String LONGITUDE = "long";

	/**
	 * Proxy form fields. They are sent together with MESSAGE, LATITUDE, LONGITUDE and NEW_KEYS.
	 */
	private static final String FILE = "file";
	private static final String TOKEN = "token";
	private static final String TOKEN_SECRET = "tokenSecret";

	/**
	 * One client shared by every proxy upload.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();

	public TwitterShareClient(Context context) {
		super(context);
	}

	@Override
	public PostClient getNativeClient() {
		return new TwitterNativeClient(mContext);
	}

	@Override
	public PostClient getProxyClient() {
		return new TwitterProxyClient(mContext);
	}

	@Override
	public PostClient getCustomStatsClient() {
		// Twitter has no custom stats client, so callers get null.
		return null;
	}

	@Override
	public BackupCliect getNativeBackupClient() {
		throw new UnsupportedOperationException("Twitter does not support backup");
	}

	@Override
	public BackupCliect getProxyBackupClient() {
		throw new UnsupportedOperationException("Twitter does not support backup");
	}

	/**
	 * The location of the bundle, or null when it is not chosen or has no fix yet (NaN).
	 */
	private static GeoLocation getLocation(Bundle bundle) {
		// A missing key reads as NaN, so both coordinates must be present. For example, lat 52.1
		// with no "long" key gives NaN for the longitude and so null.
		if (bundle != null && bundle.getBoolean(LOCATION_SPECIFIED, false)) {
			double latitude = bundle.getDouble(LATITUDE, Double.NaN);
			double longitude = bundle.getDouble(LONGITUDE, Double.NaN);
			if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
				return new GeoLocation(latitude, longitude);
			}
		}
		return null;
	}

	/**
	 * Failures found before the upload starts go to the callback right away.
	 */
	private static ErrorType checkSessionAndFile(Context context, String filepath) {
		TwitterSession session = TwitterSession.getActiveSession();
		// init loads a token stored by an earlier login before isAuthorized is asked. Calls after
		// the first change nothing.
		session.init(context);
		if (!session.isAuthorized()) {
			logger.warn("not authorized into twitter");
			return ErrorType.AUTHORIZATION_PROBLEMS;
		}
		// Authorization is checked first, so an unauthorized session with a missing file reports
		// AUTHORIZATION_PROBLEMS.
		if (filepath == null || !new File(filepath).exists()) {
			logger.warn("file not found: " + filepath);
			return ErrorType.FILE_NOT_FOUND;
		}
		return null;
	}

	private static class TwitterNativeClient implements PostClient {

		private final Context mContext;

		TwitterNativeClient(Context context) {
			mContext = context;
		}

		@Override
		public void postImageToWall(Bundle bundle, String filepath, ShareCallback callback, boolean isVideo) {
			logger.debug("postImageToWall: via TwitterNativeClient");
			ErrorType error = checkSessionAndFile(mContext, filepath);
			if (error != null) {
				callback.onFailure(error);
				return;
			}
			// When the bundle or its message is missing, the status text is empty and the photo is
			// tweeted without words.
			StatusUpdate update = new StatusUpdate(bundle != null ? bundle.getString(MESSAGE, "") : "");
			GeoLocation location = getLocation(bundle);
			if (location != null) {
				update.location(location);
			}
			// The upload runs on an AsyncTask worker thread; the callback is invoked on the UI
			// thread from onPostExecute.
			new TwitterUploadTask(TwitterSession.getActiveSession().getTwitter(), update, new File(filepath), callback).execute();
		}
	}

	private static class TwitterUploadTask extends AsyncTask<Void, Void, ErrorType> {

		private final Twitter mTwitter;
		private final StatusUpdate mUpdate;
		private final File mFile;
		private final ShareCallback mCallback;

		TwitterUploadTask(Twitter twitter, StatusUpdate update, File file, ShareCallback callback) {
			mTwitter = twitter;
			mUpdate = update;
			mFile = file;
			mCallback = callback;
		}

		/**
		 * Null means success.
		 */
		@Override
		protected ErrorType doInBackground(Void... args) {
			try {
				// media attaches the file to the update. updateStatus does the network call, which
				// is why it runs here off the UI thread.
				long id = mTwitter.updateStatus(mUpdate.media(mFile)).getId();
				logger.debug("upload: posted status " + id);
				return null;
			} catch (TwitterException e) {
				logger.error("upload: twitter error " + e.getStatusCode() + " " + e.getMessage());
				// The first matching case wins: rate limit, then HTTP 401 (token rejected), then a
				// network cause. Anything else becomes SOME_ERROR_RESPONSE.
				if (e.exceededRateLimitation()) {
					return ErrorType.LIMIT_OVER_EXTENDED;
				}
				if (e.getStatusCode() == 401) {
					return ErrorType.AUTHORIZATION_PROBLEMS;
				}
				if (e.isCausedByNetworkIssue()) {
					return ErrorType.INTERNET_PROBLEMS;
				}
				return ErrorType.SOME_ERROR_RESPONSE;
			}
		}

		@Override
		protected void onPostExecute(ErrorType result) {
			if (mCallback != null) {
				if (result == null) {
					// Success reports the file's length in bytes, read when the task finishes.
					mCallback.onSuccess(mFile.length());
				} else {
					mCallback.onFailure(result);
				}
			}
		}
	}

	/**
	 * Posts a JPEG 2000 photo with the user's token through the upload proxy, which converts it.
	 */
	private static class TwitterProxyClient extends AbstractProxyClient {

		private final Context mContext;

		TwitterProxyClient(Context context) {
			mContext = context;
		}

		@Override
		public void postImageToWall(Bundle bundle, String filepath, final ShareCallback callback, boolean isVideo) {
			logger.debug("postImageToWall: via TwitterProxyClient");
			// Videos are rejected with an exception, not through the callback.
			if (isVideo) {
				// This check comes before the session check, so a video fails this way even when
				// the user is not signed in.
				throw new IllegalArgumentException("Proxy client can't post video files");
			}
			ErrorType error = checkSessionAndFile(mContext, filepath);
			if (error != null) {
				callback.onFailure(error);
				return;
			}
			RequestParams params = new RequestParams();
			try {
				// The file was found a moment ago, but this can still fail if the file is gone by
				// now. That failure also reaches the callback as FILE_NOT_FOUND.
				params.put(FILE, new File(filepath));
			} catch (FileNotFoundException e) {
				callback.onFailure(ErrorType.FILE_NOT_FOUND);
				return;
			}
			params.put(NEW_KEYS, "true");
			// When the bundle has no message, the field is left out rather than sent empty.
			if (bundle != null && bundle.getString(MESSAGE) != null) {
				params.put(MESSAGE, bundle.getString(MESSAGE));
			}
			GeoLocation location = getLocation(bundle);
			if (location != null) {
				// The coordinates go as decimal strings, e.g. 52.1 becomes "52.1".
				params.put(LATITUDE, String.valueOf(location.getLatitude()));
				params.put(LONGITUDE, String.valueOf(location.getLongitude()));
			}
			// The token is not null here, because checkSessionAndFile returns no error only when
			// isAuthorized holds.
			AccessToken accessToken = TwitterSession.getActiveSession().getAccessToken();
			params.put(TOKEN, accessToken.getToken());
			params.put(TOKEN_SECRET, accessToken.getTokenSecret());

			// Captured before sending and handed to processServerResponse along with the reply.
			final long tsLong = System.currentTimeMillis();
			final long fileSize = ImgUtils.getImageFileSize(filepath);
			client.post(POST_URL, params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String response) {
					logger.debug("postToWall: uploadFile response: " + response);
					processServerResponse(callback, response, tsLong, fileSize);
				}

				@Override
				public void onFailure(Throwable t, String text) {
					logger.debug("onFailure: " + t + " " + text);
					// Transport failures become INTERNET_PROBLEMS, unless the throwable is a
					// FileNotFoundException.
					callback.onFailure(t instanceof FileNotFoundException ? ErrorType.FILE_NOT_FOUND : ErrorType.INTERNET_PROBLEMS);
				}
			});
		}
	}
}
