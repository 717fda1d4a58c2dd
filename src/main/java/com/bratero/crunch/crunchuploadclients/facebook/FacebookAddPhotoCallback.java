/*
 * Receives the result of a Graph API upload, reads the new post's id from the response, and then
 * either reports success at once or sends a second POST that tags the post, reporting only when
 * that finishes. Callers build it with the file size and the video flag, then call setCallback and
 * setTags before the upload request runs, because onCompleted reads both fields. setTags turns the
 * tag list into JSON array text, and whether that text exists decides if the tag step happens.
 * Videos never go through the tag step. Results go to the one ShareCallback; when it is null,
 * outcomes are only logged.
 */
package com.bratero.crunch.crunchuploadclients.facebook;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.bratero.crunch.crunchuploadclients.CrunchShareClient;

import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Processes the add photo request result and starts the tag request
 * (callback is done only when both requests are finished)
 */
public class FacebookAddPhotoCallback implements GraphRequest.Callback {

		static Logger logger = Logger.getLogger("FacebookShareClient");
		public static final String TAGS = "tags";
		private static final String FACEBOOK_NON_JSON_RESULT = "FACEBOOK_NON_JSON_RESULT";
		private CrunchShareClient.ShareCallback mCallback;
		/**
		 * JSON array text built by formatTags. It stays null when no tags were given or formatting
		 * threw, and onCompleted then reports success without tagging.
		 */
		private String formatedTags;
		/**
		 * Byte count computed by the caller and handed unchanged to onSuccess, whether or not
		 * tagging runs.
		 */
		private final long sendFileSize;
		private static final String RESULT_TRUE = "true";
		private boolean isVideo = false;

		public FacebookAddPhotoCallback(long sendFileSize , boolean isVideo) {
			super();
			this.sendFileSize = sendFileSize;
			this.isVideo = isVideo;
		}

		public void setCallback(CrunchShareClient.ShareCallback callback){
			this.mCallback = callback;
		}

		public void setTags(List<String> tags){
			// An empty list must not reach formatTags: with no entries there is no trailing comma,
			// so deleteCharAt would remove the opening bracket instead.
			if(tags != null && !tags.isEmpty()) {
			final String[] tags_array = new String[tags.size()];
			tags.toArray(tags_array);
			try {
				this.formatedTags = formatTags(tags_array);
			} catch (JSONException e) {
				logger.warn("postImageToWall: failed to create json of tags");
				e.printStackTrace();
			}
			}
		}


