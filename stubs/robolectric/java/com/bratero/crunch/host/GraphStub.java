package com.bratero.crunch.host;

import com.bratero.crunch.host.StubServer.Answer;
import com.bratero.crunch.host.StubServer.Call;
import com.bratero.crunch.host.StubServer.Part;
import com.bratero.crunch.host.StubServer.Upload;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Facebook's Graph API (graph.facebook.com, and graph-video.facebook.com for videos)
 * as the Facebook SDK calls it for the app, for a holder of an access token that the Facebook
 * sign-in stand-in (SignIn) had issued: me, photo and video posts (multipart), tags on a posted
 * photo, me/friends and place search (both paged), and a story (Open Graph action) with its
 * staged image and its object. The user, friends and places come from the data file's "facebook"
 * section; other calls get Graph's "unsupported request" error.
 */
final class GraphStub {

	private GraphStub() {
	}

	static Answer answer(StubServer server, Call call) throws JSONException {
		JSONObject data = server.data("facebook");
		String path = call.path.replaceFirst("^/v\\d+\\.\\d+", "").replaceFirst("^/+", "");
		if (server.access("facebook", call.params.get("access_token")) == null) {
			return error(190, "OAuthException", "Invalid OAuth access token.");
		}
		if (server.limited("facebook")) {
			return error(4, "OAuthException", "(#4) Application request limit reached");
		}
		String request = call.method + " " + path;
		if (request.startsWith("POST me/objects/")) {
			String id = server.newId();
			server.staged.put(id, new JSONObject(call.params.get("object")));
			return Answer.json(200, new JSONObject().put("id", id));
		}
		if (request.matches("POST me/\\w+:\\w+")) {
			return story(server, call);
		}
		switch (request) {
			case "GET me":
				return Answer.json(200, data.getJSONObject("user"));
			case "GET me/friends":
				return page(call, data.getJSONArray("friends"), data.getInt("pageSize"));
			case "GET search":
				return places(call, data);
			case "POST me/photos":
			case "POST me/videos":
			case "POST me/staging_resources": {
				Part file = call.file();
				if (file == null) {
					return error(324, "OAuthException", "(#324) Requires upload file");
				}
				if (path.endsWith("staging_resources")) {
					String uri = "fbstaging://graph.facebook.com/staging_resources/" + server.newId();
					server.staged.put(uri, file);
					return Answer.json(200, new JSONObject().put("uri", uri));
				}
				Upload upload = server.keep("facebook", call, file);
				JSONObject answer = new JSONObject().put("id", upload.id);
				if (path.endsWith("photos")) {
					answer.put("post_id", data.getJSONObject("user").getString("id") + "_" + upload.id);
				}
				return Answer.json(200, answer);
			}
			default:
		}
		Upload photo = null;
		for (Upload upload : server.uploads("facebook")) {
			if (request.equals("POST " + upload.id + "/tags")) {
				photo = upload;
			}
		}
		if (photo == null) {
			return error(100, "GraphMethodException", "Unsupported " + call.method.toLowerCase() + " request.");
		}
		JSONArray tags = new JSONArray(String.valueOf(call.params.get("tags")));
		for (int i = 0; i < tags.length(); i++) {
			String id = tags.getJSONObject(i).getString("tag_uid");
			if (!isFriend(data, id)) {
				return error(100, "OAuthException", "(#100) Invalid tag: " + id);
			}
			photo.tags.add(id);
		}
		return Answer.json(200, new JSONObject().put("success", true));
	}

	/**
	 * A story (an Open Graph action) on objects created before: kept with each object in place of
	 * its id, and with the staged image the object names.
	 */
	private static Answer story(StubServer server, Call call) throws JSONException {
		Part image = null;
		for (Map.Entry<String, String> field : call.params.entrySet()) {
			Object object = server.staged.get(field.getValue());
			if (object instanceof JSONObject) {
				field.setValue(object.toString());
				image = (Part) server.staged.get(((JSONObject) object).getJSONObject("og:image").getString("url"));
			}
		}
		if (image == null) {
			return error(100, "OAuthException", "(#100) The story has no object with a staged image");
		}
		return Answer.json(200, new JSONObject().put("id", server.keep("facebook", call, image).id));
	}

	private static boolean isFriend(JSONObject data, String id) throws JSONException {
		JSONArray friends = data.getJSONArray("friends");
		for (int i = 0; i < friends.length(); i++) {
			if (friends.getJSONObject(i).getString("id").equals(id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Place search (type=place): the places within distance metres of center ("lat,long") and
	 * with q in their name, as far as each is given.
	 */
	private static Answer places(Call call, JSONObject data) throws JSONException {
		if (!"place".equals(call.params.get("type"))) {
			return error(100, "OAuthException", "(#100) Unsupported type");
		}
		String center = call.params.get("center");
		String query = call.params.get("q");
		double distance = Double.parseDouble(call.params.containsKey("distance") ? call.params.get("distance") : "1000");
		JSONArray all = data.getJSONArray("places");
		JSONArray found = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject place = all.getJSONObject(i);
			JSONObject location = place.getJSONObject("location");
			if (center != null) {
				String[] at = center.split(",");
				if (metres(Double.parseDouble(at[0]), Double.parseDouble(at[1]), location.getDouble("latitude"),
						location.getDouble("longitude")) > distance) {
					continue;
				}
			}
			if (query == null || place.getString("name").toLowerCase().contains(query.toLowerCase())) {
				found.put(place);
			}
		}
		return page(call, found, data.getInt("pageSize"));
	}

	private static double metres(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371000 * 2 * Math.asin(Math.sqrt(a));
	}

	/**
	 * One page of the items, from the "after" cursor on, "limit" long (at most pageSize), with the
	 * URL of the next page, which the SDK follows as it is.
	 */
	private static Answer page(Call call, JSONArray items, int pageSize) throws JSONException {
		int from = call.params.containsKey("after") ? Integer.parseInt(call.params.get("after")) : 0;
		int limit = Math.min(pageSize, call.params.containsKey("limit") ? Integer.parseInt(call.params.get("limit")) : 25);
		JSONArray data = new JSONArray();
		for (int i = from; i < Math.min(from + limit, items.length()); i++) {
			data.put(items.get(i));
		}
		JSONObject paging = new JSONObject().put("cursors",
				new JSONObject().put("before", String.valueOf(from)).put("after", String.valueOf(from + data.length())));
		if (from + limit < items.length()) {
			Map<String, String> next = new LinkedHashMap<>(call.params);
			next.put("after", String.valueOf(from + limit));
			StringBuilder url = new StringBuilder("https://").append(call.host).append(call.path);
			for (Map.Entry<String, String> param : next.entrySet()) {
				url.append(url.indexOf("?") < 0 ? '?' : '&').append(param.getKey()).append('=')
						.append(StubServer.encode(param.getValue()));
			}
			paging.put("next", url.toString());
		}
		return Answer.json(200, new JSONObject().put("data", data).put("paging", paging)
				.put("summary", new JSONObject().put("total_count", items.length())));
	}

	/**
	 * Graph's error body, which the SDK reads into a FacebookRequestError.
	 */
	private static Answer error(int code, String type, String message) throws JSONException {
		return Answer.json(400, new JSONObject().put("error",
				new JSONObject().put("message", message).put("type", type).put("code", code)));
	}
}
