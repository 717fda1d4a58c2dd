package com.bratero.crunch.host;

import com.bratero.crunch.host.StubServer.Album;
import com.bratero.crunch.host.StubServer.Answer;
import com.bratero.crunch.host.StubServer.Call;
import com.bratero.crunch.host.StubServer.Grant;
import com.bratero.crunch.host.StubServer.Upload;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's upload proxies, which post a JPEG 2000 original to a service for the
 * user whose token comes with it: proxy.example/v1/upload/facebook (FacebookShareClient),
 * upload.example/api/v1/upload/flickr (FlickrShareClient) and
 * upload.example/api/v1/upload/twitter (TwitterShareClient). The multipart upload is kept as the
 * service's, a Flickr one filed in the album named by photo_set; the answer is the proxies' JSON,
 * {"success":..,"error":{"error_message":..}}, always with status 200.
 */
final class ProxyStub {

	private ProxyStub() {
	}

	static Answer answer(StubServer server, Call call) throws JSONException {
		String service;
		String secret;
		switch (call.host + call.path) {
			case "proxy.example/v1/upload/facebook":
				service = "facebook";
				secret = null;
				break;
			case "upload.example/api/v1/upload/flickr":
				service = "flickr";
				secret = call.params.get("token_secret");
				break;
			case "upload.example/api/v1/upload/twitter":
				service = "twitter";
				secret = call.params.get("tokenSecret");
				break;
			default:
				return Answer.text(404, "Not found");
		}
		Grant grant = server.access(service, call.params.get("token"));
		if (grant == null || !service.equals("facebook") && !grant.secret.equals(secret)) {
			return fail("Invalid token");
		}
		if (server.limited(service)) {
			return fail("Rate limit exceeded");
		}
		if (call.files.get("file") == null) {
			return fail("No file");
		}
		Upload upload = server.keep(service, call, call.files.get("file"));
		String setName = call.params.get("photo_set");
		if (service.equals("flickr") && setName != null) {
			Album set = null;
			for (Album album : server.albums()) {
				set = set == null && album.title.equals(setName) ? album : set;
			}
			if (set == null) {
				set = new Album(server.newId(), setName, "");
				server.albums().add(set);
			}
			set.photoIds.add(upload.id);
		}
		return Answer.json(200, new JSONObject().put("success", true).put("id", upload.id));
	}

	private static Answer fail(String message) throws JSONException {
		return Answer.json(200, new JSONObject().put("success", false)
				.put("error", new JSONObject().put("error_message", message)));
	}
}
