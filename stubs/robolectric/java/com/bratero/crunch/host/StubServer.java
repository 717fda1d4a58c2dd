package com.bratero.crunch.host;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the network services the app calls: Twitter (api.twitter.com), Flickr
 * (api.flickr.com), Facebook's Graph API (graph.facebook.com, graph-video.facebook.com) and the
 * app's upload proxies (proxy.example, upload.example). One HTTPS server on 127.0.0.1:443 for all
 * of them, reached through the hosts file stubs/hosts and trusted through the key store that the
 * build makes (target/stub-server.p12; both named in surefire's argLine). It answers only the
 * calls the app's clients make (TwitterStub, FlickrStub, GraphStub, ProxyStub), from what it holds:
 * the users, friends, places and albums of the data file (stubs/services.json), the tokens it
 * issued and what was uploaded to it. Tests read that through get().
 */
public final class StubServer implements HttpHandler {

	private static final Pattern OAUTH_FIELD = Pattern.compile("(\\w+)=\"([^\"]*)\"");
	private static final long BIND_WAIT = 600000L;

	private static StubServer current;

	private final JSONObject data;
	private final Map<String, Grant> tokens = new ConcurrentHashMap<>();
	private final List<Upload> uploads = new CopyOnWriteArrayList<>();
	private final List<Album> albums = new CopyOnWriteArrayList<>();
	private final Set<String> limited = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	private final Set<String> facebookGrants = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	private final AtomicLong ids = new AtomicLong(1000000000000L);
	/** What Graph keeps for a story: staged files (Part) by their uri, objects (JSONObject) by id. */
	final Map<String, Object> staged = new ConcurrentHashMap<>();

	private StubServer(JSONObject data) throws Exception {
		this.data = data;
		JSONArray limitedServices = data.getJSONArray("rateLimited");
		for (int i = 0; i < limitedServices.length(); i++) {
			limited.add(limitedServices.getString(i));
		}
		JSONArray sets = data.getJSONObject("flickr").getJSONArray("photosets");
		for (int i = 0; i < sets.length(); i++) {
			JSONObject set = sets.getJSONObject(i);
			Album album = new Album(set.getString("id"), set.getString("title"), set.getString("description"));
			for (int photo = 0; photo < set.getJSONArray("photos").length(); photo++) {
				album.photoIds.add(set.getJSONArray("photos").getString(photo));
			}
			albums.add(album);
		}
	}

	/**
	 * The server of this start or test, holding what it was sent since then.
	 */
	public static StubServer get() {
		return current;
	}

	/**
	 * Serves the services with what the data file holds and nothing uploaded yet. The socket is
	 * opened once per JVM, which may hold several Robolectric sandboxes, each with its own copy of
	 * this class: the listening server is kept in a class of the system class loader.
	 */
	static StubServer start(File dataFile) {
		try {
			Class<?> holder = Class.forName(Holder.class.getName(), true, ClassLoader.getSystemClassLoader());
			synchronized (holder) {
				Field field = holder.getDeclaredField("server");
				field.setAccessible(true);
				HttpsServer server = (HttpsServer) field.get(null);
				if (server == null) {
					server = listen();
					field.set(null, server);
				} else {
					server.removeContext("/");
				}
				current = new StubServer(new JSONObject(new String(read(new FileInputStream(dataFile)), StandardCharsets.UTF_8)));
				server.createContext("/", current);
				return current;
			}
		} catch (Exception e) {
			throw new IllegalStateException("the stub server could not start", e);
		}
	}

	/**
	 * One HTTPS server on 127.0.0.1:443 with the key of the key store the JVM trusts. Another test
	 * run on this machine may hold the port: then it waits for it.
	 */
	private static HttpsServer listen() throws Exception {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create();
		long deadline = System.currentTimeMillis() + BIND_WAIT;
		while (true) {
			try {
				server.bind(new InetSocketAddress("127.0.0.1", 443), 0);
				break;
			} catch (BindException taken) {
				if (System.currentTimeMillis() > deadline) {
					throw taken;
				}
				System.err.println("stub server: 127.0.0.1:443 is taken, by another test run; waiting");
				Thread.sleep(5000);
			}
		}
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.setExecutor(Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "stub-server");
			thread.setDaemon(true);
			return thread;
		}));
		server.start();
		return server;
	}

	/**
	 * What was uploaded to the service ("facebook", "twitter" or "flickr"), natively or through the
	 * app's proxy, in the order it came.
	 */
	public List<Upload> uploads(String service) {
		List<Upload> result = new ArrayList<>();
		for (Upload upload : uploads) {
			if (upload.service.equals(service)) {
				result.add(upload);
			}
		}
		return result;
	}

	/**
	 * The Flickr user's albums (photosets): the data file's, then those created.
	 */
	public List<Album> albums() {
		return albums;
	}

	/**
	 * The data file's section for the service: its user, friends, places.
	 */
	public JSONObject data(String service) {
		return data.optJSONObject(service);
	}

	/**
	 * Makes the service answer every call with its rate-limit error, or stop doing so.
	 */
	public void rateLimit(String service, boolean on) {
		if (on) {
			limited.add(service);
		} else {
			limited.remove(service);
		}
	}

	boolean limited(String service) {
		return limited.contains(service);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Answer answer;
		try {
			Call call = new Call(exchange);
			switch (call.host) {
				case "api.twitter.com":
					answer = TwitterStub.answer(this, call);
					break;
				case "api.flickr.com":
					answer = FlickrStub.answer(this, call);
					break;
				case "graph.facebook.com":
				case "graph-video.facebook.com":
					answer = GraphStub.answer(this, call);
					break;
				default:
					answer = ProxyStub.answer(this, call);
			}
		} catch (Exception e) {
			e.printStackTrace();
			answer = Answer.text(500, e.toString());
		}
		if (answer.location != null) {
			exchange.getResponseHeaders().set("Location", answer.location);
		}
		exchange.getResponseHeaders().set("Content-Type", answer.type);
		exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer.body);
		}
	}

	// Tokens: a request token (Twitter, Flickr) until its user allows it, then exchanged once for
	// an access token; Facebook's login gives an access token at once.

	/**
	 * OAuth's request token step: a request token for the callback the call gives.
	 */
	Answer requestToken(String service, Call call) {
		Grant request = issue(service, false);
		request.callback = call.params.get("oauth_callback");
		return Answer.form("oauth_token", request.token, "oauth_token_secret", request.secret,
				"oauth_callback_confirmed", "true");
	}

	Grant issue(String service, boolean access) {
		Grant grant = new Grant(service, access);
		tokens.put(grant.token, grant);
		return grant;
	}

	/**
	 * The access token of the service, or null when this server did not issue it.
	 */
	Grant access(String service, String token) {
		Grant grant = token == null ? null : tokens.get(token);
		return grant != null && grant.access && grant.service.equals(service) ? grant : null;
	}

	/**
	 * The service's authorize page, for a user who allows the app: a redirect to the callback
	 * given with the request token, with the verifier.
	 */
	Answer authorize(String service, Call call) {
		String token = call.params.get("oauth_token");
		Grant grant = token == null ? null : tokens.get(token);
		if (grant == null || grant.access || !grant.service.equals(service) || grant.callback == null) {
			return Answer.text(401, "Invalid request token");
		}
		grant.verifier = random();
		return Answer.redirect(grant.callback + (grant.callback.contains("?") ? "&" : "?") + "oauth_token="
				+ token + "&oauth_verifier=" + grant.verifier);
	}

	/**
	 * The access token for an allowed request token and its verifier, or null.
	 */
	Grant exchange(String service, Call call) {
		String token = call.params.get("oauth_token");
		Grant grant = token == null ? null : tokens.get(token);
		if (grant == null || grant.access || !grant.service.equals(service) || grant.verifier == null
				|| !grant.verifier.equals(call.params.get("oauth_verifier"))) {
			return null;
		}
		tokens.remove(token);
		return issue(service, true);
	}

	/**
	 * Facebook's login for its user: the user grants the asked permissions; the token carries
	 * all those granted so far.
	 */
	String facebookLogin(Collection<String> permissions) {
		facebookGrants.addAll(permissions);
		return issue("facebook", true).token;
	}

	Set<String> facebookGrants() {
		return facebookGrants;
	}

	String newId() {
		return String.valueOf(ids.incrementAndGet());
	}

	Upload keep(String service, Call call, Part file) {
		Upload upload = new Upload(service, newId(), call.host + call.path, call.params, file);
		uploads.add(upload);
		return upload;
	}

	static String random() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	static byte[] read(InputStream in) throws IOException {
		try (InputStream input = in) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[65536];
			for (int n; (n = input.read(buffer)) > 0;) {
				bytes.write(buffer, 0, n);
			}
			return bytes.toByteArray();
		}
	}

	static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * What was uploaded: the file and the fields sent with it.
	 */
	public static final class Upload {
		/** "facebook", "twitter" or "flickr". */
		public final String service;
		/** The id the server gave it. */
		public final String id;
		/** Host and path it was sent to, such as "proxy.example/v1/upload/facebook". */
		public final String to;
		/** The text fields and query parameters sent with it. */
		public final Map<String, String> fields;
		public final String fileName;
		public final byte[] file;
		/** Facebook users tagged in it afterwards. */
		public final List<String> tags = new CopyOnWriteArrayList<>();

		Upload(String service, String id, String to, Map<String, String> fields, Part file) {
			this.service = service;
			this.id = id;
			this.to = to;
			this.fields = fields;
			this.fileName = file.fileName;
			this.file = file.bytes;
		}
	}

	/**
	 * A Flickr album (photoset) and the ids of its photos, the primary photo first.
	 */
	public static final class Album {
		public final String id;
		public final String title;
		public final String description;
		public final List<String> photoIds = new CopyOnWriteArrayList<>();

		Album(String id, String title, String description) {
			this.id = id;
			this.title = title;
			this.description = description;
		}
	}

	static final class Grant {
		final String service;
		final boolean access;
		final String token = random();
		final String secret = random();
		String callback;
		String verifier;

		Grant(String service, boolean access) {
			this.service = service;
			this.access = access;
		}
	}

	static final class Part {
		final String fileName;
		final byte[] bytes;

		Part(String fileName, byte[] bytes) {
			this.fileName = fileName;
			this.bytes = bytes;
		}
	}

	/**
	 * A request: its host (without port) and path, and its parameters from the query, a form or
	 * multipart body and an OAuth Authorization header, with the multipart files apart.
	 */
	static final class Call {
		final String method;
		final String host;
		final String path;
		final Map<String, String> params = new LinkedHashMap<>();
		final Map<String, Part> files = new LinkedHashMap<>();

		Call(HttpExchange exchange) throws IOException {
			Headers headers = exchange.getRequestHeaders();
			method = exchange.getRequestMethod();
			host = headers.getFirst("Host").replaceFirst(":\\d+$", "").toLowerCase();
			path = exchange.getRequestURI().getPath();
			form(exchange.getRequestURI().getRawQuery());
			String authorization = headers.getFirst("Authorization");
			if (authorization != null && authorization.startsWith("OAuth ")) {
				Matcher field = OAUTH_FIELD.matcher(authorization);
				while (field.find()) {
					params.put(field.group(1), decode(field.group(2)));
				}
			}
			byte[] body = read(exchange.getRequestBody());
			if (body.length > 0 && "gzip".equalsIgnoreCase(headers.getFirst("Content-Encoding"))) {
				body = read(new GZIPInputStream(new ByteArrayInputStream(body)));
			}
			String type = String.valueOf(headers.getFirst("Content-Type"));
			if (type.startsWith("multipart/form-data")) {
				multipart(body, type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"));
			} else if (type.startsWith("application/x-www-form-urlencoded")) {
				form(new String(body, StandardCharsets.UTF_8));
			}
		}

		private void form(String encoded) {
			if (encoded == null || encoded.isEmpty()) {
				return;
			}
			for (String pair : encoded.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					params.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
				}
			}
		}

		private void multipart(byte[] body, String boundary) {
			byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			byte[] blankLine = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
			int at = indexOf(body, delimiter, 0);
			while (at >= 0) {
				int start = at + delimiter.length;
				int next = indexOf(body, delimiter, start);
				int headersEnd = indexOf(body, blankLine, start);
				if (next < 0 || headersEnd < 0 || headersEnd > next) {
					return;
				}
				String partHeaders = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
				byte[] content = Arrays.copyOfRange(body, headersEnd + blankLine.length, next - 2);
				String name = attribute(partHeaders, "name");
				String fileName = attribute(partHeaders, "filename");
				if (fileName != null) {
					files.put(name, new Part(fileName, content));
				} else if (name != null) {
					params.put(name, new String(content, StandardCharsets.UTF_8));
				}
				at = next;
			}
		}

		/** The first file sent, whatever its field's name, or null. */
		Part file() {
			return files.isEmpty() ? null : files.values().iterator().next();
		}

		private static String attribute(String headers, String name) {
			Matcher value = Pattern.compile("[;\\s]" + name + "=\"([^\"]*)\"").matcher(headers);
			return value.find() ? value.group(1) : null;
		}

		private static int indexOf(byte[] data, byte[] part, int from) {
			for (int i = from; i <= data.length - part.length; i++) {
				int j = 0;
				while (j < part.length && data[i + j] == part[j]) {
					j++;
				}
				if (j == part.length) {
					return i;
				}
			}
			return -1;
		}

		private static String decode(String value) {
			try {
				return URLDecoder.decode(value, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * A response: status, content type, body and, for a redirect, its location.
	 */
	static final class Answer {
		final int status;
		final String type;
		final byte[] body;
		String location;

		Answer(int status, String type, String body) {
			this(status, type, body.getBytes(StandardCharsets.UTF_8));
		}

		Answer(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Answer json(int status, Object json) {
			return new Answer(status, "application/json; charset=UTF-8", json.toString());
		}

		static Answer text(int status, String text) {
			return new Answer(status, "text/plain; charset=UTF-8", text);
		}

		/** A form-encoded body of the name, value pairs. */
		static Answer form(String... pairs) {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < pairs.length; i += 2) {
				body.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(encode(pairs[i + 1]));
			}
			return new Answer(200, "application/x-www-form-urlencoded", body.toString());
		}

		static Answer redirect(String location) {
			Answer answer = new Answer(302, "text/plain; charset=UTF-8", "");
			answer.location = location;
			return answer;
		}
	}

	/**
	 * Keeps the listening server once per JVM: StubServer.start reads and sets this field of the
	 * copy the system class loader holds.
	 */
	static final class Holder {
		static HttpsServer server;
	}
}
