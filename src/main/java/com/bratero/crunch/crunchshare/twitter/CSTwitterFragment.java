/*
 * Runs the Twitter share screen: a ViewSwitcher shows either a connect button or the post form,
 * depending on whether the shared TwitterSession is authorized. The post form holds a message, a
 * location toggle and a friend picker. createPostBundle turns these into the values handed on for
 * posting. Location comes from the last known fix or a listener that stops after its first fix,
 * and is turned into a place name by a background reverse-geocode task. Both the listener and the
 * task write into the shared LocationStatus, then call setupLocation to repaint the location icon
 * and text. Message, location state and picked user ids survive recreation through the
 * saved-instance Bundle.
 */
package com.bratero.crunch.crunchshare.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.bratero.crunch.R;
import com.bratero.crunch.crunchshare.CSBaseFragment;
import com.bratero.crunch.crunchshare.MediaItemsSource;
import com.bratero.crunch.crunchuploadclients.ShareClientManager;
import com.bratero.crunch.crunchuploadclients.twitter.CSConnectionActivity;
import com.bratero.crunch.crunchuploadclients.twitter.TwitterSession;
import com.bratero.crunch.widget.OpenSans;

import java.io.Serializable;
import java.lang.ref.WeakReference;

import org.apache.log4j.Logger;

