/*
 * Holds a single process-wide Flickr session: the API client, the pending OAuth request token and
 * the access token, with the access token persisted in private SharedPreferences. getActiveSession
 * creates the instance lazily and resetSession replaces it. The expected order is init, then
 * generateRequestToken, then getAuthenticationUr, then generateAccessToken with the verifier
 * returned by the authorization page. getAuthorizedFlickr attaches the stored access token to the
 * request context before handing out the client for signed calls.
 */
package com.bratero.crunch.crunchuploadclients.flickr;

import android.content.Context;
import android.content.SharedPreferences;

import com.googlecode.flickrjandroid.Flickr;
import com.googlecode.flickrjandroid.FlickrException;
import com.googlecode.flickrjandroid.RequestContext;
import com.googlecode.flickrjandroid.auth.Permission;
import com.googlecode.flickrjandroid.oauth.OAuth;
import com.googlecode.flickrjandroid.oauth.OAuthInterface;
import com.googlecode.flickrjandroid.oauth.OAuthToken;
import com.googlecode.flickrjandroid.people.User;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;

public class FlickrSession {
    static Logger logger = Logger.getLogger("FlickrSession");

    private static final String API_KEY = "YOUR_FLICKR_API_KEY";
    private static final String API_SECRET = "YOUR_FLICKR_API_SECRET";

    /**
     * Set either by generateAccessToken or, in init, from preferences; isAuthorized treats any
     * non-null value as signed in.
     */
    private OAuth mAccessToken;
    /**
     * Set by generateRequestToken and cleared once generateAccessToken has exchanged it.
     */
    private OAuthToken mRequestToken;

    private SharedPreferences mPreferences;

    private Flickr flickr;
    private static FlickrSession instance;

    // The shared preferences name and the keys.
    private static final String PREFERENCE_NAME = "flickr_oauth";
    private static final String PREF_KEY_OAUTH_TOKEN = "oauth_token";
    private static final String PREF_KEY_OAUTH_SECRET = "oauth_token_secret";
    private static final String PREF_KEY_FLICKR_LOGIN = "isFlickrLogedIn";
    private static final String PREF_USER_ID = "userId";
    private static final String PREF_USER_NAME = "userName";

    // Hidden Constructor
    private FlickrSession() {
        // One Flickr client per session instance; resetSession therefore also replaces the client.
        flickr = new Flickr(API_KEY, API_SECRET);
    }

    public OAuth getAccessToken() {
        return mAccessToken;
    }

    public synchronized static void resetSession() {
        instance = new FlickrSession();
    }

    /**
     * Get the User object for the Flickr User.
     *
     * @return User return the user who authorized this session
     */
    public synchronized User getUser() {
        User user;
        try {
            // A null access token throws here and is caught, so callers get null rather than an
            // exception when not signed in.
            user = mAccessToken.getUser();
        } catch (Exception e) {
            user = null;
            logger.debug("getUser: error " + e.toString());
        }
        return user;
    }

    public synchronized Flickr getFlickr() {
        return flickr;
    }

    public synchronized Flickr getAuthorizedFlickr() {
        // Puts the access token on the request context fetched here, so calls made through the
        // returned client are signed with it.
        RequestContext context = RequestContext.getRequestContext();
        context.setOAuth(mAccessToken);
        return getFlickr();
    }

    public synchronized static FlickrSession getActiveSession() {
        if (instance == null) {
            instance = new FlickrSession();
        }
        return instance;
    }

    public synchronized void init(Context context) {
        // Only the first call with preferences missing loads anything; later calls are no-ops, and
        // the application context is used so the activity passed in is not kept.
        if (mPreferences == null) {
            mPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
            if (isAccessToken()) {
                mAccessToken = loadAccessToken();
            }
        }
    }

    /**
     * Get the authorization URL for the Flickr login.
     *
     * @return String URL where the user can login
     *
     * @throws java.net.MalformedURLException
     */
    public synchronized String getAuthenticationUr() throws MalformedURLException {
        URL url = flickr.getOAuthInterface().buildAuthenticationUrl(Permission.WRITE, mRequestToken);
        return url.toString();
    }

    /**
     * Has the session granted access to this App?
     *
     * @return boolean Was authorized or not?
     */
    public synchronized boolean isAuthorized() {
        return mAccessToken != null;
    }

    public synchronized void logOut() {
        mAccessToken = null;
        // Removes the token, secret and login flag; the stored user id and name are left in place.
        mPreferences.edit().remove(PREF_KEY_OAUTH_TOKEN).remove(PREF_KEY_OAUTH_SECRET).remove(PREF_KEY_FLICKR_LOGIN)
            .commit();
    }

    private synchronized boolean isAccessToken() {
        return mPreferences.getBoolean(PREF_KEY_FLICKR_LOGIN, false);
    }

    public OAuthToken generateRequestToken(String callback) throws IOException, FlickrException {
        OAuthInterface oauthApi = flickr.getOAuthInterface();
        mRequestToken = oauthApi.getRequestToken(callback);
        return mRequestToken;
    }

    public OAuthToken getRequestToken() {
        return mRequestToken;
    }

    public void generateAccessToken(String verifier) throws IOException, FlickrException {
        OAuthInterface oauthApi = flickr.getOAuthInterface();
        // Signs the exchange with the request token and its secret plus the verifier from the
        // callback URL; the result also carries the user, which saveToken stores.
        mAccessToken = oauthApi.getAccessToken(mRequestToken.getOauthToken(), mRequestToken.getOauthTokenSecret(),
            verifier);
        mRequestToken = null;
        saveToken();
    }

    private void saveToken() {
        if (mPreferences == null) {
            // Thrown after mAccessToken has already been set, so the in-memory session stays
            // authorized even though nothing was persisted.
            throw new IllegalArgumentException("Should call init before working with token");
        }
        SharedPreferences.Editor editor = mPreferences.edit();

        User user = mAccessToken.getUser();
        OAuthToken token = mAccessToken.getToken();

        editor.putBoolean(PREF_KEY_FLICKR_LOGIN, true);
        editor.putString(PREF_KEY_OAUTH_TOKEN, token.getOauthToken());
        editor.putString(PREF_KEY_OAUTH_SECRET, token.getOauthTokenSecret());
        // Id and name are written only when present, so an earlier stored value is kept otherwise.
        if (user != null && user.getId() != null)
            editor.putString(PREF_USER_ID, user.getId());
        if (user != null && user.getUsername() != null)
            editor.putString(PREF_USER_NAME, user.getUsername());
        editor.commit();
    }

    /**
     * Rebuilds the access token from the stored token, secret, user name and id, with an empty
     * string for any key that is missing.
     */
    private OAuth loadAccessToken() {
        SharedPreferences preferences = mPreferences;
        String oauthTokenString = preferences.getString(PREF_KEY_OAUTH_TOKEN, "");
        String oauthTokenSecret = preferences.getString(PREF_KEY_OAUTH_SECRET, "");
        String userName = preferences.getString(PREF_USER_NAME, "");
        String userId = preferences.getString(PREF_USER_ID, "");

        User user = new User();
        user.setId(userId);
        user.setUsername(userName);

        OAuth oauth = new OAuth();
        oauth.setUser(user);
        oauth.setToken(new OAuthToken(oauthTokenString, oauthTokenSecret));

        return oauth;
    }
}
