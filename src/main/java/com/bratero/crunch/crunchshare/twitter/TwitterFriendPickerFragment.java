/*
 * Lets the user tick Twitter friends in a list and returns the ticked user ids to the hosting
 * activity as its result. Preselected ids come from saved state or the fragment arguments. They
 * are sorted, then matched against the friends list once the friends loader delivers it.
 * prepareAdapterData turns each user into a row item with an optional letter header and a checked
 * flag. Taps toggle that flag, and initUserSelection gathers the flags back into a long array for
 * both saved state and the Done result. A second loader, whose callbacks are the adapter, supplies
 * each row's profile image.
 */
package com.bratero.crunch.crunchshare.twitter;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bratero.crunch.R;

import java.util.ArrayList;
import java.util.Arrays;

import twitter4j.PagableResponseList;
import twitter4j.User;

public class TwitterFriendPickerFragment extends Fragment implements LoaderManager.LoaderCallbacks<PagableResponseList<User>> {

    private ListView mListView;
    private Button mDoneButton;
    private Button mCancelButton;
    private View mProgressView;

    private ArrayList<UserAdapterItem> mUsers;
    /**
     * Ids of selected users, sorted in onCreate and rebuilt by initUserSelection from the row
     * flags; stays null when neither saved state nor arguments carry the key.
     */
    private long mUsersSelection[];

    private TwitterFriendAdapter mAdapter;
    
    public static final String KEY_SELECTED_USER = "selectedUsers";

    /**
     * Remembers that data has arrived, so a view recreated after onLoadFinished shows the list
     * instead of the progress view.
     */
    private boolean isLoaded = false;
    private ImageLoader mImageLoader;

    private final View.OnClickListener mOnButtonsClickListener = new MyButtonClickListener();

    private static final int LOADER_ID = 1;
    private static final int IMAGE_LOADER_ID = 2;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state is checked before the arguments, so ticks changed before a configuration
        // change survive it.
        if(savedInstanceState!=null && savedInstanceState.containsKey(KEY_SELECTED_USER)){
            mUsersSelection = savedInstanceState.getLongArray(KEY_SELECTED_USER);
        } else {
            final Bundle args = getArguments();
            if(args!=null){
                mUsersSelection = args.getLongArray(KEY_SELECTED_USER);
            }
        }
        // sorted so that prepareAdapterData can use binary search
        if(mUsersSelection!=null){
            Arrays.sort(mUsersSelection);
        }

