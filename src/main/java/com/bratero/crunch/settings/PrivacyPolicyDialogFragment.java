/*
 * Dialog fragment that shows a web page. The caller must supply arguments with TITLE for the
 * dialog title and CONTENT holding the URL to load. onCreateView builds the WebView and starts
 * loading, the load progress drives the hosting activity's progress bar, and onDismiss stops
 * loading.
 */
package com.bratero.crunch.settings;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bratero.crunch.R;

public class PrivacyPolicyDialogFragment extends DialogFragment {

  public static final String TITLE = "title";
  public static final String CONTENT = "content";

  private WebView wv = null;


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Arguments must be set before the dialog is shown; without them this line throws.
    getDialog().setTitle(getArguments().getString(TITLE));

    View v = inflater.inflate(R.layout.webview_dialog_preference, null);
    wv = (WebView) v.findViewById(R.id.webView);

    initWebView(wv);
    wv.setWebChromeClient(new WebChromeClient() {

      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        // WebView progress runs from 0 to 100, while Activity.setProgress expects 0 to 10000, so
        // 50 percent becomes 5000.
        getActivity().setProgress(newProgress * 100);
      }
    });
    wv.loadUrl(getArguments().getString(CONTENT));

    return v;
  }

  private void initWebView(WebView wv) {
    wv.getSettings().setJavaScriptEnabled(true);
    
    // Clearing the cache, including disk files, makes each opening fetch the page fresh.
    wv.clearCache(true);
    wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
   
    // Installing a WebViewClient keeps link navigation inside this WebView instead of handing it
    // to another app.
    wv.setWebViewClient(new MyWebViewClient());
  }
 
  @Override
  public void onDismiss(DialogInterface dialog) {
    // wv is set in onCreateView. Stopping it before dismissal ends any page load still in
    // progress.
    wv.stopLoading();
    super.onDismiss(dialog);
    Log.e("MyDialogFragment", "onDismiss");
  }

  private class MyWebViewClient extends WebViewClient {

    @Override
    public void onReceivedError(WebView view, int errorCode,
        String description, String failingUrl) {
      Log.e("MyWebViewClient", failingUrl);
    }
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.d("MyWebViewClient", url);
        // The base method returns false, so the WebView loads the URL itself; this override only
        // logs it.
        return super.shouldOverrideUrlLoading(view, url);
    }

  }
}
