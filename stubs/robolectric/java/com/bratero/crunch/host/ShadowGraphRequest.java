package com.bratero.crunch.host;

import com.facebook.GraphRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Stands in for the phone's HTTP stack under the Facebook SDK's Graph requests. The SDK opens
 * every connection in chunked streaming mode; the phone's HttpURLConnection sends a GET without a
 * body all the same, while the host JVM's tries to write one and fails. The connection is opened
 * as the SDK opens it, without that mode, so the JVM sends a GET as the phone does and buffers a
 * POST's body.
 */
@Implements(GraphRequest.class)
public class ShadowGraphRequest {

	@Implementation
	protected static HttpURLConnection createConnection(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestProperty("User-Agent", ReflectionHelpers.<String>callStaticMethod(GraphRequest.class, "getUserAgent"));
		connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
		return connection;
	}
}
