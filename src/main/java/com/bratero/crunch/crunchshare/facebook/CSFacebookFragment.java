/*
 * Builds the Facebook sharing screen, where the user writes a message, optionally tags friends and
 * picks a place through separate picker activities, and then posts. Tags, place and privacy live
 * in fields that survive recreation through onSaveInstanceState and loadFromBundle, and
 * createPostBundle turns them into the post parameters. Posting needs publish permissions. If they
 * are missing, the post button starts a publish login and sets mPostState so the login callback
 * resumes onPost. Login results reach that callback only because onActivityResult forwards them to
 * mCallbackManager.
 */
package com.bratero.crunch.crunchshare.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.bratero.crunch.R;
import com.bratero.crunch.crunchshare.CSBaseFragment;
import com.bratero.crunch.crunchshare.MediaItemsSource;
import com.bratero.crunch.crunchuploadclients.FacebookCommonGraphObject;
import com.bratero.crunch.crunchuploadclients.FriendsPickersActivity;
import com.bratero.crunch.crunchuploadclients.LocationPickersActivity;
import com.bratero.crunch.crunchuploadclients.ShareClientManager;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class CSFacebookFragment extends CSBaseFragment {

	/**
	 * Request codes that onActivityResult uses to tell the friend picker result apart from the
	 * place picker result.
	 */
	private static final int FRIEND_PICKER_REQUEST = 1;
	private static final int PLACES_PICKER_REQUEST = 2;
	/**
	 * loadFromBundle reads these same keys, so a key renamed here must match there.
	 */
	private static final String TAGS_SAVE_BUNDLE = "tagsSaveBundle";
	private static final String PRIVACY_SAVE_BUNDLE = "privacySaveBundle";
	private static final String LOCATIONS_SAVE_BUNDLE = "placesSaveBundle";
	private static final String PRIVACY_NAME_SAVE_BUNDLE = "privacyNameSaveBundle";
	private static final String LOCATIONS_NAME_SAVE_BUNDLE = "placesNameSaveBundle";
	private static final String POST_STATE_SAVE_BUNDLE = "postStateSaveBundle";
	/**
	 * Default privacy value sent under "privacy"; restored state can replace it.
	 */
	public static final String PRIVACY_PUBLIC = "EVERYONE";

	static Logger logger = Logger.getLogger("CSFacebookFragment");
	private MediaItemsSource mSource;
	
	private ImageView mFriendImageView;
	private View mFriendView;
	private EditText mMessageEditText;
	private TextView mCustomStory;
	private Button mPostButton;
	private TextView mWithPeopleTV;
	private ImageView mLocationImageView;
	private TextView mLocationTextView;
	private View mLocationView;
	/**
	 * Null until the friend picker returns. Only each entry's Id is posted, and the first entry's
	 * LocationName is shown in the "with" text.
	 */
	private ArrayList<FacebookCommonGraphObject> mTags;
	private ViewSwitcher mViewSwitcher;
	
	private String mPrivacyName;
	private String mPrivacy = PRIVACY_PUBLIC;
	private String mLocation;
	private String mLocationName;
	
	/**
	 * Set in onAttach, which runs before onCreateView reads it to hide the location and friend
	 * options.
	 */
	private boolean hasVideos = false;
	
	private CallbackManager mCallbackManager;
	
	/** Save state post after FB relogin */
	private boolean mPostState = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement MediaItemsSource, or this cast throws
		// ClassCastException when the fragment attaches.
		mSource = (MediaItemsSource)activity;
		hasVideos = mSource.hasVideos();
	}
	
	@Override
	protected ViewSwitcher getSwitcherView(){
		return mViewSwitcher;
	}
	
	@Override
	public Bundle createPostBundle(){
		Bundle b = new Bundle();
		String message = mMessageEditText.getText().toString();
		String enterTextMessage = getResources().getString(R.string.cs_enter_message);
		
		// Reads the current token directly, so this throws NullPointerException if no token is
		// current when the bundle is built.
		b.putString("token", AccessToken.getCurrentAccessToken().getToken());
		
		// Leaves out an empty message and one equal to the cs_enter_message placeholder text.
		if(message != null && !message.isEmpty() && !enterTextMessage.equals(message)) {
			b.putString("message", message); 
		}

		// In stats mode the source's message is sent as the title alongside the user's text.
		if (mSource.statsMode()) {
			b.putString("title", mSource.getMessage());
		}
		
		if(mLocation != null)
			b.putString("place", mLocation);
			
		// Only friend ids are posted. A non-null but empty list still adds an empty "tags" array.
		if (mTags != null) {
			ArrayList<String> tags = new ArrayList<String>();
			for (FacebookCommonGraphObject obj : mTags) {
				tags.add(obj.Id);
			}
			b.putStringArrayList("tags", tags);
		}
		
		if(mPrivacy != null) b.putString("privacy", mPrivacy);
		
		return b;
	}

	@Override
	public String getServiseName() {
		return "Facebook";
	}

	@Override
	public ShareClientManager.ShareService getServiceType() {
		return ShareClientManager.ShareService.FACEBOOK;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // State is restored before the login callback is registered, so a restored mPostState of
        // true lets a login that completes after recreation still go on to onPost.
        if(savedInstanceState!=null) {
            loadFromBundle(savedInstanceState);
        }

        // A fresh CallbackManager is made on each onCreate and registered with the shared
        // LoginManager, and onActivityResult feeds it login results.
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, new MyFacebookLoginListener());
    }
	
	/**
	 * On success with a token, mPostState picks the check. A post attempt needs publish
	 * permissions and then calls onPost. Otherwise read permissions open the post view. Any other
	 * outcome shows the login failure message.
	 */
	private class MyFacebookLoginListener implements FacebookCallback<LoginResult> {

        @Override
        public void onSuccess(LoginResult loginResult) {
            AccessToken accessToken = loginResult.getAccessToken();
            if(accessToken != null) {
                if (mPostState) {
                    if (FBShareHelper.checkPublishPermissions(accessToken.getPermissions())) {
                        onPost();
                    } else {
                        showError(getResources().getString(R.string.cs_fb_login_fail));
                    }
                } else if (FBShareHelper.checkReadPermissions(accessToken.getPermissions())) {
                    onFacebookReadSessionOpened();
                } else {
                    showError(getResources().getString(R.string.cs_fb_login_fail));
                }
            }
            // Cleared after every success, even when the token is null, so a later read-only login
            // is not taken for a post attempt.
            mPostState = false;
        }

        @Override
        public void onCancel() {
            mPostState = false;
            showError(getResources().getString(R.string.cs_fb_login_fail));
        }

        @Override
        public void onError(FacebookException e) {
            mPostState = false;
            showError(getResources().getString(R.string.cs_fb_login_fail));
        }

    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mRoot = inflater.inflate(R.layout.cs_facebook, container, false);
		// The inflated root is itself the ViewSwitcher that getSwitcherView hands to the base
		// class.
		mViewSwitcher = (ViewSwitcher)mRoot;
		
		mMessageEditText = (EditText)mRoot.findViewById(R.id.cs_message);
		mCustomStory = (TextView) mRoot.findViewById(R.id.cs_custom_sory);
		mPostButton = (Button) mRoot.findViewById(R.id.cs_post);
        mPostButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reset first so a flag left by an earlier unfinished attempt does not carry over.
				mPostState = false;
				AccessToken accessToken = AccessToken.getCurrentAccessToken();
				// FBShareHelper treats null permissions as missing and otherwise needs every entry
				// of PUBLISH_PERMISSIONS in the granted set.
				if (accessToken == null || !FBShareHelper.checkPublishPermissions(accessToken.getPermissions())) {
					mPostState = true;
					// The login result comes back through onActivityResult and mCallbackManager to
					// MyFacebookLoginListener, which calls onPost because mPostState is now true.
					LoginManager.getInstance().logInWithPublishPermissions(CSFacebookFragment.this, FBShareHelper.PUBLISH_PERMISSIONS);
					return;
				}
				onPost();
			}
		});

		LoginButton authButton = (LoginButton) mRoot.findViewById(R.id.cs_authButton);
		// Binding the button to this fragment routes its read-permission login result to this
		// fragment's onActivityResult.
		authButton.setFragment(this);
		authButton.setReadPermissions(FBShareHelper.READ_PERMISSIONS);
		mWithPeopleTV = (TextView) mRoot.findViewById(R.id.cs_with_friends);
		mWithPeopleTV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		
		mFriendView = mRoot.findViewById(R.id.cs_add_friend);
		mFriendView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), FriendsPickersActivity.class);
				// Passes the current selection so the picker can show it. Nothing is passed before
				// the first pick.
				if(mTags != null)
					intent.putExtra("selected_users", mTags);
				startActivityForResult(intent, FRIEND_PICKER_REQUEST);
			}
		});
		
		mFriendImageView = (ImageView) mFriendView.findViewById(R.id.cs_iv_add_friend);
		setupFriendButton();
		setupWithText();
		
		mLocationView = mRoot.findViewById(R.id.cs_location);
		mLocationTextView = (TextView) mLocationView.findViewById(R.id.cs_tv_location);
		mLocationImageView = (ImageView) mLocationView.findViewById(R.id.cs_iv_location);
		
		mLocationView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), LocationPickersActivity.class);
				startActivityForResult(intent, PLACES_PICKER_REQUEST);
			}
		});
		
		setupLocationButton();

		// Video hides these options with INVISIBLE, which keeps their space. Stats mode below uses
		// GONE, and because it runs later, GONE wins when both apply.
		if(hasVideos)
			setupViewForVideo();

		if (mSource.statsMode()) {
			mCustomStory.setVisibility(View.INVISIBLE);
			mLocationView.setVisibility(View.GONE);
			mFriendView.setVisibility(View.GONE);
		}

		// If a token with read permissions already exists, the post view opens at once without a
		// login.
		checkFbPermissions();
		return mRoot;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Null fields are not written. On restore, getString returns null for absent keys, so
		// those fields come back null.
		if(mTags != null)
			outState.putSerializable(TAGS_SAVE_BUNDLE, mTags);
		if(mLocation != null)
			outState.putString(LOCATIONS_SAVE_BUNDLE, mLocation);
		if(mPrivacy != null)
			outState.putString(PRIVACY_SAVE_BUNDLE, mPrivacy);
		if(mPrivacyName != null)
			outState.putString(PRIVACY_NAME_SAVE_BUNDLE, mPrivacyName);
		if(mLocationName != null)
			outState.putString(LOCATIONS_NAME_SAVE_BUNDLE, mLocationName);
		outState.putBoolean(POST_STATE_SAVE_BUNDLE, mPostState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or empty picker results leave the current selection unchanged.
		if (resultCode == Activity.RESULT_OK && data != null){
			if (requestCode == PLACES_PICKER_REQUEST) {
				FacebookCommonGraphObject obj = (FacebookCommonGraphObject)data.getSerializableExtra("RESULT");
				// The place id is sent as "place", and its LocationName labels the location
				// button.
				mLocation = obj.Id;
				mLocationName = obj.LocationName;
				setupLocationButton();
			} else if (requestCode == FRIEND_PICKER_REQUEST) {
				// Replaces the whole tag list instead of merging with the previous one.
				mTags = (ArrayList<FacebookCommonGraphObject>) data.getSerializableExtra("RESULT");
				setupFriendButton();
				setupWithText();
			}
		}
        // Forwarded for every result, outside the RESULT_OK check, so login cancellations and
        // errors also reach MyFacebookLoginListener.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Check permissions and call {@link #onFacebookReadSessionOpened} if permissions are granted
	 */
	private void checkFbPermissions() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken != null && FBShareHelper.checkReadPermissions(accessToken.getPermissions())){
			onFacebookReadSessionOpened();
		}
	}
	
	/**
	 * Hide location and friend options when sharing videos
	 */
	private void setupViewForVideo(){
		mLocationView.setVisibility(View.INVISIBLE);
		mFriendView.setVisibility(View.INVISIBLE);
	}
	
	private void setupFriendButton() {
		if (mTags != null && mTags.size() > 0){
			mFriendImageView.setImageResource(R.drawable.cs_add_friend_pressed);
		} else {
			mFriendImageView.setImageResource(R.drawable.cs_add_friend_default);
		}
	}
	
	private void setupWithText() {
		if(mTags != null && mTags.size() > 0){
			String text;
			// count is the number of tagged people after the first. With three tags, count is 2
			// and the plural string gets the first name and 2. With one tag, count is 0 and
			// cs_fb_with_def gets only the name.
			int count = mTags.size() - 1;
			if(count == 0)
				text = getString(R.string.cs_fb_with_def, mTags.get(0).LocationName);
			else {
				text = getResources().getQuantityString(
						R.plurals.cs_fb_with, count, mTags.get(0).LocationName, count);
			}
			// Html.fromHtml lets the string resources carry markup such as bold names.
			mWithPeopleTV.setText(Html.fromHtml(text));
			mWithPeopleTV.setVisibility(View.VISIBLE);
		} else {
			mWithPeopleTV.setVisibility(View.GONE);			
		}
	}
	
	private void setupLocationButton() {
		// An empty place id is treated like no place, and the label is cleared.
		if (mLocation != null && mLocation.length() > 0){
			mLocationImageView.setImageResource(R.drawable.cs_location_pressed);
			mLocationTextView.setText(mLocationName);
		} else {
			mLocationImageView.setImageResource(R.drawable.cs_location_default);
			mLocationTextView.setText("");
		}
	}
	
	private void loadFromBundle(Bundle savedInstanceState) {
        mTags = (ArrayList<FacebookCommonGraphObject>) savedInstanceState.getSerializable(TAGS_SAVE_BUNDLE);
        mPrivacy = savedInstanceState.getString(PRIVACY_SAVE_BUNDLE);
        mLocation = savedInstanceState.getString(LOCATIONS_SAVE_BUNDLE);
        mLocationName = savedInstanceState.getString(LOCATIONS_NAME_SAVE_BUNDLE);
        mPrivacyName = savedInstanceState.getString(PRIVACY_NAME_SAVE_BUNDLE);
        // Falls back to the field's current value, false, when the key is absent.
        mPostState = savedInstanceState.getBoolean(POST_STATE_SAVE_BUNDLE, mPostState);
    }
	
	private void onFacebookReadSessionOpened() {
		// The view and resource calls below run only while the fragment is attached, since this
		// can be reached from the login callback.
		if (isAdded()) {
			showPostView();
			if (mSource.statsMode())
				setupCustumStory();
		}
	}
	
	private void setupCustumStory(){
		if (isAdded()) {
			Profile profile = Profile.getCurrentProfile();
			// With no loaded profile the story is not filled in and keeps the INVISIBLE state set
			// in onCreateView.
			if (profile != null) {
				String name = profile.getName();
				if (name == null)
					name = "You";
				String savings = mSource.getSavings();
				String text = getString(R.string.cs_reclaimed, name, savings);
				mCustomStory.setText(Html.fromHtml(text));
				mCustomStory.setVisibility(View.VISIBLE);
			}
		}
	}

}
