/*
 * Static helpers that build a CrunchDialogBuilder, fill in a title, a message or custom body, and
 * buttons, then show the dialog at once and return it. Each button is wired by the builder, so a
 * click calls the given listener and then dismisses the dialog. The resource-id overload resolves
 * its strings and then delegates to the string version.
 */
package com.bratero.crunch.widget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.bratero.crunch.R;

public class CrunchAlertDialog {

  public final static String KEY_SELECTED_FILTER_TYPE = "selected-filter";

  /**
   * The single button uses the negative slot, so its listener receives BUTTON_NEGATIVE even though
   * the parameters call it positive.
   */
  @SuppressLint("NewApi")
  public static Dialog showManagerDialog(Context context,
      DialogInterface.OnClickListener positiveListener,
      String title, String text, String positiveBtnText) {
    CrunchDialogBuilder alertDialogBuilder = new CrunchDialogBuilder(context);
    alertDialogBuilder.setTitle(title);
    alertDialogBuilder
        .setMessage(text)
        .setNegativeButton(positiveBtnText, positiveListener)
        .create();
    return alertDialogBuilder.show();
  }

  /**
   * Two-button form: the positive and negative slots each get their own label and listener, and
   * the dialog is dismissed after either click.
   */
  @SuppressLint("NewApi")
  public static Dialog showManagerDialog(Context context, String title,
      String text, String positiveBtnText,
      DialogInterface.OnClickListener positiveListener, String negativeBtnText,
      DialogInterface.OnClickListener negativeListener) {
    CrunchDialogBuilder alertDialogBuilder = new CrunchDialogBuilder(context);
    alertDialogBuilder.setTitle(title);
    alertDialogBuilder
        .setMessage(text)
        .setPositiveButton(positiveBtnText, positiveListener)
        .setNegativeButton(negativeBtnText, negativeListener)
        .create();
    return alertDialogBuilder.show();
  }

  @SuppressLint("NewApi")
  public static Dialog showWornDialog(Context context,
      DialogInterface.OnClickListener listener,
      String title, String text, String btnText, boolean showTitleIcon) {
    CrunchDialogBuilder alertDialogBuilder = new CrunchDialogBuilder(context);
    alertDialogBuilder.setTitle(title);
    alertDialogBuilder
        .setMessage(text)
        .setNegativeButton(btnText, listener)
        .create();
    return alertDialogBuilder.show();
  }

  /**
   * Resolves the three string resources through the context and then delegates to the string
   * overload.
   */
  public static Dialog showWornDialog(Context context,
      DialogInterface.OnClickListener listener,
      int titleId, int textId, int btnTextId, boolean showTitleIcon) {
    String title = context.getString(titleId);
    String text = context.getString(textId);
    String btnText = context.getString(btnTextId);
    return showWornDialog(context, listener, title, text, btnText, showTitleIcon);
  }

  public static AlertDialog showCustomDialog(Context context,
      DialogInterface.OnClickListener listener,
      String title, String text, String btnText) {
    LayoutInflater li = LayoutInflater.from(context);
    CrunchDialogBuilder alertDialogBuilder = new CrunchDialogBuilder(context);
    // Inflating with the custom panel as parent gives the body that container's layout params.
    // attachToRoot is false because setCustomView adds the body itself.
    View promptView = li.inflate(R.layout.custom_dialog_body,
        alertDialogBuilder.getCustomViewParrent(), false);
    alertDialogBuilder.setTitle(title);
    alertDialogBuilder.setCustomView(promptView)
        .setNegativeButton(btnText, listener);
    return alertDialogBuilder.show();
  }
}
