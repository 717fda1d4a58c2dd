package com.bratero.crunch.crunchuploadclients.twitter;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.bratero.crunch.R;
import com.bratero.crunch.app.GalleryApp;
import com.bratero.crunch.crashlitics.Logger;
import com.bratero.crunch.crunchuploadclients.ShareClientManager;

import twitter4j.auth.AccessToken;

/**
 * Hosts the Twitter OAuth login in a WebView. It fetches a request token, shows the sign-in page,
 * and exchanges the verifier of the callback redirect for an access token, which TwitterSession
 * stores. Finishes with RESULT_OK once signed in, or RESULT_CANCELED on back, denial or failure.
 */
public class CSConnectionActivity extends ActionBarActivity {
    static Logger logger = Logger.getLogger(CSConnectionActivity.class);

    public static final String TWITTER_OAUTH_VERIFIER = "oauth_verifier";
    /**
     * Must match the callback passed when requesting the token. Twitter redirects to it with
     * oauth_verifier after sign-in, or with "denied" when the user refuses.
     */
    public static final String CALLBACK_SCHEME = "iceelerogallery-twitter";
    public static final String CALLBACK_URL = CALLBACK_SCHEME + "://callback";

    private WebView myWebView;

    private ProgressBar mProgressBar;

    private ShareClientManager mShareClientManager;

    @Override
    public void onBackPressed() {
        // Back first steps through WebView history. Only when no history is left does it cancel
        // the login.
        if (myWebView.canGoBack()) {
            myWebView.goBack();
        } else {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        myWebView.restoreState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        myWebView.saveState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_up);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);

        mShareClientManager = ((GalleryApp) getApplication()).getShareClientManager();

        myWebView = (WebView) findViewById(R.id.webview);
        myWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                setTitle(R.string.crunch_flickr_loading_title);
                if (progress == 100) {
                    mProgressBar.setVisibility(View.GONE);
                } else {
                    mProgressBar.setVisibility(View.VISIBLE);
                }
                mProgressBar.setProgress(progress);
            }
        });
        myWebView.setWebViewClient(new MyWebViewClient());

        // Earlier pages and form entries stay out of this login.
        myWebView.clearCache(true);
        myWebView.clearFormData();
        myWebView.clearHistory();

        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSaveFormData(false);

        // The access token can only be stored once the session has its preferences.
        TwitterSession.getActiveSession().init(getApplicationContext());
        // On recreation the WebView state comes back through onRestoreInstanceState.
        if (savedInstanceState == null) {
            new OAuthRequestTokenTask().execute();
        }
    }

    private void cancelLogin() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Trades the verifier for an access token and records the screen name as the connected
     * Twitter user.
     */
    private class OAuthAccessTokenTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            try {
                AccessToken token = TwitterSession.getActiveSession().generateAccessToken(params[0]);
                mShareClientManager.setUserName(ShareClientManager.ShareService.TWITTER, token.getScreenName());
                mShareClientManager.setConnected(ShareClientManager.ShareService.TWITTER, true);
            } catch (Exception e) {
                logger.warn("error during obtaining access token: " + e);
            }
            // The token is stored before the user name is recorded, so the session decides.
            return TwitterSession.getActiveSession().isAuthorized();
        }

        @Override
        protected void onPostExecute(Boolean authorized) {
            setResult(authorized ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Fetches a request token for CALLBACK_URL and loads its sign-in URL, or cancels when that
     * fails.
     */
    private class OAuthRequestTokenTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            try {
                TwitterSession.getActiveSession().generateRequestToken(CALLBACK_URL);
                return TwitterSession.getActiveSession().getAuthenticationUrl();
            } catch (Exception e) {
                logger.warn("error during obtaining request token: " + e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String url) {
            if (url != null) {
                myWebView.loadUrl(url);
            } else {
                cancelLogin();
            }
        }
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            logger.debug("shouldOverrideUrlLoading " + url);
            if (!url.startsWith(CALLBACK_URL)) {
                return super.shouldOverrideUrlLoading(view, url);
            }
            // The callback redirect is consumed here, never loaded. Without a verifier the user
            // denied access.
            String verifier = Uri.parse(url).getQueryParameter(TWITTER_OAUTH_VERIFIER);
            if (verifier != null) {
                new OAuthAccessTokenTask().execute(verifier);
            } else {
                cancelLogin();
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            logger.debug("received error from twitter " + errorCode + " description = " + description
                    + " failingUrl = " + failingUrl);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            setTitle(view.getTitle());
        }
    }
}
