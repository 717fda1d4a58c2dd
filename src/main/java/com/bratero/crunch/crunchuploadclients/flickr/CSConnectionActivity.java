/*
 * Runs the Flickr OAuth sign-in inside a WebView and reports the outcome through the activity
 * result. On a fresh start onCreate prepares the shared FlickrSession and runs
 * OAuthRequestTokenTask, which fetches a request token and loads the authorization page.
 * MyWebViewClient watches every navigation; when a URL carries an oauth_verifier it hands it to
 * OAuthAccessToken, which exchanges it for an access token, marks Flickr as connected in the
 * ShareClientManager and finishes with RESULT_OK or RESULT_CANCELED. After each page load a script
 * is injected so the page's cancel control calls back into WebAppInterface and ends the activity
 * cancelled.
 */
package com.bratero.crunch.crunchuploadclients.flickr;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.googlecode.flickrjandroid.oauth.OAuthToken;
import com.bratero.crunch.R;
import com.bratero.crunch.app.GalleryApp;
import com.bratero.crunch.crunchuploadclients.ShareClientManager;
import com.bratero.crunch.iceutil.FlurryHelper;
import com.bratero.crunch.iceutil.MixpanelHelper;

import org.apache.log4j.Logger;

public class CSConnectionActivity extends ActionBarActivity {
    static Logger logger = Logger.getLogger("CSFlickrConnectionActivity");

    private static final String FLICKR_URL = "yahoo.com";
    private static final String YAHOO_HOME = "www.yahoo.com";
    /**
     * Name under which WebAppInterface is exposed to page scripts; CANCEL_BTN_SCR calls
     * Crunch.finishActivity, so the two must stay in step.
     */
    private static final String JS_INTERFACE_NAME = "Crunch";
    // Rewires the page's cancel control so that it closes this activity.
    private static final String CANCEL_BTN_SCR =
        "javascript: { try { var cnl = document.getElementById('auth-disallow'); if ( null != cnl ) { cnl.setAttribute('href','javascript:Crunch.finishActivity();'); } else { cnl = document.querySelector('input[value=\"NO THANKS\"]'); cnl.setAttribute('onclick','javascript:Crunch.finishActivity();');} } catch(e) {;} }";

    private final static String MARKET_URL = "market://details?id=";
    private final static String MARKET_WEB_URL = "https://play.google.com/store/apps/details?id=com.yahoo.mobile.client.android.flickr";

    public static final String FLICKR_OAUTH_VERIFIER = "oauth_verifier";
    /**
     * The request token is generated with CALLBACK_URL, so after authorization the page navigates
     * to this scheme with the verifier in its query, which shouldOverrideUrlLoading intercepts.
     */
    public static final String CALLBACK_SCHEME = "iceelerogallery-flickr";
    public static final String CALLBACK_URL = CALLBACK_SCHEME + "://callback";

    private WebView myWebView;

    private ProgressBar mProgressBar;

    private ShareClientManager mShareClientManager;

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's own page history; only when there is nothing to go back
        // to does the sign-in end as cancelled.
        if (myWebView.canGoBack()) {
            myWebView.goBack();
        } else {
            super.onBackPressed();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the page history saved in onSaveInstanceState; onCreate skips starting a new
        // token request in that case, so the restored page is kept.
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
        // Progress runs from 0 to 100; the bar stays visible while loading and is hidden once a
        // page reports 100.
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

        myWebView.addJavascriptInterface(new WebAppInterface(this), JS_INTERFACE_NAME);

        // Starts from an empty cache, form data and history so nothing from an earlier sign-in is
        // reused, and setSaveFormData(false) below keeps typed credentials out of the form store.
        myWebView.clearCache(true);
        myWebView.clearFormData();
        myWebView.clearHistory();

        WebSettings webSettings = myWebView.getSettings();
        // JavaScript is needed both for the sign-in page itself and for the injected cancel script
        // that calls WebAppInterface.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSaveFormData(false);

        // init must run before any token is generated, because saving the access token needs the
        // session's preferences.
        FlickrSession.getActiveSession().init(getApplicationContext());
        if (savedInstanceState == null) {
            new OAuthRequestTokenTask().execute();
        }
    }

    /**
     * Exchanges the verifier for an access token off the UI thread, finishing the activity in
     * onPostExecute once a result has been set.
     */
    private class OAuthAccessToken extends AsyncTask<String, Void, Void> {
        private String name;

