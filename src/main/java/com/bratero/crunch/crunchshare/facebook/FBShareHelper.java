package com.bratero.crunch.crunchshare.facebook;

import android.os.Bundle;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Permission checks for the Facebook login, plus helpers that copy share-bundle fields into Graph
 * post parameters.
 */
public class FBShareHelper {

	static Logger logger = Logger.getLogger("FacebookConection");
	
	public static final List<String> PUBLISH_PERMISSIONS = Arrays.asList("publish_actions");
	public static final List<String> READ_PERMISSIONS = Arrays.asList("public_profile");
	
	private static final String NAME = "name";
	private static final String CATEGORY = "category";
	private static final String ID = "id";
	private static final String WERE_HERE_COUNT = "were_here_count";
	private static final String LOCATION = "location";

	/**
	 * Returns whether the permissions in the subset are a subset of those in
	 * the superset.
	 *
	 * @param subset
	 *            the subset of permissions
	 * @param superset
	 *            the superset of permissions
	 * @return true if the subset is contained in the superset; false otherwise
	 */
	public static boolean isSubsetOf(Collection<String> subset,
	                                 Collection<String> superset) {
		// An empty subset counts as contained, so this returns true.
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Check if the granted permissions contain all needed read permissions.
	 *
	 * @param permissions
	 *            the granted permissions
	 * @return true if all read permissions are granted, otherwise false
	 */
	public static boolean checkReadPermissions(Set<String> permissions) {
		// A null permission set counts as not granted.
		return (null != permissions && checkPermissions(READ_PERMISSIONS, permissions));
	}

	/**
	 * Check if the granted permissions contain all needed publish permissions.
	 *
	 * @param permissions
	 *            the granted permissions
	 * @return true if all publish permissions are granted, otherwise false
	 */
	public static boolean checkPublishPermissions(Set<String> permissions) {
		return (null != permissions && checkPermissions(PUBLISH_PERMISSIONS, permissions));
	}

	private static boolean checkPermissions(Collection<String> permissions, Collection<String> grantedPermissions) {
		return isSubsetOf(permissions, grantedPermissions);
	}

	/**
	 * Videos carry the text as "description", other posts as "message". A missing message is sent
	 * as an empty string.
	 */
	public static void addMessageFromBundle(Bundle postParams, Bundle fbShareBundle, boolean isVideo) {
		String message = fbShareBundle.getString("message");
		if (message == null)
			message = "";
		if(isVideo)
			postParams.putString("description", message);
		else postParams.putString("message", message);
	}

	public static void addPlaceFromBundle(Bundle postParams, Bundle fbShareBundle) {
		String place = fbShareBundle.getString("place");
		if(place != null){
			postParams.putString("place", place);
		}
	}

	public static void addPrivacyFromBundle(Bundle postParams, Bundle fbShareBundle) {
		String privacy = fbShareBundle.getString("privacy");
		if (privacy != null) {
			// Privacy is sent as a JSON object string. Example: EVERYONE becomes
			// {"value":"EVERYONE"}. If put fails, "{}" is still sent.
			JSONObject privacyJson = new JSONObject();
			try {
				privacyJson.put("value", privacy);
			} catch (JSONException e) {
				logger.warn("postImageToWall: failed to create json of privacy");
				e.printStackTrace();
			}
			postParams.putString("privacy", privacyJson.toString());
		}
	}
	
}