import twitter4j.GeoLocation;
import twitter4j.GeoQuery;
import twitter4j.Place;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class CSTwitterFragment extends CSBaseFragment {

    static Logger logger = Logger.getLogger("TwitterShareClient");

    public final static String TOKEN = "token";

    public final static String TOKEN_SECRET = "tokenSecret";

    private static final String LOCATION_SAVE = "locationBundle";

    private static final String MESSAGE_SAVE_BUNDLE = "messageSaveBundle";

    private static final String PLACE_NAME_SAVE_BUNDLE = "placeNameBundle";

    private static final String SHOW_LOCATION_SAVE_BUNDLE = "showLocationSaveBundle";

    private static final String USERS_SAVE_BUNDLE = "userSaveBundle";

    private final static int  REQUEST_FRIEND_PICKER = 1;

    private final static int LOCATION_CHANGE_THRESHOLD_IN_M  = 10000; // with 10km change of location

    /**
     * Minimum time between location updates, passed to requestLocationUpdates together with the
     * distance threshold.
     */
    private final static int LOCATION_CHANGE_TIME_IN_MIL = 1000;

    public final static int CONNECT_ACTIVITY_RESULT = 1;

    private Button mConnctionButton;

    private Button mPostButton;

    private View mFriendView;

    private View mLocationView;

    private EditText mMessageEditText;

    private ImageView mLocationImageView;

    private ImageView mFriendImageView;

    private TextView mLocationTextView;

    private ViewSwitcher mViewSwitcher;

    private MyLocationListener mLocationListener;

	/**
	 * User ids returned by the friend picker; null or empty means no friend is selected. They are
	 * sent back to the picker to preselect and kept in saved state.
	 */
	private long[] mSelectedUsersIds;

    /**
     * Shared by reference with LocationSetTask, which writes the place name into it. Serializable
     * so the whole object can be stored in the saved-instance Bundle.
     */
    private LocationStatus mLocationStatus = new LocationStatus();

    private MediaItemsSource mSource;

    /**
     * NaN coordinates mean no fix yet. isLoading is never read in this class; status is derived
     * from isEnabled, the coordinates and mPlaceText.
     */
    private static class LocationStatus implements Serializable {

        enum Status {
            DISABLED,
            LOADING,
            LOADED
        }

        double lat = Double.NaN;

        double lon = Double.NaN;

        String mPlaceText;

        boolean mShowLocation;

        boolean isLoading;

        boolean isEnabled;

        public void setLocation(Location location) {
            lat = location.getLatitude();
            lon = location.getLongitude();
        }

        private boolean isLocationSet() {
            return !(Double.isNaN(lat) || Double.isNaN(lon));
        }

        /**
         * A status of LOADED needs an enabled provider, both coordinates and a non-empty place
         * name. For example, a fix with no place name yet gives LOADING, and a disabled provider
         * gives DISABLED even if old coordinates remain.
         */
        public Status getStatus() {
            if(!isEnabled) {
                return Status.DISABLED;
            }
            else {
                if(TextUtils.isEmpty(mPlaceText) || Double.isNaN(lat) || Double.isNaN(lon)) {
                    return Status.LOADING;
                }
                else {
                    return Status.LOADED;
                }
            }
        }
    }

    @Override
    public String getServiseName() {
        return "Twitter";
    }

    @Override
    public ShareClientManager.ShareService getServiceType() {
        return ShareClientManager.ShareService.TWITTER;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement MediaItemsSource, or this cast throws
        // ClassCastException.
        mSource = (MediaItemsSource)activity;
        // Initializes the session with the activity before onCreateView and onStart check
        // isAuthorized.
        TwitterSession.getActiveSession().init(activity);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled. A missing data Intent leaves the previous friend
        // selection unchanged.
        if(resultCode == Activity.RESULT_OK){
            switch (requestCode) {
                case REQUEST_FRIEND_PICKER:
                    if(data != null) {
                        mSelectedUsersIds = data.getLongArrayExtra("selectedUsers");
                        setupFriends();
                    }
                    break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        View root = inflater.inflate(R.layout.cs_twitter, container, false);
        // The inflated layout's root must be a ViewSwitcher, which getSwitcherView hands to the
        // base class.
        mViewSwitcher = (ViewSwitcher)root;
        mConnctionButton = (Button)(root.findViewById(R.id.cs_authButton));
        mLocationView = root.findViewById(R.id.cs_location);
        mFriendView = root.findViewById(R.id.cs_add_friend);
        mLocationTextView = (TextView)(root.findViewById(R.id.cs_tv_location));
        OpenSans.setTypeFace(context, mLocationTextView, 0);
        mLocationImageView = (ImageView)(mLocationView.findViewById(R.id.cs_iv_location));
        mFriendImageView = (ImageView)(mFriendView.findViewById(R.id.cs_iv_add_friend));
        mMessageEditText = (EditText)(root.findViewById(R.id.cs_message));
        OpenSans.setTypeFace(context, mMessageEditText, 0);
        mPostButton = (Button)(root.findViewById(R.id.cs_post));

        Intent intent = getActivity().getIntent();
        // Prefills the signature text. The restored message and the stats-mode message below run
        // later, so they overwrite it.
        if(intent != null) {
            mMessageEditText.setText("- shared via @CrunchGallery");
        }

        mConnctionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                  Intent intent = new Intent(getActivity(), CSConnectionActivity.class);
                  startActivityForResult(intent, CONNECT_ACTIVITY_RESULT);
            }
        });

        mPostButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onPost();
            }
        });

        mLocationView.setOnClickListener(new OnGeoLocationClickListener());
        mFriendView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), TwitterPickerActivity.class);
                intent.setData(TwitterPickerActivity.FRIEND_PICKER);
                // Passes the current selection so the picker can start from it. The picker returns
                // the full new list under the same key.
                if(mSelectedUsersIds != null) {
                    intent.putExtra("selectedUsers", mSelectedUsersIds);
                }
                startActivityForResult(intent, REQUEST_FRIEND_PICKER);
            }
        });

        if(TwitterSession.getActiveSession().isAuthorized()) {
            showPostView();
        }
        else {
            showConnectionView();
        }

        // Restoring comes after the default text, so the user's saved message wins.
        if(savedInstanceState != null) {
            onLoadFromBundle(savedInstanceState);
        }

        // Stats mode runs last: it replaces any restored text and hides the location and friend
        // controls.
        if(mSource.statsMode()) {
            mMessageEditText.setText(mSource.getMessage());
            mLocationView.setVisibility(View.GONE);
            mFriendView.setVisibility(View.GONE);
        }

        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        String messageText = mMessageEditText.getText().toString();
        // The place name is copied from the view only while location is shown. Otherwise the field
        // keeps whatever value it already had.
        if(mLocationStatus.mShowLocation) {
            mLocationStatus.mPlaceText = mLocationTextView.getText().toString();
        }
        outState.putString(MESSAGE_SAVE_BUNDLE, messageText);
        outState.putSerializable(LOCATION_SAVE, mLocationStatus);
        if(mSelectedUsersIds != null) {
            outState.putLongArray(USERS_SAVE_BUNDLE, mSelectedUsersIds);
        }
    }

    @Override
    public void onPause() {
        // Cancelling makes onPostExecute skip all UI work. cancel(true) also interrupts the
        // background thread, which ends the retry loop.
        if(mLocationSetTask != null) {
            mLocationSetTask.cancel(true);
            mLocationSetTask = null;
        }
        super.onPause();
    }

    public void onLoadFromBundle(Bundle savedInstanceState) {
        mMessageEditText.setText(savedInstanceState.getString(MESSAGE_SAVE_BUNDLE));
        // Replaces the status object completely, then repaints the location and friend icons from
        // the restored values.
        mLocationStatus = (LocationStatus)savedInstanceState.getSerializable(LOCATION_SAVE);
        setupLocation();
        mSelectedUsersIds = savedInstanceState.getLongArray(USERS_SAVE_BUNDLE);
        setupFriends();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The choice is made again on each start, so returning authorized from the connection
        // activity switches to the post form.
        if(TwitterSession.getActiveSession().isAuthorized()) {
            showPostView();
        }
        else {
            showConnectionView();
        }

        // Starts location lookup on every start. onStop unregisters the listener, so updates run
        // only while the fragment is visible.
        getLocationAsync();
    }

    @Override
    public void onStop() {
        super.onStop();
        removeLocationUpdate();
    }

    @Override
    public Bundle createPostBundle() {
        Bundle bundle = new Bundle();
        String messageText = mMessageEditText.getText().toString();
        String deffaultMessage = getResources().getString(R.string.cs_enter_message);

        // An empty message, or one equal to the placeholder resource, is replaced by the default
        // status string.
        if(messageText.isEmpty() || messageText.equals(deffaultMessage)) {
            bundle.putString("message", getResources().getString(R.string.cs_twitter_default_status) );
        }
        else {
            bundle.putString("message", messageText);
        }

        // Coordinates go out under "lat" and "long" only while the location toggle is on.
        if(mLocationStatus.mShowLocation) {
            bundle.putBoolean("location_specified", true);
            bundle.putDouble("lat", mLocationStatus.lat);
            bundle.putDouble("long", mLocationStatus.lon);
        }

        return bundle;
    }

	@Override
	protected ViewSwitcher getSwitcherView() {
		return mViewSwitcher;
	}

    private LocationSetTask mLocationSetTask;

    /**
     * Holds the fragment through a WeakReference and uses the application context, so a pending
     * lookup does not keep the fragment or activity alive.
     */
    private static class LocationSetTask extends AsyncTask<Void, Void, ResponseList<Place>> {

        private final LocationStatus locationStatus;

        private final WeakReference<CSTwitterFragment> mFragment;

        private final Context appContext;

        public LocationSetTask(LocationStatus locationStatus, CSTwitterFragment mFragment, Context appContext) {
            super();
            this.locationStatus = locationStatus;
            this.mFragment = new WeakReference<CSTwitterFragment>(mFragment);
            this.appContext = appContext;
        }

        @Override
        protected ResponseList<Place> doInBackground(Void... params) {
            ResponseList<Place> places = null;

            // Coordinates are read once, when the background work starts. A later fix needs a new
            // task through fetchPlace.
            GeoLocation geoLocation = new GeoLocation(locationStatus.lat, locationStatus.lon);
            GeoQuery geoQuery = new GeoQuery(geoLocation);
            // Only the top match is needed, because onPostExecute uses just the first place.
            geoQuery.setMaxResults(1);
            TwitterSession.getActiveSession().init(appContext);
            Twitter twitter = TwitterSession.getActiveSession().getTwitter();
            int attempts = 3;
            // Up to three tries; a TwitterException is logged and the next try runs.
            // Thread.interrupted both checks and clears the interrupt flag, so a cancelled task
            // stops before its next try.
            for(int i = 0; i < attempts && !Thread.interrupted(); i++) {
                try {
                    places = twitter.reverseGeoCode(geoQuery);
                    break;
                } catch (TwitterException e) {
                    logger.warn("can't get places " + e.getMessage());
                }
            }
            // Null if all three tries failed, or if the thread was interrupted before the first
            // try.
            return places;
        }

        @Override
        protected void onPostExecute(ResponseList<Place> places) {
            // A cancelled task, or one whose fragment has been collected, leaves the UI unchanged.
            if(!isCancelled()) {
                CSTwitterFragment csTwitterFragment = mFragment.get();
                if(csTwitterFragment == null) {
                    return;
                }
                else {
                    // Clears the fragment's reference so that a later fetchPlace or onPause does
                    // not cancel a task that has already finished.
                    csTwitterFragment.mLocationSetTask = null;
                }

                // Failure turns the location toggle off and clears the name, so the post will not
                // carry coordinates.
                if(places == null) {
                    locationStatus.mShowLocation = false;
                    locationStatus.mPlaceText = null;
                    csTwitterFragment.setupLocation();

                    csTwitterFragment.showError("Sorry, can't get location");
                }
                else {
                    if(places.isEmpty()) {
                        locationStatus.mShowLocation = false;
                        locationStatus.mPlaceText = null;
                        csTwitterFragment.setupLocation();

                        csTwitterFragment.showError("No location associated with current location");
                    }
                    else {
                        // The place name is stored next to the existing coordinates. With both set
                        // and a provider enabled, getStatus now returns LOADED.
                        Place place = places.get(0);
                        String placeText = place.getName();

                        locationStatus.mPlaceText = placeText;

                        csTwitterFragment.setupLocation();
                    }
                }
            }
        }
    }

    /**
     * Keeps at most one lookup running: a pending task is cancelled before a new one starts for
     * the current mLocationStatus.
     */
    private void fetchPlace() {
        if(mLocationSetTask != null) {
            mLocationSetTask.cancel(true);
            mLocationSetTask = null;
        }

        mLocationSetTask = new LocationSetTask(mLocationStatus, this, getActivity().getApplicationContext());
        mLocationSetTask.execute();
    }

    /**
     * Nulling the listener lets the next getLocationAsync register a fresh one.
     */
    private void removeLocationUpdate() {
        if(mLocationListener != null) {
            LocationManager locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
            locationManager.removeUpdates(mLocationListener);
            mLocationListener = null;
        }
    }

    /**
     * Runs only while the post form is showing. GPS is preferred over network; for example, with
     * GPS off and network on, the network provider is used.
     */
    private void getLocationAsync() {

        if(isPostViewActive()) {
            try {
                LocationManager locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);

                Location location;
                String[] locationProviders = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
                String providerToUse = null;
                for(String provider: locationProviders) {
                    if(locationManager.isProviderEnabled(provider)) {
                        providerToUse = provider;
                        break;
                    }
                }

                mLocationStatus.isEnabled = providerToUse != null;
                if(mLocationStatus.isEnabled) {
                    // A cached fix gives an immediate place lookup. The listener below is still
                    // registered, so a fresh fix triggers another lookup.
                    location = locationManager.getLastKnownLocation(providerToUse);
                    if(location != null) {
                        mLocationStatus.setLocation(location);
                        fetchPlace();
                    }
                }

                // Registers once. Updates come from the chosen provider, or GPS if none is on: at
                // least 1000 ms and 10000 m apart. They are delivered on the main looper, so the
                // callbacks may touch views.
                if(mLocationListener == null) {
                    mLocationListener = new MyLocationListener();
                    locationManager.requestLocationUpdates(providerToUse != null ? providerToUse : LocationManager.GPS_PROVIDER, LOCATION_CHANGE_TIME_IN_MIL,
                            LOCATION_CHANGE_THRESHOLD_IN_M, mLocationListener, Looper.getMainLooper());
                }
            }
            catch (Exception ex) {
                // Any failure, such as a SecurityException when location permission is missing, is
                // reported through showError.
                showError(ex);
            }
        }
    }

    /**
     * Repaints the location icon and text from the toggle plus getStatus. For example, toggle on
     * with coordinates but no place name gives LOADING, shown as a blinking pressed icon with no
     * text.
     */
    private void setupLocation() {
        LocationStatus.Status status = mLocationStatus.getStatus();

        if(mLocationStatus.mShowLocation) {
            switch(status) {
                case LOADING:
                    mLocationImageView.setAlpha(1f);
                    mLocationImageView.setImageResource(R.drawable.cs_location_pressed);
                    mLocationTextView.setText(null);

                    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.blink);
                    mLocationImageView.startAnimation(animation);
                    break;

                case LOADED:
                    mLocationImageView.setAlpha(1f);
                    mLocationImageView.setImageResource(R.drawable.cs_location_pressed);
                    mLocationImageView.clearAnimation();
                    mLocationTextView.setText(mLocationStatus.mPlaceText);
                    break;

                case DISABLED:
                    mLocationImageView.setImageResource(R.drawable.cs_location_default);
                    mLocationImageView.setAlpha(0.6f);
                    mLocationImageView.clearAnimation();
                    mLocationTextView.setText(null);
                    break;
            }
        }
        else {
            // With the toggle off, the icon is always the default one, dimmed to 0.6 only when no
            // provider is enabled.
            mLocationImageView.setImageResource(R.drawable.cs_location_default);
            mLocationTextView.setText(null);
            switch (status) {
                case DISABLED:
                    mLocationImageView.setAlpha(0.6f);
                    break;
                default:
                    mLocationImageView.setAlpha(1f);
                    break;
            }
            mLocationImageView.clearAnimation();
        }
    }

    private void setupFriends() {
        // An empty array counts the same as null: the default icon is shown.
        if(mSelectedUsersIds != null && mSelectedUsersIds.length > 0) {
            mFriendImageView.setImageResource(R.drawable.cs_add_friend_pressed);
        }
        else {
            mFriendImageView.setImageResource(R.drawable.cs_add_friend_default);
        }
    }

    /**
     * Stops after one fix: the first non-null location triggers a place lookup and then
     * unregisters the listener.
     */
    private class MyLocationListener implements LocationListener {

        @Override
        public synchronized void onLocationChanged(Location location) {
            if(location != null) {
                // Receiving a fix proves a provider works, so location is marked enabled before
                // the lookup starts.
                mLocationStatus.setLocation(location);
                mLocationStatus.isEnabled = true;
                fetchPlace();
                removeLocationUpdate();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override
        public void onProviderEnabled(String provider) {
            // Only repaints; a place lookup starts only on a later fix or the next
            // getLocationAsync.
            mLocationStatus.isEnabled = true;
            setupLocation();
        }

        @Override
        public void onProviderDisabled(String provider) {
            // No repaint here; the icon updates on the next setupLocation call.
            mLocationStatus.isEnabled = false;
        }
    }

    private class OnGeoLocationClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Toggles inclusion of location in the post. When it is turned on before a place is
            // loaded, a toast explains why no name appears yet.
            mLocationStatus.mShowLocation = !mLocationStatus.mShowLocation;
            if(mLocationStatus.mShowLocation ) {
                LocationStatus.Status status = mLocationStatus.getStatus();
                switch (status) {
                    case LOADING:
                        Toast.makeText(getActivity(), "Waiting for Location", Toast.LENGTH_SHORT).show();
                        break;
                    case DISABLED:
                        Toast.makeText(getActivity(), "Turn on location", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
            setupLocation();
        }
    }
}
