/*
 * Base screen for list pickers. It binds a list, a search field and an adapter, and passes item
 * clicks, reaching the end of the list, and search-text watchers to the presenter. It then renders
 * what the presenter sends back: rows, toasts, errors and the chosen result. Subclasses set a
 * layout with the expected ids and call bindCommonViews before the list, adapter or search field
 * is used.
 */
package com.bratero.crunch.crunchuploadclients;

import android.content.Context;
import android.content.Intent;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bratero.crunch.R;
import com.bratero.crunch.crashlitics.Logger;
import com.bratero.crunch.crunch.mvp.AbstractPresenterActionBarActivity;
import com.bratero.crunch.crunch.mvp.SearchQueryPresentersModule;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.List;

public abstract class PickerActivity extends AbstractPresenterActionBarActivity implements SearchQueryPresentersModule.SearchQueryView, PickerPresenter.PickerPresenterView {

    public static final String RESULT_DATA = "RESULT";
    /**
     * Error codes placed in UILoadingError by converters and checked in showError.
     */
    public static final int NO_LOCATION_AND_SEATCH_QUERY = 1;
    public static final int NO_NETWOKR = 2;
    static Logger logger = Logger.getLogger(PickerActivity.class);

    private ListView mListView;
    private EditText mSearchEditText;
    private PickersAdapter mAdapter;

    /**
     * Must run after setContentView. mDataListener is a field initializer, so it is already set
     * when the adapter gets it here.
     */
    protected void bindCommonViews() {
        mAdapter = new PickersAdapter(this, mDataListener);
         mListView = (ListView) findViewById(R.id.lsit);
         mListView.setAdapter(mAdapter);
         mSearchEditText = (EditText) findViewById(R.id.search_query_text_view);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked list position is passed straight to the presenter as the item index.
                getPresenter().onItemSelected(position);
            }
        });
     }

    @SuppressWarnings("unchecked")
    @Override
    protected PickerPresenter<FacebookCommonGraphObject> getPresenter() {
        return (PickerPresenter<FacebookCommonGraphObject>) super.getPresenter();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        // The Up arrow cancels the picker and closes it.
        case android.R.id.home:
            setResult(RESULT_CANCELED);
            finish();
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }

    @Override
    protected PickerPresenter.PickerPresenterView getPresenterView() {
        return this;
    }

    @Override
    public void register(final TextWatcher watcher) {
        // Watchers from presenter modules attach to the search field, which is set only in
        // bindCommonViews, so that must run first.
        mSearchEditText.addTextChangedListener(watcher);
    }

    @Override
    public void unregister(TextWatcher watcher) {
        mSearchEditText.removeTextChangedListener(watcher);
    }

    private PickersAdapter.OnDataEndedListener mDataListener = new PickersAdapter.OnDataEndedListener() {

        @Override
        public void onDataEnded() {
            getPresenter().onDataEnded();
        }
    };

    @Override
    public void showError(UILoadingError error) {
        switch (error.getErrorCode()) {
        // No network closes the picker as canceled; other codes are ignored here and left to
        // subclasses.
        case NO_NETWOKR:
            setResult(RESULT_CANCELED);
            finish();
            break;
        default:
            break;
        }
    }

    protected ListView getListView() {
        return mListView;
    }

    protected PickersAdapter getAdapter() {
        return mAdapter;
    }

    public static class PickersAdapter extends BaseAdapter {
    
        public interface OnDataEndedListener {
            void onDataEnded();
        }
    
        private final Context mContext;
        private final LayoutInflater mInflater;
        private final OnDataEndedListener mListener;
        
        private List<UIBasicListItem> data;
        private boolean mMultyChoise = false;
    
        public PickersAdapter(Context context, OnDataEndedListener listener) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            mListener = listener;
        }
        
        public void setMultyChoise(boolean multyChoise) {
            mMultyChoise = multyChoise;
        }
    
        @Override
        public int getCount() {
            // Before any data is set, the list has zero rows.
            return data != null ? data.size() : 0;
        }
    
        @Override
        public UIListItem getItem(int position) {
            // The cast assumes every row item is a UIListItem.
            return (UIListItem) data.get(position);
        }
    
        @Override
        public long getItemId(int position) {
            return getItem(position).getId();
        }
    
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder viewHolder;
            // Recycled rows keep their ViewHolder in the tag, so findViewById runs only when a row
            // is inflated.
            if (convertView == null) {
                view = mInflater.inflate(R.layout.cs_loction_list_item, parent, false);
                viewHolder = new ViewHolder(view);
                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            }
    
            bind(viewHolder, getItem(position));
    
            // reaching the last item asks the presenter for the next page
            if (position == getCount() - 1) {
                // This fires each time the last row is bound, including when it is bound again
                // after scrolling back, so it can fire more than once for the same page.
                mListener.onDataEnded();
            }
            return view;
        }
    
        private static class ViewHolder {
            private final ImageView mIcon;
            private final TextView mHeader;
            private final TextView mSecondary;
            private final CheckBox mCheckBox;
    
            public ViewHolder(View convertView) {
                mIcon = (ImageView) convertView.findViewById(R.id.icon);
                mHeader = (TextView) convertView.findViewById(R.id.header);
                mSecondary = (TextView) convertView.findViewById(R.id.secondary_text);
                mCheckBox = (CheckBox)  convertView.findViewById(R.id.check_box);
            }
        }
    
        @Override
        public boolean isEmpty() {
            // True only when data has been set and is empty. A null list before the first load
            // does not count as empty, so the empty view stays hidden until then.
            return data != null && data.isEmpty();
        }
    
        private void bind(ViewHolder viewHolder, UIListItem item) {
            Picasso.with(mContext).load(item.getImageUri()).into(viewHolder.mIcon);
            viewHolder.mHeader.setText(item.getItemText());
            viewHolder.mSecondary.setText(item.getSecondaryText());
            // The checkbox is touched only in multi-choice mode; otherwise it keeps the state from
            // the inflated layout.
            if (mMultyChoise) {
                viewHolder.mCheckBox.setVisibility(View.VISIBLE);
                viewHolder.mCheckBox.setChecked(item.isIsChacked());
            }
        }
        
        public void setData(List<UIBasicListItem> data) {
            // Only stores the list reference. The caller must call notifyDataSetChanged, as show
            // does.
            this.data = data;
        }
    }

    @Override
    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void show(List<UIBasicListItem> data, boolean hasNext) {
        // The list is made visible because a subclass may have hidden it.
        mListView.setVisibility(View.VISIBLE);
        mAdapter.setData(data);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void presentResult(Serializable result) {
        Intent data = new Intent();
        data.putExtra(RESULT_DATA, result);
        // Sets the result without finishing; closing the screen is left to the caller.
        setResult(RESULT_OK, data);
    }

}