	@Override
		public void onCompleted(GraphResponse response) {
			// A null response counts as a generic error response, not a network problem.
			if (response == null) {
				logger.warn("postToWall: failed. response is null");
				if (mCallback != null) {
					mCallback.onFailure(CrunchShareClient.ErrorType.SOME_ERROR_RESPONSE);
				}
				return;
			}

			JSONObject graphResponse = response.getJSONObject();
			String postId = null;
			try {
				if (graphResponse == null) {
					// Graph's errors come without a body: one that asks to log in again is an
					// authorization problem.
					if (mCallback != null) {
						mCallback.onFailure(response.getError() != null && response.getError().getCategory() == FacebookRequestError.Category.LOGIN_RECOVERABLE
								? CrunchShareClient.ErrorType.AUTHORIZATION_PROBLEMS : CrunchShareClient.ErrorType.INTERNET_PROBLEMS);
					}
					logger.warn("postToWall: JSON is null ");
					return;
				} else {
					// getString throws JSONException when "id" is missing. The catch below only
					// logs it, so postId stays null and the error check still runs.
					postId = graphResponse.getString("id");
				}
			} catch (JSONException e) {
				logger.warn("postToWall: JSON error " + e.getMessage());
			}
			// The error is checked after the body is parsed, so a response that has both a body
			// and an error still reports failure.
			FacebookRequestError error = response.getError();
			if (error != null) {
				logger.warn("postToWall: failed. " + error);
				if (mCallback != null) {
					mCallback.onFailure(CrunchShareClient.ErrorType.SOME_ERROR_RESPONSE);
				}
			} else {
				logger.debug("postToWall: postId = " + postId);
				// Tagging happens only for photos that have formatted tags. Otherwise the upload
				// alone counts as success.
				if (!isVideo && formatedTags != null) {
					addTag(postId);
				} else {
					if (mCallback != null) {
						mCallback.onSuccess(sendFileSize);
					}
				}
			}

		}
		private void addTag(final String postId){
            // Reads the current token again at tag time. If it is missing, the result is an
            // authorization problem rather than a generic error.
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
			if(accessToken != null) {
				logger.debug("postToWall: posting tags...");
				if ((postId == null) && (mCallback != null)) {
					mCallback.onFailure(CrunchShareClient.ErrorType.SOME_ERROR_RESPONSE);
				} else {
					Bundle tagParams = new Bundle();
					tagParams.putString(this.TAGS, formatedTags);
					final GraphRequest.Callback tagCallback = new GraphRequest.Callback() {
						@Override
						public void onCompleted(GraphResponse response) {
							if (response == null) {
								logger.warn("addTagFail: failed. graphObject is null. Error - ");
								if (mCallback != null) {
									mCallback.onFailure(CrunchShareClient.ErrorType.SOME_ERROR_RESPONSE);
								}
							} else {
								// check if we got FALSE or EXCEPTION data
								JSONObject jObject = response.getJSONObject();
								// Defaults to "false", so a missing body, or a body without a
								// "success" key, counts as a failed tag step.
								String result = "false";
								try {
									result = jObject != null ? jObject.getString("success") : "false";
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// Only the exact text "true" counts as success. Any other value
								// reports SOME_ERROR_RESPONSE even though the photo itself was
								// uploaded.
								if (RESULT_TRUE.equals(result)) {
									logger.warn("addTagFail : failed.");
									if (mCallback != null) {
										mCallback.onSuccess(sendFileSize);
									}
									logger.warn("addTagFail : failed.");
								} else {
									logger.warn("addTagFail : failed.");
									if (mCallback != null) {
										mCallback.onFailure(CrunchShareClient.ErrorType.SOME_ERROR_RESPONSE);
									}
								}
							}
						}
					};

					// Tag edge of the new post, e.g. post id "123" gives "/123/tags".
					final String tagsUrl = "/" + postId + "/tags";
					/* make the API call */
					GraphRequest request = new GraphRequest(
							accessToken,
							tagsUrl,
							tagParams,
							HttpMethod.POST,
							tagCallback
					);
					// Runs asynchronously, so onCompleted returns before tagging ends; the final
					// result arrives through tagCallback.
					request.executeAsync();
				}
			} else if (mCallback != null) {
				mCallback.onFailure(CrunchShareClient.ErrorType.AUTHORIZATION_PROBLEMS);
			}
		}

		/**
		 * Convert Tags array to JSON
		 *
		 * @param jsonTags
		 * @return String representaion of json
		 * @throws JSONException
		 */
		private String formatTags (String[]jsonTags) throws JSONException{
			if (jsonTags == null) {
				return null;
			}
			StringBuilder resultString = new StringBuilder("[");
			for (int counter = 0; counter < jsonTags.length; counter++) {
				final JSONObject jsonObject = new JSONObject();
				// Each tag id is stored as a string under "tag_uid", and JSONObject handles
				// quoting and escaping of the value.
				jsonObject.put("tag_uid", jsonTags[counter]);
				resultString.append(jsonObject.toString());
				resultString.append(",");
			}
			// here we have output like [{"tag_uid":"xxx"},{"tag_uid":"yyy"},
			resultString.deleteCharAt(resultString.length() - 1);
			// [{"tag_uid":"xxx"},{"tag_uid":"yyy"}
			resultString.append("]");
			// [{"tag_uid":"xxx"},{"tag_uid":"yyy"}]
			return resultString.toString();
		}

}
