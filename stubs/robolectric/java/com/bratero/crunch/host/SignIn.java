package com.bratero.crunch.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.webkit.WebView;

import com.bratero.crunch.R;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;

import org.json.JSONException;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Date;

/**
 * Sign-in stand-ins: what a user who allows the app does on the services' own sign-in pages,
 * which this host cannot show. The start command (StartApp.follow) and the tests call them.
 * Facebook's login activity, which the SDK's LoginManager starts for a result, is not started but
 * answered as it answers when the user accepts: with an access token that the stub server issued
 * for its user. The Twitter and Flickr authorize pages, which CSConnectionActivity loads in a
 * WebView that Robolectric does not load, are asked of the stub server, and its redirect to the
 * app's callback, with the verifier, is handed to the WebView's client as a WebView hands it on.
 * The app's own code then finishes the sign-in against the server.
 */
public final class SignIn {

	private static final String FACEBOOK_REQUEST = "com.facebook.LoginFragment:Request";
	private static final String FACEBOOK_RESULT = "com.facebook.LoginFragment:Result";
	private static final long TOKEN_LIFE = 60L * 24 * 60 * 60 * 1000;

	private static String answeredPage;

	private SignIn() {
	}

	/**
	 * If the activity started Facebook's login, answers it for the user with the asked
	 * permissions granted; returns whether it did.
	 */
	public static boolean facebook(Activity activity, IntentForResult started) throws JSONException {
		if (started.intent.getComponent() == null
				|| !FacebookActivity.class.getName().equals(started.intent.getComponent().getClassName())) {
			return false;
		}
		Parcelable request = started.intent.getBundleExtra(FACEBOOK_REQUEST).getParcelable("request");
		Collection<String> asked = ReflectionHelpers.callInstanceMethod(request, "getPermissions");
		StubServer server = StubServer.get();
		String token = server.facebookLogin(asked);
		AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(),
				server.data("facebook").getJSONObject("user").getString("id"), server.facebookGrants(), null,
				AccessTokenSource.WEB_VIEW, new Date(System.currentTimeMillis() + TOKEN_LIFE), new Date());
		Parcelable result = ReflectionHelpers.callStaticMethod(request.getClass().getClassLoader(),
				"com.facebook.login.LoginClient$Result", "createTokenResult",
				ClassParameter.from(request.getClass(), request), ClassParameter.from(AccessToken.class, accessToken));
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
				new Intent().putExtra(FACEBOOK_RESULT, result));
		return true;
	}

	/**
	 * If the activity's WebView was last asked to load a Twitter or Flickr authorize page that
	 * was not answered yet, hands its client the page's redirect to the app; returns whether it
	 * did.
	 */
	public static boolean authorize(Activity activity) throws IOException {
		WebView webView = activity.findViewById(R.id.webview);
		String page = webView == null ? null : shadowOf(webView).getLastLoadedUrl();
		if (page == null || page.equals(answeredPage) || !new URL(page).getPath().matches(".*/oauth/(authorize|authenticate)")) {
			return false;
		}
		answeredPage = page;
		HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
		connection.setInstanceFollowRedirects(false);
		String callback = connection.getHeaderField("Location");
		connection.disconnect();
		return callback != null && shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, callback);
	}
}
