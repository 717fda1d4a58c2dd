/*
 * Lets the user pick a Flickr album to upload into, or name a new one, and returns the choice to
 * the calling activity as result extras. onCreate wires the cancel and done buttons and the list,
 * then starts the album loader. onLoadFinished builds an AlbumAdapter from the photosets and swaps
 * the progress indicator for the list, or finishes as cancelled when the load returned null. The
 * activity and the inner adapter share mSelectedPosition and mNewAlbumName: the click handlers and
 * the new-album dialog write them, and getView reads them to set the radio buttons and the
 * new-album label. Both fields survive recreation through the saved-instance bundle.
 */
package com.bratero.crunch.crunchshare.flickr;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.googlecode.flickrjandroid.photosets.Photoset;
import com.bratero.crunch.R;
import com.bratero.crunch.widget.CrunchDialogBuilder;

import java.util.Collection;

public class CSFlickrAlbumPicker extends Activity implements LoaderManager.LoaderCallbacks<Collection<Photoset>>,
        DialogInterface.OnClickListener {

    /**
     * Result extra keys read by the caller; KEY_ALBUM_NAME also keys the saved new-album name in
     * this activity's own state bundle.
     */
    public static final String KEY_ALBUM_NAME = "keyAlbumName";
    public static final String KEY_ALBUM_ID = "keyAlbumId";
    public  static final String KEY_SELECTED_POSITION = "keySelectedPosition";
    public  static final String SELECTED_ALBUM_NAME = "selectedAlbumName";
    public  static final String SELECTED_ALBUMD_ID = "selectedAlbumId";
    public static final String NEW_ALBUM = "newAlbum";
    private  static final int  ALBUM_LOADER_ID = 1;
    private ListView mContentListView;
    private View mProgressView;
    private View mCancelButton;
    private View mDoneButton;
    private AlbumAdapter mAdapter;
    /**
     * Label of the new-album row and the name returned for it; it starts as the create-new-album
     * string and becomes the text typed in the dialog.
     */
    private String mNewAlbumName;
    /**
     * Adapter position of the checked row, or -1 before any choice; the done button does nothing
     * while it is negative.
     */
    private int mSelectedPosition = -1;
    /**
     * Reassigned each time the dialog is built, so the positive-button handler reads the field of
     * the latest dialog.
     */
    private EditText mNewAlbumEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before restoring state so that a saved name overrides this default.
        mNewAlbumName = getString(R.string.create_new_album);
        if(savedInstanceState != null) {
            loadFromSavedInstanceState(savedInstanceState);
        }
        setContentView(R.layout.cs_flickr_album_picker);
        mCancelButton = findViewById(R.id.com_facebook_picker_cancel_button);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CSFlickrAlbumPicker.this.setResult(RESULT_CANCELED);
                CSFlickrAlbumPicker.this.finish();
            }
        });
        mDoneButton  = findViewById(R.id.com_facebook_picker_done_button);
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is returned until a row is chosen and the list has loaded. Header rows
                // are disabled, so the selection is either the new-album row or an album.
                if(mSelectedPosition >= 0 && mAdapter != null) {
                    Intent result = new Intent();
                    AlbumItem item = mAdapter.getItem(mSelectedPosition);
                    // A new album carries only its name, so the caller gets no KEY_ALBUM_ID extra
                    // in that case.
                    if(item.mType  == AlbumItem.NEW_ALBUM) {
                        result.putExtra(KEY_ALBUM_NAME, mNewAlbumName);
                    } else if (item.mType == AlbumItem.CONTENT){
                        result.putExtra(KEY_ALBUM_NAME, item.mPhotoset.getTitle());
                        result.putExtra(KEY_ALBUM_ID, item.mPhotoset.getId());
                    }
                    CSFlickrAlbumPicker.this.setResult(RESULT_OK, result);
                    CSFlickrAlbumPicker.this.finish();
                }
            }
        });
        mContentListView = (ListView) findViewById(R.id.list_view);
        mContentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AlbumItem item = (AlbumItem) parent.getItemAtPosition(position);
                // Tapping the new-album row does not select it directly; the dialog's positive
                // button does, once a non-empty name is entered.
                if(item.mType == AlbumItem.NEW_ALBUM) {
                    pickNewAlbum();
                } else {
                    mSelectedPosition = position;
                    // Only rows on screen exist as child views, so this clears just the visible
                    // radio buttons. Rows scrolled back in take their state from mSelectedPosition
                    // in getView. Header rows have no radio button, hence the null check.
                    int childCount = mContentListView.getChildCount();
                    for(int i = 0; i < childCount; ++i) {
                        View childView = mContentListView.getChildAt(i);
                        RadioButton rb = (RadioButton) childView.findViewById(R.id.radio_button);
                        if(rb != null) {
                            rb.setChecked(false);
                        }
                    }
                    RadioButton rb = (RadioButton) view.findViewById(R.id.radio_button);
                    rb.setChecked(true);
                }
            }
        });
        mProgressView = findViewById(R.id.activity_circle);
        // The loader's onStartLoading never starts work on its own, so without forceLoad no albums
        // would be fetched. After a configuration change initLoader returns the existing loader,
        // which hands back its cached result if it has one, so only a new loader is forced.
        boolean isNewLoader = getLoaderManager().getLoader(ALBUM_LOADER_ID) == null;
        Loader<Collection<Photoset>> loader = getLoaderManager().initLoader(ALBUM_LOADER_ID, null, this );
        if (isNewLoader) {
            loader.forceLoad();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(mNewAlbumName != null) {
            outState.putString(CSFlickrAlbumPicker.KEY_ALBUM_NAME, mNewAlbumName);
        }
        // The position is saved even when it is -1, so the restored activity keeps having nothing
        // selected.
        outState.putInt(KEY_SELECTED_POSITION, mSelectedPosition);
    }

    private void loadFromSavedInstanceState(Bundle instate) {
       if(instate.containsKey(CSFlickrAlbumPicker.KEY_ALBUM_NAME)) {
           mNewAlbumName = instate.getString(CSFlickrAlbumPicker.KEY_ALBUM_NAME);
       }
        mSelectedPosition = instate.getInt(KEY_SELECTED_POSITION);
    }

    /**
     * Shows a dialog with a text field for the new album's name; this activity receives both
     * button clicks in onClick.
     */
    private void pickNewAlbum() {
        LayoutInflater inflater = LayoutInflater.from(this);
        CrunchDialogBuilder builder = new CrunchDialogBuilder(this);
        View view = inflater.inflate(R.layout.cs_flickr_new_album_item, null);
        mNewAlbumEditText = (EditText)view.findViewById(R.id.cs_album);
        builder.setTitleColor("#22A9ED").setTitle(R.string.cs_new_album_name)
                .setDividerColor("#22A9ED").setCustomView(view)
        .setPositiveButton(R.string.create, this)
        .setNegativeButton(R.string.cancel, this)
        .show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only a positive click with non-empty text changes the name and selects position 1, which
        // AlbumAdapter always fills with the new-album row (position 0 is its header). Cancelling,
        // or an empty name, keeps the previous name and selection.
        if(which == DialogInterface.BUTTON_POSITIVE) {
            if(mNewAlbumEditText != null) {
                String newAlbumName = mNewAlbumEditText.getText().toString();
                if(!newAlbumName.isEmpty()) {
                    mNewAlbumName = newAlbumName;
                    mSelectedPosition = 1;
                }
            }
        }
        // Rebinding redraws the new-album label and the visible radio buttons from the updated
        // fields.
        if(mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public Loader<Collection<Photoset>> onCreateLoader(int id, Bundle args) {
       return new FlickrGallaryLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<Collection<Photoset>> loader, Collection<Photoset> data) {
        // The loader returns null when the session is not authorized or the request failed, so the
        // picker closes as cancelled.
        if(data == null) {
            Toast.makeText(this, "Can't load flickr albums", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // The adapter is built only here, so mAdapter stays null and the done button stays inert
        // until the first result arrives.
        mAdapter = new AlbumAdapter(data, this);
        mContentListView.setAdapter(mAdapter);
        mContentListView.setVisibility(View.VISIBLE);
        mProgressView.setVisibility(View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<Collection<Photoset>> loader) {

    }

    /**
     * One list row: mType picks the layout, mName holds a header's text and mPhotoset an album's
     * data; fields a type does not use stay null.
     */
    private static class AlbumItem {
        private  static final int NEW_ALBUM = 1;
        private static final int  HEADER = 2;
        private static final int CONTENT = 3;
        private static final int HEADER_WITHOUT_LINE = 4;

        private int mType;
        private String mName;
        private Photoset mPhotoset;

        public AlbumItem(String name, Photoset photoset, int type) {
            mName = name;
            mPhotoset = photoset;
            mType = type;
        }
    }

    /**
     * Builds a fixed row array from the photosets. With albums it holds the new-album header, the
     * new-album row, the albums header, then one row per album, so 2 albums give 5 rows with the
     * albums at positions 3 and 4. Without albums it holds the new-album header, the new-album row
     * and a no-albums header without a divider, which makes 3 rows.
     */
    private class AlbumAdapter extends  BaseAdapter {
        private final AlbumItem[] mItems;
        private final LayoutInflater mInflater;

        public  AlbumAdapter(Collection<Photoset> data, Context context) {
            mInflater  = LayoutInflater.from(context);
            int albumsCount = data.size();
            boolean haveAlbums = false;
            if(albumsCount > 0) {
                haveAlbums = true;
            }
            if(haveAlbums) {
                mItems = new AlbumItem[albumsCount + 3];
            } else {
                mItems = new AlbumItem[3];
            }

            int i = 0;
            mItems[i++] = new AlbumItem(context.getString(R.string.cs_new_album), null, AlbumItem.HEADER);
            mItems[i++] = new AlbumItem(null, null, AlbumItem.NEW_ALBUM);
            if(haveAlbums) {
                mItems[i++] = new AlbumItem(context.getString(R.string.cs_albums), null, AlbumItem.HEADER);
                for(Photoset photoset: data) {
                    mItems[i++] = new AlbumItem(null, photoset, AlbumItem.CONTENT);
                }
            } else {
                mItems[i++] = new AlbumItem(context.getString(R.string.cs_have_no_albums), null, AlbumItem.HEADER_WITHOUT_LINE);
            }
        }
        @Override
        public int getCount() {
            return mItems.length;
        }

        @Override
        public AlbumItem getItem(int position) {
            return mItems[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View resultView = convertView;
            AlbumItem item = mItems[position];
            // ListView separates recycled views by type only through getViewTypeCount, which
            // BaseAdapter leaves at one. So the row type stored in the tag is compared, and a view
            // of another type is discarded and inflated anew.
            if(resultView != null) {
                int tag = (Integer) resultView.getTag();
                if(tag != item.mType) {
                    resultView = null;
                }
            }
            boolean isChecked = false;
            // Radio state comes from the shared selection, so rows rebound after scrolling or
            // notifyDataSetChanged show the current choice.
            if(position == mSelectedPosition) {
                isChecked = true;
            }
            switch (item.mType) {
                case AlbumItem.NEW_ALBUM: {
                    resultView = getNewAlbumView(resultView, parent, isChecked);
                    break;
                }
                case AlbumItem.HEADER: {
                    resultView = getHeaderView(resultView, parent, item.mName, true);
                    break;
                }
                case AlbumItem.HEADER_WITHOUT_LINE: {
                    resultView = getHeaderView(resultView, parent, item.mName, false);
                    break;
                }
                case AlbumItem.CONTENT: {
                     resultView = getContentAlbum(resultView, parent,  item.mPhotoset, isChecked);
                    break;
                }
                default: {
                    // Reached only for a type the constructor never creates.
                    throw new IllegalArgumentException();
                }
            }
            // Tagging every returned view lets the next recycling pass compare its type.
            resultView.setTag(Integer.valueOf(item.mType));
            return resultView;
        }

        @Override
        public boolean isEnabled(int position) {
            AlbumItem item = mItems[position];
            // Headers are disabled, so ListView sends no clicks for them and onItemClick only sees
            // the new-album row or an album.
            return item.mType == AlbumItem.NEW_ALBUM || item.mType == AlbumItem.CONTENT;
        }

        private View getHeaderView(View convertView, ViewGroup parrent, String sectionHeader, boolean showDivider) {

            View view = convertView;
            if (view == null) {
                view = mInflater.inflate(R.layout.com_facebook_picker_list_section_header, parrent, false);
            }

            View headerDividerView = view.findViewById(R.id.divider);
            // Both header types share one layout; the divider is hidden for the no-albums message.
            headerDividerView.setVisibility(showDivider ? View.VISIBLE : View.GONE);

            TextView headerTextView = (TextView) view.findViewById(R.id.com_facebook_picker_list_section_header);
            headerTextView.setText(sectionHeader);
            return view;
        }

        private View getNewAlbumView(View convertView, ViewGroup parrent, boolean isChecked) {
            View view = convertView;
            if (view == null) {
                view = mInflater.inflate(R.layout.cs_flickr_album_item, parrent, false);
            }
            TextView textView = (TextView) view.findViewById(R.id.text);
            textView.setText(mNewAlbumName);
            // The new-album row shares the album layout but shows no icon.
            ImageView iv =  (ImageView) view.findViewById(R.id.icon);
            iv.setVisibility(View.GONE);
            RadioButton radioButton = (RadioButton) view.findViewById(R.id.radio_button);
            radioButton.setChecked(isChecked);
            return view;
        }

        private View getContentAlbum(View convertView, ViewGroup parrent, Photoset photoset, boolean isChecked) {
            View view = convertView;
            if (view == null) {
                view = mInflater.inflate(R.layout.cs_flickr_album_item, parrent, false);
            }
            TextView textView = (TextView) view.findViewById(R.id.text);
            textView.setText(photoset.getTitle());
            // Shown explicitly because the layout is shared with the new-album row, which hides
            // the icon.
            ImageView iv = (ImageView) view.findViewById(R.id.icon);
            iv.setVisibility(View.VISIBLE);
            RadioButton radioButton = (RadioButton) view.findViewById(R.id.radio_button);
            radioButton.setChecked(isChecked);
            return view;
        }
    }
}