        // If the loader already holds data, as after recreation, the LoaderManager redelivers it
        // through onLoadFinished instead of loading again.
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.cs_twitter_friend_picker, null);

        mAdapter = new TwitterFriendAdapter(getActivity());
        mListView = (ListView) root.findViewById(R.id.cs_friends_list_view);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                final UserAdapterItem item = mAdapter.getItem(position);
                // The flag lives in the item rather than the view, so recycled rows redraw the
                // right state in getView; only the tapped view is updated here.
                item.isChecked = !item.isChecked;
                setItemChecked(view, item.isChecked);
            }
        });
        mDoneButton = (Button)root.findViewById(R.id.cs_button_done);
        mDoneButton.setOnClickListener(mOnButtonsClickListener);
        mCancelButton = (Button)root.findViewById(R.id.cs_button_cancel);
        mCancelButton.setOnClickListener(mOnButtonsClickListener);
        mProgressView = root.findViewById(R.id.cs_progress);
        // The adapter is the image loader's callbacks; its onCreateLoader builds an ImageLoader,
        // which is kept so getView can request each row's avatar.
        mImageLoader = (ImageLoader)getLoaderManager().initLoader(IMAGE_LOADER_ID, null, mAdapter);
        mListView.setAdapter(mAdapter);
        // Applies a load state that may have been reached before this view existed.
        setLoaded(isLoaded);

        return root;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Before the list has loaded there are no items to read, so the key is not saved and
        // onCreate falls back to the arguments.
        if(mUsers!=null){
            initUserSelection();
            outState.putLongArray(KEY_SELECTED_USER, mUsersSelection);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Counts checked items first to size the array exactly, then fills it; e.g. three rows with
     * the second and third checked give a two-element array of those two ids.
     */
    private void initUserSelection(){
        int count = 0;
        for(final UserAdapterItem item : mUsers){
            if(item.isChecked){
                count++;
            }
        }
        mUsersSelection = new long[count];
        int position = 0;
        for(final UserAdapterItem item : mUsers){
            if(item.isChecked){
                mUsersSelection[position++] = item.user.getId();
            }
        }
    }

    @Override
    public Loader<PagableResponseList<User>> onCreateLoader(final int id, final Bundle args) {
        return new TwitterFriendsLoader(getActivity());
    }

    private void setLoaded(final boolean isLoaded) {
        if (mProgressView != null) {
            mProgressView.setVisibility(isLoaded ? View.GONE : View.VISIBLE);
        }

        if (mListView != null) {
            mListView.setVisibility(isLoaded ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onLoadFinished(final Loader<PagableResponseList<User>> loader, final PagableResponseList<User> data) {

        // The loader returns null after a TwitterException, so the picker closes as cancelled.
        if(data!=null){
            prepareAdapterData(data);
            isLoaded = true;
            setLoaded(isLoaded);
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        } else {
            Toast.makeText(getActivity(), "can't connect to Twitter", Toast.LENGTH_LONG).show();
            getActivity().setResult(Activity.RESULT_CANCELED);
            getActivity().finish();
        }

    }

    @Override
    public void onLoaderReset(final Loader<PagableResponseList<User>> arg0) {
    }


    /**
     * Rebuilds the row list from scratch in the loader's order. A row gets a header when its name
     * doesn't start with the current letter; e.g. Anna, Alex, Ben give header A on Anna, none on
     * Alex and B on Ben. Each id is looked up in the sorted selection to restore its tick.
     */
    private void prepareAdapterData(PagableResponseList<User> data) {

        mUsers = new ArrayList<UserAdapterItem>();

        String prevFirstNameFirstSymbol = null;

        for(User user : data){
            final String currentItem = user.getName();

            final UserAdapterItem item = new UserAdapterItem(user);

            if(headerchanged(prevFirstNameFirstSymbol, currentItem)){
                prevFirstNameFirstSymbol = getNewHeader(currentItem);
                item.header = prevFirstNameFirstSymbol;
            }

            long userId = user.getId();
            if(mUsersSelection!=null){
                int i = Arrays.binarySearch(mUsersSelection, userId);
                if(i>=0){
                    item.isChecked = true;
                }
            }

            mUsers.add(item);
        }
    }


    private static void setItemChecked(final View view, final boolean isChecked) {
        final ImageView iv = (ImageView) view.findViewById(R.id.cs_chack_box);
        if (iv != null) {
            if (isChecked) {
                iv.setImageResource(R.drawable.checkbox_active);
            } else {
                iv.setImageResource(R.drawable.checkbox_inactive);
            }
        }
    }

    private static boolean headerchanged(final String header, final String name) {
        // True for the first row, before any header exists, and whenever the name no longer starts
        // with the current letter; startsWith compares case-sensitively.
        return header == null || !name.startsWith(header);
    }

    // first letter of the name, upper-cased, used as section header
    private static String getNewHeader(final String name) {
        // A missing or empty name gives a null header, so its row shows no header and the next row starts a
        // new section.
        return name != null && name.length() > 0 ? name.substring(0, 1).toUpperCase() : null;
    }

    @Override
    public void onStart() {
        // Refreshes the rows each time the fragment starts again.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        super.onStart();
    }

    private class MyButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {

            // Done before the list has loaded is handled the same as Cancel.
            if (v.getId() == R.id.cs_button_done && mUsers !=null){
                initUserSelection();
                Intent result = new Intent();
                result.putExtra(KEY_SELECTED_USER, mUsersSelection);
                getActivity().setResult(Activity.RESULT_OK, result);
            } else {
                getActivity().setResult(Activity.RESULT_CANCELED);
            }
            getActivity().finish();
        }

    }

    /**
     * Serves rows from the fragment's mUsers and also acts as the image loader's callbacks; its
     * own load callbacks ignore the delivered bitmap.
     */
    private class TwitterFriendAdapter extends BaseAdapter implements LoaderManager.LoaderCallbacks<Bitmap> {

        private final LayoutInflater mInflater;
        private Context mContext = null;

        public TwitterFriendAdapter(final Context context) {
            mInflater = LayoutInflater.from(getActivity());
            mContext = context;
        }

        @Override
        public int getCount() {
            // Zero rows until onLoadFinished fills mUsers.
            return mUsers==null ? 0 : mUsers.size();
        }

        @Override
        public UserAdapterItem getItem(final int position) {
            return mUsers.get(position);
        }

        @Override
        public long getItemId(final int position) {
            final UserAdapterItem item = getItem(position);
            // Row ids are the Twitter user ids.
            return item.user.getId();
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {

            View view = convertView;

            // A recycled row keeps the previous item's state, so the header, divider, tick, image
            // and name are all set again below.
            if (view == null) {
                view = mInflater.inflate(R.layout.cs_friend_item, null);
            }

            final UserAdapterItem item = getItem(position);
            final User user = item.user;
            final TextView header = ((TextView) view.findViewById(R.id.cs_header));
            final ImageView iv = (ImageView) view.findViewById(android.R.id.icon);
            final TextView tv = ((TextView) view.findViewById(android.R.id.text1));
            final View divider = view.findViewById(R.id.crunch_divider);
            if (item.header != null) {
                header.setVisibility(View.VISIBLE);
                header.setText(item.header);
                divider.setAlpha(1);
            } else {
                // Rows inside a section get a fainter divider than the row that starts one.
                divider.setAlpha(0.5f);
                header.setVisibility(View.GONE);
            }
            setItemChecked(view, item.isChecked);


            // Each bind asks the shared image loader for this user's avatar in the row's icon
            // view.
            mImageLoader.loadImage(user.getProfileImageURL(), iv);

            tv.setText(user.getName());

            return view;
        }

        @Override
        public Loader<Bitmap> onCreateLoader(final int id, final Bundle args) {
            ImageLoader imageLoader = new ImageLoader(mContext);
            // The placeholder image is set before the loader is handed to the LoaderManager.
            imageLoader.setLoadingImage(R.drawable.com_facebook_profile_default_icon);
            return imageLoader;
        }

        @Override
        public void onLoadFinished(final Loader<Bitmap> loader, final Bitmap data) {
        }

        @Override
        public void onLoaderReset(final Loader<Bitmap> loader) {
        }
    }

    /**
     * Row model: header is the section letter or null, and isChecked is the tick state the user
     * toggles.
     */
    private static class UserAdapterItem {
        String header;
        User user;
        boolean isChecked = false;

        public UserAdapterItem(User user) {
            this.user = user;
        }
    }

}
