package com.bratero.crunch.crunchuploadclients.twitter;

import android.content.Context;
import android.content.SharedPreferences;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

import org.apache.log4j.Logger;

/**
 * Process-wide singleton holding the Twitter client, the pending request token and the access
 * token. The access token is persisted in the "twitter_oauth" preferences. The client's host URLs
 * are twitter4j's, which its "twitter4j.*" system properties or twitter4j.properties may change.
 */
public class TwitterSession {
    static Logger logger = Logger.getLogger("TwitterSession");

    private static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    private static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

    private static final String PREFERENCE_NAME = "twitter_oauth";
    private static final String PREF_KEY_OAUTH_TOKEN = "oauth_token";
    private static final String PREF_KEY_OAUTH_SECRET = "oauth_token_secret";
    private static final String PREF_KEY_TWITTER_LOGIN = "isTwitterLogedIn";
    private static final String PREF_USER_ID = "userId";

    private static TwitterSession instance;

    private Twitter mTwitter;
    private AccessToken mAccessToken;
    private RequestToken mRequestToken;
    private SharedPreferences mPreferences;

    private TwitterSession() {
        mTwitter = createTwitter();
    }

    private static Twitter createTwitter() {
        ConfigurationBuilder builder = new ConfigurationBuilder()
                .setOAuthConsumerKey(CONSUMER_KEY)
                .setOAuthConsumerSecret(CONSUMER_SECRET);
        return new TwitterFactory(builder.build()).getInstance();
    }

    public synchronized static TwitterSession getActiveSession() {
        if (instance == null) {
            instance = new TwitterSession();
        }
        return instance;
    }

    /**
     * Later calls change nothing. A stored token is loaded only if the login flag is set.
     */
    public synchronized void init(Context context) {
        if (mPreferences == null) {
            mPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
            if (mPreferences.getBoolean(PREF_KEY_TWITTER_LOGIN, false)) {
                mAccessToken = new AccessToken(mPreferences.getString(PREF_KEY_OAUTH_TOKEN, ""),
                        mPreferences.getString(PREF_KEY_OAUTH_SECRET, ""), mPreferences.getLong(PREF_USER_ID, 0));
                mTwitter.setOAuthAccessToken(mAccessToken);
            }
        }
    }

    /**
     * Only checks that a token is held; it is not verified with the server.
     */
    public synchronized boolean isAuthorized() {
        return mAccessToken != null;
    }

    /**
     * The client, acting for the user once authorized. Making it does no network call.
     */
    public synchronized Twitter getTwitter() {
        return mTwitter;
    }

    public synchronized AccessToken getAccessToken() {
        return mAccessToken;
    }

    /**
     * The authorized user's id, or 0 when not authorized.
     */
    public synchronized long getUserID() {
        return mAccessToken != null ? mAccessToken.getUserId() : 0;
    }

    /**
     * Forgets the token and starts a fresh client, so that a new login can ask for a request token.
     */
    public synchronized void logOut() {
        mAccessToken = null;
        mRequestToken = null;
        mTwitter = createTwitter();
        if (mPreferences != null) {
            mPreferences.edit().remove(PREF_KEY_OAUTH_TOKEN).remove(PREF_KEY_OAUTH_SECRET)
                    .remove(PREF_KEY_TWITTER_LOGIN).remove(PREF_USER_ID).commit();
        }
    }

    /**
     * First step of the login: a request token for the given callback URL. Does network I/O.
     */
    public RequestToken generateRequestToken(String callback) throws TwitterException {
        Twitter twitter;
        synchronized (this) {
            twitter = mTwitter;
        }
        RequestToken requestToken = twitter.getOAuthRequestToken(callback);
        synchronized (this) {
            if (twitter == mTwitter) {
                mRequestToken = requestToken;
            }
        }
        return requestToken;
    }

    /**
     * The page where the user signs in; needs generateRequestToken first.
     */
    public synchronized String getAuthenticationUrl() {
        return mRequestToken.getAuthenticationURL();
    }

    /**
     * Last step of the login: exchanges the pending request token and the verifier the callback
     * received for the access token, and stores it. Does network I/O; needs init first.
     * Returns null, storing nothing, if logOut was called while the exchange ran.
     */
    public AccessToken generateAccessToken(String verifier) throws TwitterException {
        Twitter twitter;
        RequestToken requestToken;
        synchronized (this) {
            if (mPreferences == null) {
                throw new IllegalStateException("Should call init before working with token");
            }
            twitter = mTwitter;
            requestToken = mRequestToken;
        }
        AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
        return storeAccessToken(twitter, accessToken);
    }

    private synchronized AccessToken storeAccessToken(Twitter twitter, AccessToken accessToken) {
        if (twitter != mTwitter) {
            return null;
        }
        mAccessToken = accessToken;
        mRequestToken = null;
        mPreferences.edit()
                .putBoolean(PREF_KEY_TWITTER_LOGIN, true)
                .putString(PREF_KEY_OAUTH_TOKEN, mAccessToken.getToken())
                .putString(PREF_KEY_OAUTH_SECRET, mAccessToken.getTokenSecret())
                .putLong(PREF_USER_ID, mAccessToken.getUserId())
                .commit();
        logger.debug("generateAccessToken: authorized as " + mAccessToken.getScreenName());
        return mAccessToken;
    }
}
