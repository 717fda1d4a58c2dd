/*
 * Shows an about screen with the app version and a list of libraries, and makes the list's links
 * open in CustomWebViewActivity instead of an outside app. onCreate sets up the toolbar, writes
 * the version line and gives the list view a LinkMovementMethod. onResume then rebuilds the list
 * text from an HTML string resource each time the screen returns. onResume depends on onCreate
 * having already assigned twLibsText.
 */
package com.bratero.crunch.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.bratero.crunch.R;
import com.bratero.crunch.iceutil.Utils;
import com.bratero.crunch.widget.CustomWebViewActivity;

public class VersionFragment extends ActionBarActivity {

  /**
   * Assigned in onCreate and filled in onResume, which always runs after it.
   */
  TextView twLibsText;

  @Override protected void onResume() {
    super.onResume();

    SpannableStringBuilder strBuilder = new SpannableStringBuilder(
        Html.fromHtml(getString(R.string.pref_version_libs_list)));
    // Html.fromHtml turns each anchor in the resource into a URLSpan; this collects every one of
    // them across the whole text.
    URLSpan[] spans = strBuilder.getSpans(0, strBuilder.length(), URLSpan.class);

    // Replace the links so they open in the in-app web view instead of the browser
    for (final URLSpan span : spans) {
      // Start, end and flags must be read before removeSpan, because a detached span reports -1
      // positions.
      int start = strBuilder.getSpanStart(span);
      int end = strBuilder.getSpanEnd(span);
      int flags = strBuilder.getSpanFlags(span);
      strBuilder.removeSpan(span);
      ClickableSpan myActivityLauncher = new ClickableSpan() {
        @Override public void onClick(View view) {
          Intent browserIntent = new Intent(VersionFragment.this, CustomWebViewActivity.class);
          // span is final, so each handler keeps the URL of its own link.
          browserIntent.putExtra(CustomWebViewActivity.KEY_URL, span.getURL());
          startActivity(browserIntent);
        }
      };
      strBuilder.setSpan(myActivityLauncher, start, end, flags);
    }

    twLibsText.setText(strBuilder);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.pref_version);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    toolbar.setNavigationIcon(R.drawable.ic_up);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        onBackPressed();
      }
    });

    TextView twUpperPart = (TextView) findViewById(R.id.tw_about);
    twLibsText = (TextView) findViewById(R.id.libs_list_text);

    // %s takes the string from Utils.getAppVersion, and <br> splits the text into two lines once
    // it passes through Html.fromHtml.
    String details = "Version: %s <br>\u00a9 2015 Example Corp.";
    twUpperPart.setText(Html.fromHtml(String.format(details, Utils.getAppVersion(this))));

    // Without a movement method, taps on the ClickableSpans set in onResume would not reach their
    // onClick.
    twLibsText.setMovementMethod(LinkMovementMethod.getInstance());
  }
}
