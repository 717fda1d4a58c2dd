/*
 * Flickr page of the share screen: it shows a connect view until the FlickrSession is authorized,
 * and a post view after that, swapped through the root ViewSwitcher. The connect button and the
 * album selector each start an activity for a result. onActivityResult then either re-checks
 * authorization or stores the album name and id returned by CSFlickrAlbumPicker. Those two fields
 * are kept across recreation in the saved-instance bundle. They drive the selector's label and go
 * into createPostBundle together with the title and description the user typed.
 */
package com.bratero.crunch.crunchshare.flickr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.bratero.crunch.R;
import com.bratero.crunch.crashlitics.Logger;
import com.bratero.crunch.crunchshare.CSBaseFragment;
import com.bratero.crunch.crunchuploadclients.ShareClientManager;
import com.bratero.crunch.crunchuploadclients.flickr.CSConnectionActivity;
import com.bratero.crunch.crunchuploadclients.flickr.FlickrSession;
import com.bratero.crunch.widget.OpenSans;

public class CSFlickrFragment extends CSBaseFragment {

    /**
     * Request codes that tell the two results apart in onActivityResult.
     */
    public static final int CONNECT_ACTIVITY_RESULT = 1;
    private static final int REQUEST_SELECT_ALBUM = 2;
    private static final String SELECTED_ALBUM_ID_SAVE_BUNDLE = "selectedAlbumId";
    private static final String SELECTED_ALBUM_NAME_SAVE_BUNDLE = "selectedAlbumname";
    private ViewSwitcher mViewSwitcher;
    private Button mConnectionButton;
    private EditText mTitle;
    private EditText mDescription;
    private Button mPostButton;
    private View mSelectAlbumView;
    private TextView mSelectAlbumTextView;
    private ImageView mSelectAlbumIcon;
    private String mSelectedAlbumName;
    private String mSelectedAlbumId;
    public static Logger logger = Logger.getLogger("FlickrShareClient");

    @Override
    public String getServiseName() {
        return "Flickr";
    }

    @Override
    public ShareClientManager.ShareService getServiceType() {
        return ShareClientManager.ShareService.FLICKR;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Runs before onCreateView, so the session is set up with this activity before the
        // authorization checks there and in onStart.
        FlickrSession.getActiveSession().init(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        View root = inflater.inflate(R.layout.cs_flickr, container, false);

        if(savedInstanceState != null) {
            // Restored before setupAlbumpickerButton at the end of this method, so the selector
            // shows a previously chosen album.
            loadFromSavedSate(savedInstanceState);
        }

        mViewSwitcher = (ViewSwitcher) root;

        mConnectionButton = (Button) root.findViewById(R.id.cs_authButton);

        mTitle = (EditText)root.findViewById(R.id.cs_title);
        OpenSans.setTypeFace(context, mTitle, 0);

        mDescription = (EditText)root.findViewById(R.id.cs_description);
        OpenSans.setTypeFace(context, mDescription, 0);
        mPostButton = (Button)root.findViewById(R.id.cs_post);
        mPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPost();
            }
        });

        mConnectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CSConnectionActivity.class);
                startActivityForResult(intent, CONNECT_ACTIVITY_RESULT);
            }
        });

        if(FlickrSession.getActiveSession().isAuthorized()) {
            showPostView();
        } else {
            showConnectionView();
        }

        mSelectAlbumView = root.findViewById(R.id.cs_select_album);
        mSelectAlbumView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CSFlickrAlbumPicker.class);
                startActivityForResult(intent, REQUEST_SELECT_ALBUM);
            }
        });
        mSelectAlbumIcon = (ImageView) mSelectAlbumView.findViewById(R.id.cs_iv_select_album);
        mSelectAlbumTextView = (TextView) mSelectAlbumView.findViewById(R.id.cs_tv_select_album);
        setupAlbumpickerButton();
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(mSelectedAlbumName != null) {
            outState.putString(SELECTED_ALBUM_NAME_SAVE_BUNDLE, mSelectedAlbumName);
        }
        if(mSelectedAlbumId != null) {
            outState.putString(SELECTED_ALBUM_ID_SAVE_BUNDLE, mSelectedAlbumId);

        }
    }

    private void loadFromSavedSate(Bundle savedInstanceState) {
        mSelectedAlbumName = savedInstanceState.getString(SELECTED_ALBUM_NAME_SAVE_BUNDLE);
        mSelectedAlbumId = savedInstanceState.getString(SELECTED_ALBUM_ID_SAVE_BUNDLE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-evaluated on every start, so the visible view follows the session state after
        // returning from another activity.
        if(FlickrSession.getActiveSession().isAuthorized()) {
            onAuthorized();
        } else {
            onNotAuthorized();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(CONNECT_ACTIVITY_RESULT == requestCode) {
            if(resultCode == Activity.RESULT_OK) {
                // RESULT_OK alone is not enough; the session itself must report authorization.
                if(FlickrSession.getActiveSession().isAuthorized()) {
                    onAuthorized();
                }
            }
        } else if(REQUEST_SELECT_ALBUM == requestCode){
            // Clearing first means a cancelled picker, or one returning no data, resets the
            // selector to its unselected look. A new album comes back with a name and no id.
            mSelectedAlbumId = null;
            mSelectedAlbumName = null;
            if(resultCode == Activity.RESULT_OK) {
                if(data != null) {
                    mSelectedAlbumName = data.getStringExtra(CSFlickrAlbumPicker.KEY_ALBUM_NAME);
                    mSelectedAlbumId = data.getStringExtra(CSFlickrAlbumPicker.KEY_ALBUM_ID);
                }
            }
            setupAlbumpickerButton();
        }
    }

    private void setupAlbumpickerButton() {
        // The name, not the id, decides the look, since a new album has no id.
        if(mSelectedAlbumName != null) {
            mSelectAlbumTextView.setText(mSelectedAlbumName);
            mSelectAlbumTextView.setTextColor(Color.parseColor("#64A7EB"));
            mSelectAlbumIcon.setImageResource(R.drawable.cs_album_selected);
        } else {
            mSelectAlbumIcon.setImageResource(R.drawable.cs_album_deffault);
            mSelectAlbumTextView.setText(R.string.cs_select_album);
            mSelectAlbumTextView.setTextColor(getResources().getColor(R.color.crunch_font_light_gray));
        }
    }

    private void onAuthorized() {
        showPostView();
    }

    private void onNotAuthorized() {
        showConnectionView();
    }

    @Override
    public Bundle createPostBundle() {
        Bundle result = new Bundle();
        String deffaultTitle = getResources().getString(R.string.cs_enter_title);
        String deffaultDescription = getResources().getString(R.string.cs_enter_description);
        String title = mTitle.getText().toString();
        String description = mDescription.getText().toString();

        // Text equal to the hint string, or empty, counts as not entered, and the key is left out.
        if(!deffaultTitle.equals(title) && (!title.isEmpty())) {
            result.putString("title", title);
        }
        if(!deffaultDescription.equals(description) && (!description.isEmpty())) {
            result.putString("description", description);
        }
        // A new album sends only set_name; an existing one sends both set_name and set_id.
        if(mSelectedAlbumName != null) {
            result.putString("set_name", mSelectedAlbumName);
        }
        if(mSelectedAlbumId != null)  {
            result.putString("set_id", mSelectedAlbumId);
        }
        return result;
    }

    @Override
    protected ViewSwitcher getSwitcherView() {
        return mViewSwitcher;
    }
}
