/*
 * Runs a filter picker: the filter list is built from the current selection, and a tap returns the
 * chosen filter value to the caller and closes the screen. The selection comes from saved state if
 * there is any, otherwise from the SELECT_FILTER intent extra. List row i stands for filter value
 * i + 1, so rows line up with FILTER_ORIGINAL, FILTER_OPTIMIZED and FILTER_ON_CLOUD, and value 0
 * (FILTER_DISABLE) means no row is checked.
 */
package com.bratero.crunch.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.bratero.crunch.R;
import com.bratero.crunch.widget.FilterListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilterActivity extends Activity {

    public static final String SELECT_FILTER = "SelectFilter";
    public static final String REQUEST_CODE = "RequestCode";
    public static final String RESULT_FILTER = "ResultFilter";
    /**
     * Zero is also the value of Activity.RESULT_CANCELED, so the cancel button's result code looks
     * like a cancel to the caller.
     */
    public static final int FILTER_DISABLE = 0;
    public static final int FILTER_ORIGINAL = FILTER_DISABLE + 1;
    public static final int FILTER_OPTIMIZED = FILTER_ORIGINAL + 1;
    public static final int FILTER_ON_CLOUD = FILTER_OPTIMIZED + 1;
    public static final int RESULT_NEED_RESTART = 100;

    /**
     * Order matters: index i of this list is the title for filter value i + 1, as used by
     * prepareList and the click handler.
     */
    private static final List<Integer> filterTitles = Arrays.asList(
            R.string.filter_original,
            R.string.filter_optimized,
            R.string.filter_on_cloud
    );

    private static final String SELECTED_VALUE_KEY = "SelectedValueKey";
    private int mSelectedValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter_dialog);

        ListView filterSelector = (ListView) findViewById(R.id.filterList);

        // Defaults to FILTER_DISABLE, so no row is checked when neither saved state nor extras
        // carry a value; a missing SELECT_FILTER key also reads as 0.
        mSelectedValue = 0;
        if (savedInstanceState != null) {
            // first try to recover selection during app's back/forward callstack
            mSelectedValue = savedInstanceState.getInt(SELECTED_VALUE_KEY, FILTER_DISABLE);
        } else {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                mSelectedValue = extras.getInt(SELECT_FILTER);
            }
        }


        List<FilterListAdapter.FilterComboInfo> filterList = prepareList(mSelectedValue);
        FilterListAdapter arrayAdapter = new FilterListAdapter(this, filterList);
        filterSelector.setAdapter(arrayAdapter);
        filterSelector.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Converts the zero-based row to a filter value, e.g. tapping the second row
                // (position 1) passes FILTER_OPTIMIZED (2).
                FilterActivity.this.onPrivacyClicked(position + 1);
            }
        });
        Button cancelBtn = (Button) findViewById(R.id.btnCancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FilterActivity.this.setResult(FILTER_DISABLE);
                FilterActivity.this.finish();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt(SELECTED_VALUE_KEY, mSelectedValue);
    }

    /**
     * create filter list entries, marking the one equal to checkedValue as checked
     */
    private List<FilterListAdapter.FilterComboInfo> prepareList(int checkedValue) {
        List<FilterListAdapter.FilterComboInfo> privacyList = new ArrayList<FilterListAdapter.FilterComboInfo>();
        FilterListAdapter.FilterComboInfo filterInfo;
        for (int i = 0; i < filterTitles.size(); i++) {
            String title = getString(filterTitles.get(i));
            // Checked only when the value matches this row, e.g. checkedValue 3 checks the third
            // row (FILTER_ON_CLOUD); checkedValue 0 checks none.
            filterInfo = new FilterListAdapter.FilterComboInfo(title, (checkedValue == (i + 1)));
            privacyList.add(filterInfo);
        }
        return privacyList;
    }

    private void onPrivacyClicked(int filterValue) {
        // clicking the already selected filter turns filtering off
        if (mSelectedValue == filterValue) {
            filterValue = FILTER_DISABLE;
        }
        Intent data = new Intent();
        data.putExtra(RESULT_FILTER, filterValue);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        setResult(RESULT_NEED_RESTART);
        finish();
    }
}
