/*
 * Routes each call to a Flickr endpoint by its path. The three OAuth steps go to StubServer's
 * shared token handling, and uploads and REST methods first look up the access token with
 * server.access. Albums and uploads live in StubServer's shared lists, so a photo uploaded here
 * can then start an album or be added to one.
 */
package com.bratero.crunch.host;

import com.bratero.crunch.host.StubServer.Album;
import com.bratero.crunch.host.StubServer.Answer;
import com.bratero.crunch.host.StubServer.Call;
import com.bratero.crunch.host.StubServer.Grant;
import com.bratero.crunch.host.StubServer.Part;
import com.bratero.crunch.host.StubServer.Upload;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Flickr's API (api.flickr.com) as flickrj-android calls it for the app: OAuth 1.0a
 * request token, authorize page and access token, then for a holder of an access token the
 * upload (XML answer) and the REST methods flickr.photosets.getList, create and addPhoto (JSON
 * answers). The user and its first albums come from the data file's "flickr" section.
 */
final class FlickrStub {

	private FlickrStub() {
	}

	static Answer answer(StubServer server, Call call) throws JSONException {
		JSONObject user = server.data("flickr").getJSONObject("user");
		switch (call.path) {
			case "/services/oauth/request_token":
				return server.requestToken("flickr", call);
			case "/services/oauth/authorize":
				return server.authorize("flickr", call);
			case "/services/oauth/access_token": {
				Grant access = server.exchange("flickr", call);
				if (access == null) {
					return Answer.text(401, "oauth_problem=token_rejected");
				}
				return Answer.form("fullname", user.getString("fullname"), "oauth_token", access.token,
						"oauth_token_secret", access.secret, "user_nsid", user.getString("nsid"), "username",
						user.getString("username"));
			}
			case "/services/upload/":
				return upload(server, call);
			case "/services/rest":
			case "/services/rest/":
				return rest(server, call, user);
			default:
				return Answer.text(404, "Not found");
		}
	}

	private static Answer upload(StubServer server, Call call) {
		String failure = null;
		Part photo = call.files.get("photo");
		if (server.access("flickr", call.params.get("oauth_token")) == null) {
			failure = "<err code=\"98\" msg=\"Invalid auth token\" />";
		} else if (photo == null) {
			failure = "<err code=\"2\" msg=\"No photo specified\" />";
		}
		String answer = failure != null ? "<rsp stat=\"fail\">" + failure + "</rsp>"
				: "<rsp stat=\"ok\"><photoid>" + server.keep("flickr", call, photo).id + "</photoid></rsp>";
		return new Answer(200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n" + answer);
	}

	private static Answer rest(StubServer server, Call call, JSONObject user) throws JSONException {
		if (server.access("flickr", call.params.get("oauth_token")) == null) {
			return fail(98, "Invalid auth token");
		}
		String method = String.valueOf(call.params.get("method"));
		switch (method) {
			case "flickr.photosets.getList": {
				if (!user.getString("nsid").equals(call.params.get("user_id"))) {
					return fail(1, "User not found");
				}
				JSONArray sets = new JSONArray();
				for (Album album : server.albums()) {
					sets.put(new JSONObject().put("id", album.id).put("primary", album.photoIds.get(0))
							.put("photos", album.photoIds.size()).put("videos", 0)
							.put("title", new JSONObject().put("_content", album.title))
							.put("description", new JSONObject().put("_content", album.description)));
				}
				// Flickr pages this list by page and per_page, but this stub ignores both and
				// gives every album in one page.
				JSONObject list = new JSONObject().put("page", 1).put("pages", 1).put("perpage", sets.length())
						.put("total", sets.length()).put("photoset", sets);
				return ok(new JSONObject().put("photosets", list));
			}
			case "flickr.photosets.create": {
				String primary = call.params.get("primary_photo_id");
				if (call.params.get("title") == null || call.params.get("title").isEmpty()) {
					return fail(1, "No title specified");
				}
				if (!exists(server, primary)) {
					return fail(2, "Photo not found");
				}
				Album album = new Album(server.newId(), call.params.get("title"),
						String.valueOf(call.params.get("description")));
				album.photoIds.add(primary);
				server.albums().add(album);
				return ok(new JSONObject().put("photoset", new JSONObject().put("id", album.id).put("url",
						"https://www.flickr.com/photos/" + user.getString("nsid") + "/sets/" + album.id + "/")));
			}
			case "flickr.photosets.addPhoto": {
				Album album = album(server, call.params.get("photoset_id"));
				String photo = call.params.get("photo_id");
				if (album == null) {
					return fail(1, "Photoset not found");
				}
				if (!exists(server, photo)) {
					return fail(2, "Photo not found");
				}
				if (album.photoIds.contains(photo)) {
					return fail(3, "Photo already in set");
				}
				album.photoIds.add(photo);
				return ok(new JSONObject());
			}
			default:
				return fail(112, "Method \"" + method + "\" not found");
		}
	}

	private static Album album(StubServer server, String id) {
		for (Album album : server.albums()) {
			if (album.id.equals(id)) {
				return album;
			}
		}
		return null;
	}

	/**
	 * A photo of the user: uploaded here, or in one of the data file's albums.
	 */
	private static boolean exists(StubServer server, String photo) {
		for (Upload upload : server.uploads("flickr")) {
			if (upload.id.equals(photo)) {
				return true;
			}
		}
		for (Album album : server.albums()) {
			if (album.photoIds.contains(photo)) {
				return true;
			}
		}
		return false;
	}

	private static Answer ok(JSONObject answer) throws JSONException {
		return Answer.json(200, answer.put("stat", "ok"));
	}

	/**
	 * Flickr's error answer, which flickrj-android turns into a FlickrException.
	 */
	private static Answer fail(int code, String message) throws JSONException {
		return Answer.json(200, new JSONObject().put("stat", "fail").put("code", code).put("message", message));
	}
}
