/*
 * A ProgressDialog whose content view is wrapped in custom_dialog_layout. setTitle only records
 * the title, and setView reads it when building the wrapper. So a title set after setView does not
 * appear; with no title, the title area is hidden.
 */
package com.bratero.crunch.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bratero.crunch.R;

public class CrunchProgressDialog extends ProgressDialog {

  private CharSequence mTitle;

  public CrunchProgressDialog(Context context, int theme) {
    super(context, theme);
  }

  public CrunchProgressDialog(Context context) {
    super(context);
  }

  @Override
  public void setView(View view) {
    View dialogView = View.inflate(getContext(), R.layout.custom_dialog_layout, null);
    if (mTitle != null && mTitle.length() > 0) {
      TextView textView = (TextView) dialogView.findViewById(R.id.alertTitle);
      textView.setText(mTitle);
    } else {
      // A null or empty title hides the whole title area, not just its text.
      dialogView.findViewById(R.id.title_template).setVisibility(View.GONE);
    }
    ((FrameLayout) dialogView.findViewById(R.id.customPanel)).addView(view);
    super.setView(dialogView);
  }

  @Override
  public void setTitle(CharSequence title) {
    mTitle = title;
  }

  @Override
  public void setTitle(int titleId) {
    setTitle(getContext().getResources().getString(titleId));
  }
}
