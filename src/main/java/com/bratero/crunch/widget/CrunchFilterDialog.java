/*
 * Shows a dialog listing three filter choices. The current choice is kept in static fields,
 * numbered from 1, with 0 meaning no filter. Tapping an item selects it, or clears it if it was
 * already selected. The tap then passes the new value to the hosting GalleryActivity's
 * callRefilter and cancels the dialog. The check mark for each row comes from values, which
 * compares the stored choice against each position.
 */
package com.bratero.crunch.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bratero.crunch.R;
import com.bratero.crunch.app.GalleryActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CrunchFilterDialog {

  /**
   * Active filter number: 0 for none, otherwise a 1-based index into filterTitles. It is shared by
   * all dialogs and persists between them.
   */
  public static int result;

  public static int resultChecked;

  private static final List<Integer> filterTitles = Arrays.asList(
      R.string.filter_original,
      R.string.filter_optimized,
      R.string.filter_on_cloud);

  /**
   * The context must be a GalleryActivity, because the item click casts it. The returned value is
   * the choice before this dialog opened, since taps happen later.
   */
  public static int showFilter(final Activity context,
      DialogInterface.OnClickListener listener,
      String title, String btnText) {
    LayoutInflater li = LayoutInflater.from(context);
    CrunchDialogBuilder alertDialogBuilder;
    alertDialogBuilder = new CrunchDialogBuilder(context);
    View promptView = li.inflate(R.layout.filter_list,
        alertDialogBuilder.getCustomViewParrent(), false);
    alertDialogBuilder.setTitle(title);
    alertDialogBuilder.setCustomView(promptView)
        .setNegativeButton(btnText, listener);
    ListView itemList = (ListView) promptView.findViewById(R.id.list_to_choose);
    List<FilterListAdapter.FilterComboInfo> values = values(context, result);
    final AlertDialog dialog = alertDialogBuilder.show();
    itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position,
          long id) {
        if (context != null && !context.isFinishing()) {

          // Tapping the checked item turns the filter off. For example, with resultChecked at 2,
          // tapping position 1 resets both fields to 0, while tapping position 0 sets both to 1.
          if (resultChecked == position + 1) {
            resultChecked = 0;
            result = 0;
          } else {
            resultChecked = position + 1;
            result = position + 1;
          }
          ((GalleryActivity) context).callRefilter(result);
          dialog.cancel();
        }

      }
    });
    itemList.setAdapter(new FilterListAdapter(context, values));
    return result;
  }

  /**
   * Builds one row per title and marks the row whose 1-based position equals checked. For example,
   * checked 2 marks the second title; 0 marks none.
   */
  private static List<FilterListAdapter.FilterComboInfo> values(Context context, int checked) {
    List<FilterListAdapter.FilterComboInfo> privacyList = new ArrayList<FilterListAdapter.FilterComboInfo>();
    for (int i = 0; i < filterTitles.size(); i++) {
      String title = context.getString(filterTitles.get(i));
      FilterListAdapter.FilterComboInfo info = new FilterListAdapter.FilterComboInfo(title, checked == i + 1);
      privacyList.add(info);
    }
    return privacyList;
  }

}
