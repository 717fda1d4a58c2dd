/*
 * Shows a web page inside the app under a toolbar, and keeps in-page navigation and mail links
 * within this screen. onCreate takes the address from the launching intent, sets up the WebView
 * and loads the page. The chrome client drives the progress bar and a loading title. The view
 * client sends mail links to an email chooser, then puts the page title in place once loading
 * ends. The back key, the toolbar's up arrow and the Home item all step back through the WebView's
 * history before the activity closes.
 */
package com.bratero.crunch.widget;

import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.bratero.crunch.R;
import com.bratero.crunch.settings.ContacrUsHelper;

import org.apache.log4j.Logger;

public class CustomWebViewActivity extends ActionBarActivity {
    private static Logger logger = Logger.getLogger( "CustomWebViewActivity" );

    /**
     * Intent extra name for the page address; when it is absent, onCreate falls back to the
     * intent's data URI.
     */
    public static String KEY_URL = "url";
    /**
     * Matched as a substring, so any URL containing this text anywhere opens the contact-us mail
     * chooser instead of loading.
     */
    private static final String MAUIL_TO_URL = "emails";
    private ProgressBar mProgressBar;

    private WebView myWebView;

    @Override
    public void onBackPressed() {
        // Walks the WebView's own back list first, so leaving the screen takes one press per page
        // visited.
        if (myWebView.canGoBack()) {
            myWebView.goBack();
        } else {
            super.onBackPressed();

            finish();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the WebView's back/forward list from the bundle that onSaveInstanceState
        // filled.
        myWebView.restoreState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        myWebView.saveState(outState);
    }

    public static Intent newEmailIntent(Context context, String address, String subject, String body) {
        // The address travels in the mailto URI, while subject and body go as extras; wrapping the
        // intent in a chooser makes the user pick an email client.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto",address, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        return Intent.createChooser(intent, "Choose an Email client");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;

        switch (item.getItemId()) {

            // Respond to the action bar's Up/Home button
            case android.R.id.home: {
                // Home/Up reuses the back logic, so it also steps back through pages before
                // closing.
                onBackPressed();
                result = true;
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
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
            public void onClick(View view) {
                onBackPressed();
            }
        });

        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // Starts empty; a launching intent replaces it with the KEY_URL extra or, without one,
        // with its data URI.
        String url = "";
        Intent intent = getIntent();
        if (intent != null) {
            url = intent.getStringExtra(KEY_URL);
            if (url == null) {
                url = intent.getData().toString();
            }
        }

        myWebView = (WebView) findViewById(R.id.webview);
        myWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Each progress tick shows the loading title; onPageFinished later swaps in the
                // page's own title.
                CustomWebViewActivity.this.setTitle(R.string.crunch_flickr_loading_title);
                // The bar is hidden only at full progress; onPageFinished also hides it in case
                // 100 is never reported.
                if (newProgress == 100) {
                    mProgressBar.setVisibility(View.GONE);
                } else {
                    mProgressBar.setVisibility(View.VISIBLE);
                }
                mProgressBar.setProgress(newProgress);
            }
        });

        myWebView.setWebViewClient(new MyWebViewClient());
        // Clearing cache, stored form data and history before the first load makes each opening
        // start without leftovers from earlier pages.
        myWebView.clearCache(true);
        myWebView.clearFormData();
        myWebView.clearHistory();
        myWebView.setInitialScale(100);
        WebSettings settings = myWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSaveFormData(false);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        // Overview mode with a wide viewport fits the page's layout width to the screen, and zoom
        // is turned off just above.
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        myWebView.loadUrl(url);
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true tells the WebView not to load the URL itself, so both mail branches
            // consume the link.
            boolean result = true;

            // Checked before the mailto test, so a mailto link containing the substring goes to
            // the contact helper.
            if (url.contains(MAUIL_TO_URL)) {
                ContacrUsHelper.openContactUsMailChooser(CustomWebViewActivity.this);
            } else if (url.startsWith("mailto:")) {

                // MailTo splits the link into recipient, subject and body for the chooser intent.
                MailTo mt = MailTo.parse(url);
                Intent intent = newEmailIntent(CustomWebViewActivity.this,
                        mt.getTo(), mt.getSubject(), mt.getBody());
                startActivity(intent);
            } else {
                // Every other URL gets the default WebViewClient decision.
                result = super.shouldOverrideUrlLoading(view, url);
            }

            return result;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mProgressBar.setVisibility(View.GONE);
            // Replaces the loading title with the finished page's title.
            CustomWebViewActivity.this.setTitle(view.getTitle());
        }
    }
}
