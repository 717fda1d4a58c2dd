/*
 * First-run auto-backup setup screen with a Flickr connect/disconnect button, a spinner for the
 * backup network type, and Skip/Done buttons. Connection state is kept locally in mIsConnected and
 * re-read from session authorization on every onStart. Because of that, returning from
 * CSConnectionActivity, which is started without a result, refreshes the screen. Done turns
 * auto-backup on and marks Flickr connected, while a confirmed skip turns both off; either way the
 * host listener is told that setup ended. The host must implement InitialBackupConnectionListener,
 * because onAttach casts it unconditionally.
 */
package com.bratero.crunch.iceoptimization;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bratero.crunch.R;
import com.bratero.crunch.app.GalleryApp;
import com.bratero.crunch.crunch.configurations.CrunchConfiguration;
import com.bratero.crunch.crunchuploadclients.ShareClientManager;
import com.bratero.crunch.crunchuploadclients.ShareClientManager.ShareService;
import com.bratero.crunch.crunchuploadclients.flickr.CSConnectionActivity;
import com.bratero.crunch.crunchuploadclients.flickr.FlickrSession;
import com.bratero.crunch.iceutil.FlurryHelper;
import com.bratero.crunch.iceutil.MixpanelHelper;
import com.bratero.crunch.widget.CrunchDialogBuilder;

import org.apache.log4j.Logger;

public class InitialBackupConnectionFragment extends Fragment {

    static Logger logger = Logger.getLogger("InitialBackupConnectionFragment");
    private ShareClientManager mShareClientManager;
    private Button mFlickrButton;
    /**
     * Mirrors session authorization: set in onStart and cleared on disconnect. The
     * ShareClientManager flag is written here but never read.
     */
    private boolean mIsConnected = false;
    private TextView mUserName;
    private String mNotConnected;
    private String mConnectedAs;
    private int connectBtnIdText;
    private ImageView mImgAvatar;
    private Button mDoneButton;
    private Button mSkipButton;
    private Spinner mSpinner;
    private CrunchConfiguration mConfiguration;
    private View mBackupWhen;
    private TextView mTextView;
    /**
     * Host notified when setup finishes or is skipped; a host without the interface makes onAttach
     * throw ClassCastException.
     */
    private InitialBackupConnectionListener mListener;


    /**
     * Builds the HTML status line, with the Flickr user name in mConnectedAs when connected or
     * mNotConnected otherwise.
     */
    private Spanned getUserName(boolean isConnected) {
        Spanned text;
        if (isConnected) {
            String userName = mShareClientManager.getUserName(ShareService.FLICKR);
            text = Html.fromHtml(String.format(mConnectedAs, userName));
        }else {
            text = Html.fromHtml(mNotConnected);
        }
        return text;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mListener = (InitialBackupConnectionListener) activity;
        activity.setTitle(R.string.crunch_auto_backup);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The configuration and manager are obtained before onCreateView, which reads the stored
        // connection type to set up the spinner.
        mConfiguration = CrunchConfiguration.from(getActivity());
        mShareClientManager = ((GalleryApp) getActivity().getApplication())
                .getShareClientManager();
        FlickrSession.getActiveSession().init(getActivity().getApplicationContext());
        // Unlike the settings screen, this always uses the plain connect label.
        connectBtnIdText = R.string.backup_connect;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.backup_layout, container, false);

        mTextView = (TextView)root.findViewById(R.id.backup_text);
        mTextView.setText(Html.fromHtml(getString(R.string.back_up_description)));

