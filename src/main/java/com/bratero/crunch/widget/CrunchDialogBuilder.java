/*
 * An AlertDialog.Builder that swaps the platform dialog layout for custom_dialog_layout, set
 * through setView in the constructor. The overridden setters write straight into that layout's
 * views and make the matching panel visible. Button setters install click handlers that call the
 * optional listener with the matching DialogInterface constant and then dismiss mAlertDialog.
 * create and show store the dialog they produce in mAlertDialog, which is how the handlers reach
 * it.
 */
package com.bratero.crunch.widget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratero.crunch.R;

public class CrunchDialogBuilder extends AlertDialog.Builder {

  /**
   * Dialog produced by the latest create or show call; the button handlers pass it to listeners
   * and dismiss it.
   */
  private AlertDialog mAlertDialog;

  private View mDialogView;

  private TextView mTitle;

  private TextView mMessage;

  private ImageView mIcon;

  private View mDivider;

  private View mTopPanel;

  private View mBottomPanel;

  private Button mPositiveButton;

  private Button mNegativeButton;

  private Button mNeutralButton;

  public CrunchDialogBuilder(Context context) {
    super(context);
    // Inflated without a parent because the builder hosts it through setView. The view lookups
    // below then cache the parts that the setters fill.
    mDialogView = View.inflate(context, R.layout.custom_dialog_layout, null);
    setView(mDialogView);
    mTitle = (TextView) mDialogView.findViewById(R.id.alertTitle);
    mMessage = (TextView) mDialogView.findViewById(R.id.message);
    mIcon = (ImageView) mDialogView.findViewById(R.id.icon);
    mDivider = mDialogView.findViewById(R.id.titleDivider);
    mTopPanel = mDialogView.findViewById(R.id.topPanel);
    mBottomPanel = mDialogView.findViewById(R.id.bottom_panel);
    mPositiveButton = (Button) mDialogView.findViewById(R.id.positive_button);
    mNegativeButton = (Button) mDialogView.findViewById(R.id.negative_button);
    mNeutralButton = (Button) mDialogView.findViewById(R.id.neutral_button);
  }

  public CrunchDialogBuilder setDividerColor(String colorString) {
    mTopPanel.setVisibility(View.VISIBLE);
    // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
    mDivider.setBackgroundColor(Color.parseColor(colorString));
    return this;
  }

  @Override
  public CrunchDialogBuilder setTitle(CharSequence text) {
    mTopPanel.setVisibility(View.VISIBLE);
    mTitle.setText(text);
    return this;
  }

  @Override
  public CrunchDialogBuilder setTitle(int resId) {
    String text = getContext().getString(resId);
    return setTitle(text);
  }

  public CrunchDialogBuilder setTitleColor(String colorString) {
    mTopPanel.setVisibility(View.VISIBLE);
    mTitle.setTextColor(Color.parseColor(colorString));
    return this;
  }

  @Override
  public CrunchDialogBuilder setMessage(int textResId) {
    mMessage.setVisibility(View.VISIBLE);
    mMessage.setText(textResId);
    return this;
  }

  @SuppressLint("NewApi")
  @Override
  public CrunchDialogBuilder setMessage(CharSequence text) {
    mMessage.setVisibility(View.VISIBLE);
    if (Build.VERSION.SDK_INT >= 17) {
      mMessage.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
    } else {
      mMessage.setGravity(Gravity.CENTER);
    }
    mMessage.setText(text);
    return this;
  }

  @Override
  public CrunchDialogBuilder setIcon(int drawableResId) {
    mIcon.setImageResource(drawableResId);
    mIcon.setVisibility(View.VISIBLE);
    return this;
  }

  @Override
  public CrunchDialogBuilder setIcon(Drawable icon) {
    mIcon.setImageDrawable(icon);
    return this;
  }

  /**
   * Adds to the customPanel frame, so each call adds one more child.
   */
  public CrunchDialogBuilder setCustomView(View customView) {
    ((FrameLayout) mDialogView.findViewById(R.id.customPanel))
        .addView(customView);
    return this;
  }

  /**
   * Returns the same frame that setCustomView fills, so callers can inflate a body with matching
   * layout params before adding it.
   */
  public ViewGroup getCustomViewParrent() {
    return (FrameLayout) mDialogView.findViewById(R.id.customPanel);
  }

  @Override
  public CrunchDialogBuilder setPositiveButton(CharSequence text,
      final DialogInterface.OnClickListener listener) {
    mBottomPanel.setVisibility(View.VISIBLE);
    mPositiveButton.setVisibility(View.VISIBLE);
    mPositiveButton.setText(text);
    mPositiveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          listener.onClick(mAlertDialog, DialogInterface.BUTTON_POSITIVE);
        }
        // Dismisses after the listener runs, whether or not a listener was given.
        mAlertDialog.dismiss();
      }
    });
    return this;
  }

  @Override
  public AlertDialog.Builder setPositiveButton(int textId,
      DialogInterface.OnClickListener listener) {
    // Resolves the string and then uses the CharSequence overload, which installs the custom click
    // handling.
    return setPositiveButton(getContext().getResources().getString(textId), listener);
  }

  @Override
  public AlertDialog.Builder setNegativeButton(int textId,
      DialogInterface.OnClickListener listener) {
    return setNegativeButton(getContext().getResources().getString(textId), listener);
  }

  @Override
  public AlertDialog.Builder setNegativeButton(CharSequence text,
      final DialogInterface.OnClickListener listener) {
    mBottomPanel.setVisibility(View.VISIBLE);
    mNegativeButton.setVisibility(View.VISIBLE);
    mNegativeButton.setText(text);
    mNegativeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          listener.onClick(mAlertDialog, DialogInterface.BUTTON_NEGATIVE);
        }
        mAlertDialog.dismiss();
      }
    });
    return this;
  }

  @Override
  public AlertDialog.Builder setNeutralButton(CharSequence text,
      final DialogInterface.OnClickListener listener) {
    mBottomPanel.setVisibility(View.VISIBLE);
    mNeutralButton.setVisibility(View.VISIBLE);
    mNeutralButton.setText(text);
    mNeutralButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                          if (listener != null) {
                                            listener.onClick(mAlertDialog,
                                                DialogInterface.BUTTON_NEUTRAL);
                                          }
                                          mAlertDialog.dismiss();
                                        }
                                      }
    );
    return this;
  }

  @Override
  public AlertDialog.Builder setNeutralButton(int textId,
      DialogInterface.OnClickListener listener) {
    return setNeutralButton(getContext().getResources().getString(textId), listener);
  }

  public AlertDialog create() {
    mAlertDialog = super.create();
    return mAlertDialog;
  }

  /**
   * A non-empty title makes the top panel visible. The parent's show goes through the overridden
   * create, so mAlertDialog is assigned before any button can be clicked.
   */
  public AlertDialog show() {
    if (!mTitle.getText().equals("")) {
      mDialogView.findViewById(R.id.topPanel).setVisibility(View.VISIBLE);
    }
    mAlertDialog = super.show();
    return mAlertDialog;
  }

}
