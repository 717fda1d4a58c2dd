/*
 * Supplies the filter list's rows from a list of text and check pairs. For each position it
 * inflates one row layout, or reuses the recycled row, and fills that row's text view and check
 * view.
 */
package com.bratero.crunch.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bratero.crunch.R;

import java.util.List;

/**
 * Rows of the filter choices, each a title with a check mark; used by FilterActivity and
 * CrunchFilterDialog.
 */
public class FilterListAdapter extends BaseAdapter {

    /**
     * Both fields are final, so changing a row's check means putting a new instance into the list.
     */
    public static class FilterComboInfo {
        private final String text;
        private final boolean checked;

        public FilterComboInfo(String text, boolean checked) {
            this.text = text;
            this.checked = checked;
        }

        public String getText() {
            return text;
        }

        public boolean isChecked() {
            return checked;
        }

    }


    private final List<FilterComboInfo> mValues;
    private final Context mContext;

    public FilterListAdapter(Context context, List<FilterComboInfo> values) {
        // The caller's list is held, not copied; changes to it show once the adapter is told its
        // data changed.
        mValues = values;
        mContext = context;
    }

    @Override
    public int getCount() {
        return mValues.size();
    }

    @Override
    public Object getItem(int position) {
        return mValues.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable across changes to the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A null parent inflates without layout parameters from the list; a recycled view
            // skips this step.
            v = vi.inflate(R.layout.crunch_dialog_list_item, null);
        }

        TextView txt = (TextView) v.findViewById(R.id.crunch_text_view);
        View check = v.findViewById(R.id.crunch_check);

        FilterComboInfo filterInfo = mValues.get(position);
        String title = filterInfo.getText();
        txt.setText(title);
        // Both text and check state are set on every call, since a recycled convertView still
        // shows the previous row's values.
        check.setSelected(filterInfo.isChecked());

        return v;
    }
}