        mNotConnected = getString(R.string.service_connection_status);
        mConnectedAs = getString(R.string.service_connection_as);
        mFlickrButton = (Button)root.findViewById(R.id.connection_button);
        mFlickrButton.setOnClickListener(new ConnectButtonListener());
        mUserName = (TextView)root.findViewById(R.id.serive_status);
        mImgAvatar = (ImageView)root.findViewById(R.id.service_image);
        mSkipButton = (Button)root.findViewById(R.id.skip);
        mDoneButton = (Button)root.findViewById(R.id.done);
        mBackupWhen = root.findViewById(R.id.pref_network_settings);
        mSpinner =(Spinner)root.findViewById(R.id.connection_spinner);
        // Connection types are stored 1-based, spinner positions are 0-based
        mSpinner.setSelection(mConfiguration.getConnectionType() - 1);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Stored immediately, so the chosen network type is kept even if the user later
                // skips backup.
                mConfiguration.setConnectionType(position + 1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }

        });
        mDoneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Done and Skip are both tracked, with false for Done and true for Skip, before
                // their actions run.
                MixpanelHelper.trackInitAutobackupSettings(
                        getActivity(), false);
                FlurryHelper.trackInitAutobackupSettings(false);
                onDoneClicked();
            }
        });
        mSkipButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MixpanelHelper.trackInitAutobackupSettings(
                        getActivity(), true);
                FlurryHelper.trackInitAutobackupSettings(true);
                // Skipping changes nothing until the user confirms in the dialog.
                showSkipDialog();
            }
        });

        return root;
    }


    @Override
    public void onStart() {
        super.onStart();
        // Re-read on every start, so a login finished in CSConnectionActivity shows up when this
        // screen returns.
        mIsConnected = FlickrSession.getActiveSession().isAuthorized();
        updateSkipDoneButtons();
        updateConnectionButtons();
    }

    public void onDoneClicked() {
        // The Done button is visible only while mIsConnected is true, so the button path reaches
        // here only after authorization.
        mConfiguration.setAutobackupState(true);
        mShareClientManager.setConnected(ShareService.FLICKR, true);
        mListener.onBackupSetuped();
    }

    /**
     * Reached from the confirmed skip dialog: it turns auto-backup off, clears the Flickr flag and
     * ends setup.
     */
    public void onCanceled() {
        mConfiguration.setAutobackupState(false);
        mShareClientManager.setConnected(ShareService.FLICKR, false);
        mListener.onBackupSetuped();
    }

    private class ConnectButtonListener implements View.OnClickListener {

        public ConnectButtonListener () {
        }


        @Override
        public void onClick(View v) {
            // Disconnecting always goes through the warning dialog here, whatever the auto-backup
            // state.
            if (mIsConnected) {
                showWornBackupDialog();
            }
            else {
                if (checkInternetConnection() == true) {

                    connectToFlickr();

                } else {
                    showNoNetwork();
                }

            }
        }
    }

    private void updateConnectionButtons() {
        initButtonView(mFlickrButton, mIsConnected);
    }

    private void updateSkipDoneButtons() {
        updateSkipDoneButtons(mIsConnected);
    }

    private void updateSkipDoneButtons(boolean connected) {
        // Exactly one of Skip and Done is visible: connected shows the network-type row and Done,
        // disconnected hides both and shows Skip.
        if (connected) {
            mBackupWhen.setVisibility(View.VISIBLE);
            mSkipButton.setVisibility(View.GONE);
            mDoneButton.setVisibility(View.VISIBLE);
        }
        else {
            mBackupWhen.setVisibility(View.GONE);
            mDoneButton.setVisibility(View.GONE);
            mSkipButton.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Red disconnect button when connected, green connect button otherwise; the avatar is the same
     * in both states, and the status text is refreshed.
     */
    private void initButtonView(Button btn, boolean isConnected) {
        mImgAvatar.setImageResource(R.drawable.account_avatar_connected);
        if(isConnected) {
            btn.setBackgroundResource(R.drawable.crunch_red_button);
            btn.setText(R.string.backup_disconnect);
        } else {
            btn.setBackgroundResource( R.drawable.crunch_green_button);
            btn.setText(connectBtnIdText);
        }
        mUserName.setText(getUserName(isConnected));
    }

    /**
     * Checks only Wi-Fi and mobile data. A null NetworkInfo for a missing radio throws inside the
     * try and yields false, unless Wi-Fi is already connected.
     */
    private boolean checkInternetConnection(){
        try {
            ConnectivityManager conMgr =(ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo Wifi = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo Cell = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (Wifi.isConnected() || Cell.isConnected()) return true;
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Started without a result, so onStart picks up the new authorization state when the user
     * returns.
     */
    private void connectToFlickr() {
        Intent intent = new Intent(getActivity(), CSConnectionActivity.class);
        startActivity(intent);
    }

    private void disconnectFromFlickr() {
        mUserName.setText(getUserName(false));
        FlickrSession.getActiveSession().logOut();
        // The local flag is cleared before the refresh calls below so the button and Skip/Done
        // views show the disconnected state.
        mIsConnected = false;
        // A cookie-clearing failure is only logged, so the view refresh still runs.
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
        } catch (Exception ex) {
            logger.warn("disconnectFromFlickr: ERROR. ", ex);
        }

        updateConnectionButtons();
        updateSkipDoneButtons();
    }

    /**
     * No KEY_MESSAGE extra is passed, so NoNetworkActivity keeps its fragment's default text.
     */
    public void showNoNetwork(){
        Intent intent = new Intent(getActivity(), NoNetworkActivity.class);
        startActivity(intent);
    }

    /**
     * The negative choice only dismisses; "crunch anyway" is tracked and then runs onCanceled,
     * which ends setup with backup off.
     */
    private void showSkipDialog(){
        Resources res = getResources();
        String body = res.getString(R.string.back_up_originals_will_not_be_saved);

        CrunchDialogBuilder alertDialogBuilder = new CrunchDialogBuilder(getActivity());
        alertDialogBuilder.setTitle(R.string.back_up_alert_dailog_bc_title);
        alertDialogBuilder.setMessage(body)

                .setNegativeButton(R.string.do_not_crunch,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                MixpanelHelper.trackInitAutobackupConfirm(
                                        getActivity(), false);
                                dialog.dismiss();
                            }
                        }
                )
                .setPositiveButton( R.string.crunch_anyway,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                MixpanelHelper.trackInitAutobackupConfirm(
                                        getActivity(), true);
                                onCanceled();
                            }
                        })
                .show();
    }

    /**
     * The positive button has no listener, so "stay connected" just dismisses; only the negative
     * choice disconnects.
     */
    private void showWornBackupDialog()
    {
        Resources res = getResources();
        String  body = res.getString(R.string.alert_dailog_bc_msg_dsc);

        CrunchDialogBuilder alertDialogBuilder = new CrunchDialogBuilder(getActivity());
        alertDialogBuilder.setTitle(R.string.alert_dailog_bc_disconnect_title);
        alertDialogBuilder.setIcon(R.drawable.alert_dialog_icon);
        alertDialogBuilder.setMessage(body)
                .setPositiveButton(R.string.alert_dailog_bc_stay_connect,
                                null
                )
                .setNegativeButton(R.string.alert_dailog_bc_disconnect,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        disconnectFromFlickr();
                                    }
                                }
                ).show();
    }

    /**
     * Implemented by the host activity; onBackupSetuped is called from both onDoneClicked and
     * onCanceled.
     */
    public interface InitialBackupConnectionListener
    {
        public void onBackupSetuped();
    }

}