        @Override
        protected Void doInBackground(String... params) {
            String verifier = params[0];
            int i = 0;
            // Up to three attempts, sleeping one second after each failure; an interrupt during
            // the sleep stops retrying early.
            while (i < 3) {
                try {
                    FlickrSession.getActiveSession().generateAccessToken(verifier);
                    logger.debug("obtain flickr acess token");
                    name = FlickrSession.getActiveSession().getUser().getUsername();
                    mShareClientManager.setUserName(ShareClientManager.ShareService.FLICKR, name);
                    mShareClientManager.setConnected(ShareClientManager.ShareService.FLICKR, true);
                    setResult(Activity.RESULT_OK);
                    return null;

                } catch (Exception e) {
                    logger.warn("error during obtaing access token: " + e);
                    OAuthToken token = FlickrSession.getActiveSession().getRequestToken();
                    logger.debug("verifier = " + verifier);
                    logger.debug("requestToken = " + token.getOauthToken());
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException interrupted) {
                    break;
                }
                i++;
            }
            // Reached only when every attempt threw or the sleep was interrupted.
            MixpanelHelper.trackFlickrAuthorization(CSConnectionActivity.this);
            FlurryHelper.trackFlickrAuthorization(CSConnectionActivity.this);
            // generateAccessToken sets the access token before it saves it, so a later step in the
            // attempt may have thrown after the token was obtained; this check still accepts that
            // session.
            if (FlickrSession.getActiveSession().isAuthorized()) {
                name = FlickrSession.getActiveSession().getUser().getUsername();
                mShareClientManager.setUserName(ShareClientManager.ShareService.FLICKR, name);
                mShareClientManager.setConnected(ShareClientManager.ShareService.FLICKR, true);
                setResult(Activity.RESULT_OK);
            } else {
                // Order matters: logOut clears the stored token through the old instance's
                // preferences, then resetSession drops it, and init gives the new instance
                // preferences again; with the login flag removed it loads no token.
                FlickrSession.getActiveSession().logOut();
                FlickrSession.resetSession();
                FlickrSession.getActiveSession().init(getApplicationContext());
                setResult(Activity.RESULT_CANCELED);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            finish();
        }
    }

    /**
     * Requests a fresh request token and builds the authorization URL from it; the URL depends on
     * the request token stored by generateRequestToken, so the two calls must stay in this order.
     */
    private class OAuthRequestTokenTask extends AsyncTask<Void, Void, Void> {
        private String url;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                FlickrSession flickr = FlickrSession.getActiveSession();
                FlickrSession.getActiveSession().generateRequestToken(CALLBACK_URL);
                url = flickr.getAuthenticationUr();
            } catch (Exception e) {
                logger.warn("error during obtaing request token: " + e.getMessage());
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread, where the WebView may be used.
            myWebView.loadUrl(url);
        }
    }

    public class WebAppInterface {
        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        /**
         * The annotation is what lets page scripts call this method through the JS_INTERFACE_NAME
         * object.
         */
        @JavascriptInterface
        public void finishActivity() {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            logger.debug("shouldOverrideUrlLoading " + url);
            try {
                Uri uri = Uri.parse(url);
                String verifier = uri.getQueryParameter(FLICKR_OAUTH_VERIFIER);
                if (verifier != null) {
                    new OAuthAccessToken().execute(verifier);
                    return true;
                }
            } catch (UnsupportedOperationException ex) {
                logger.debug("received exception during parse of uri" + ex);
            }

            // Landing on this page restarts the flow with a new request token; a store link is
            // swapped for the web store page since the market scheme is not loaded here.
            if (url.contains(YAHOO_HOME)) {
                new OAuthRequestTokenTask().execute();
            } else if (url.contains(MARKET_URL)) {
                myWebView.loadUrl(MARKET_WEB_URL);
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            logger.debug("received error from flickr " + errorCode + " description = " + description + " failingUrl = "
                + failingUrl);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            logger.debug("onPageFinished: url = " + url);
            super.onPageFinished(view, url);
            setTitle(view.getTitle());
            // The page's document is replaced on each load, so the cancel script has to be
            // injected again after every finished page.
            myWebView.loadUrl(CANCEL_BTN_SCR);
        }
    }
}
