/*
 * Serves Twitter API calls from the data file's "twitter" section. OAuth token steps go to the
 * server's shared token handling, profile pictures need no token, and other paths need an issued
 * access token and pass the server's rate limit before the path picks the reply.
 */
package com.bratero.crunch.host;

import com.bratero.crunch.host.StubServer.Answer;
import com.bratero.crunch.host.StubServer.Call;
import com.bratero.crunch.host.StubServer.Grant;
import com.bratero.crunch.host.StubServer.Part;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * Stand-in for Twitter's API (api.twitter.com) as twitter4j calls it for the app: OAuth 1.0a
 * request token, authorize page and access token, then for a holder of an access token the status
 * update with media, friends list (cursor paging), user lookup and reverse geocode; and the users'
 * profile pictures. The user, its friends and the places come from the data file's "twitter"
 * section.
 */
final class TwitterStub {

	private TwitterStub() {
	}

	static Answer answer(StubServer server, Call call) throws JSONException, IOException {
		JSONObject data = server.data("twitter");
		JSONObject user = data.getJSONObject("user");
		if (call.path.startsWith("/profile_images/")) {
			return picture(call.path);
		}
		switch (call.path) {
			case "/oauth/request_token":
				return server.requestToken("twitter", call);
			case "/oauth/authenticate":
			case "/oauth/authorize":
				return server.authorize("twitter", call);
			case "/oauth/access_token": {
				Grant access = server.exchange("twitter", call);
				if (access == null) {
					return Answer.text(401, "Invalid request token.");
				}
				return Answer.form("oauth_token", access.token, "oauth_token_secret", access.secret, "user_id",
						user.getString("id"), "screen_name", user.getString("screen_name"));
			}
			default:
		}
		if (server.access("twitter", call.params.get("oauth_token")) == null) {
			return error(401, 89, "Invalid or expired token.");
		}
		if (server.limited("twitter")) {
			return error(429, 88, "Rate limit exceeded");
		}
		switch (call.path) {
			case "/1.1/statuses/update_with_media.json": {
				Part media = call.files.get("media[]");
				if (media == null) {
					return error(400, 38, "media[] parameter is missing.");
				}
				JSONObject status = new JSONObject();
				status.put("id", Long.parseLong(server.keep("twitter", call, media).id));
				status.put("text", call.params.get("status"));
				status.put("created_at", new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date()));
				status.put("user", user);
				return Answer.json(200, status);
			}
			case "/1.1/friends/list.json": {
				if (!user.getString("id").equals(call.params.get("user_id"))) {
					return error(404, 50, "User not found.");
				}
				JSONArray friends = data.getJSONArray("friends");
				String cursor = call.params.get("cursor");
				// The cursor is a plain index into the friends array here, where Twitter's cursors
				// are opaque numbers; any negative value, such as the -1 that asks for the first
				// page, starts at 0.
				int from = cursor == null || Long.parseLong(cursor) < 0 ? 0 : Integer.parseInt(cursor);
				int count = Math.min(data.getInt("pageSize"), call.params.containsKey("count")
						? Integer.parseInt(call.params.get("count")) : 20);
				JSONArray page = new JSONArray();
				for (int i = from; i < Math.min(from + count, friends.length()); i++) {
					page.put(friends.get(i));
				}
				JSONObject answer = new JSONObject().put("users", page);
				answer.put("next_cursor", from + count < friends.length() ? from + count : 0);
				answer.put("previous_cursor", from == 0 ? 0 : from - count > 0 ? from - count : -1);
				return Answer.json(200, answer);
			}
			case "/1.1/users/show.json": {
				List<JSONObject> users = new ArrayList<>();
				users.add(user);
				for (int i = 0; i < data.getJSONArray("friends").length(); i++) {
					users.add(data.getJSONArray("friends").getJSONObject(i));
				}
				for (JSONObject shown : users) {
					if (shown.getString("id").equals(call.params.get("user_id"))
							|| shown.getString("screen_name").equalsIgnoreCase(String.valueOf(call.params.get("screen_name")))) {
						return Answer.json(200, shown);
					}
				}
				return error(404, 50, "User not found.");
			}
			case "/1.1/geo/reverse_geocode.json":
				return reverseGeocode(call, data.getJSONArray("places"));
			default:
				return error(404, 34, "Sorry, that page does not exist.");
		}
	}

	/**
	 * The data file's places nearest to lat, long first, at most max_results of them.
	 */
	private static Answer reverseGeocode(Call call, JSONArray places) throws JSONException {
		if (call.params.get("lat") == null || call.params.get("long") == null) {
			return error(400, 25, "Query parameters are missing.");
		}
		// Twitter's accuracy and granularity parameters are ignored here, and places are ranked by
		// straight-line distance in degrees.
		final double latitude = Double.parseDouble(call.params.get("lat"));
		final double longitude = Double.parseDouble(call.params.get("long"));
		List<JSONObject> nearest = new ArrayList<>();
		for (int i = 0; i < places.length(); i++) {
			nearest.add(places.getJSONObject(i));
		}
		Collections.sort(nearest, (a, b) -> Double.compare(distance(a, latitude, longitude), distance(b, latitude, longitude)));
		int max = call.params.containsKey("max_results") ? Integer.parseInt(call.params.get("max_results")) : 20;
		JSONArray result = new JSONArray();
		for (JSONObject place : nearest.subList(0, Math.min(max, nearest.size()))) {
			result.put(place);
		}
		return Answer.json(200, new JSONObject().put("result", new JSONObject().put("places", result)));
	}

	private static double distance(JSONObject place, double latitude, double longitude) {
		return Math.hypot(place.optDouble("latitude") - latitude, place.optDouble("longitude") - longitude);
	}

	/**
	 * A user's profile picture, as the users' profile_image_url names it: a square of one colour
	 * that the picture's path picks.
	 */
	private static Answer picture(String path) throws IOException {
		// Every picture is a generated 48x48 PNG of one colour here, not an uploaded image as
		// Twitter serves.
		BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.6f, 0.8f));
		g.fillRect(0, 0, 48, 48);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return new Answer(200, "image/png", png.toByteArray());
	}

	/**
	 * Twitter's error body, which twitter4j reads into TwitterException.
	 */
	private static Answer error(int status, int code, String message) throws JSONException {
		JSONObject error = new JSONObject().put("code", code).put("message", message);
		return Answer.json(status, new JSONObject().put("errors", new JSONArray().put(error)));
	}
}
