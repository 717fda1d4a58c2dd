/*
 * Shows a Flickr connection panel with a status line, an avatar and one button that either
 * connects or disconnects. The fragment treats Flickr as connected only when FlickrSession is
 * authorized and ShareClientManager's FLICKR flag is set. It reconciles the two in onCreateView
 * and onResume and reports the combined state to the host through BackUpActivityInterface.
 * Connecting sets the flag first and then starts CSConnectionActivity for a result; on return, an
 * authorized session turns auto-backup off and may show a recommendation dialog. Disconnecting
 * clears the flag, logs the session out, removes WebView cookies and refreshes the views, asking
 * for confirmation first when auto-backup is on.
 */
package com.bratero.crunch.iceoptimization;

import android.annotation.SuppressLint;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratero.crunch.R;
import com.bratero.crunch.app.GalleryApp;
import com.bratero.crunch.crunch.configurations.CrunchConfiguration;
import com.bratero.crunch.crunchuploadclients.ShareClientManager;
import com.bratero.crunch.crunchuploadclients.ShareClientManager.ShareService;
import com.bratero.crunch.crunchuploadclients.flickr.CSConnectionActivity;
import com.bratero.crunch.crunchuploadclients.flickr.FlickrSession;
import com.bratero.crunch.iceutil.MixpanelHelper;
import com.bratero.crunch.settings.BackupSettingsActivity;
import com.bratero.crunch.widget.CrunchDialogBuilder;

import org.apache.log4j.Logger;

public class BackupConnectionFragment extends Fragment {

    /**
     * Request code for the Flickr connection screen; onActivityResult decides by session
     * authorization alone, not by this code.
     */
    private static final int CONNECT_FLICKR_RESULT = 1;

    /**
     * Argument key; when its value is true, an authorized return from the connection screen shows
     * the backup recommendation dialog.
     */
    public static final String SHOW_RECOMENDATION_FLCIKR_DIALOG_KEY = "ShowRecomendationFlickrDialogKey";

    /**
     * Host callback target; it is null when the activity does not implement the interface, and
     * every callback site checks for null first.
     */
    private BackUpActivityInterface mBackUpActivity;
    private ShareClientManager mShareClientManager;
    private Button mFlickrButton;
    private TextView mUserName;
    /**
     * Status text for the disconnected state, loaded in onCreateView before any call to
     * getUserName.
     */
    private String mNotConnected;
    /**
     * Format string that receives the Flickr user name through String.format when connected.
     */
    private String mConnectedAs;
    /**
     * String resource for the connect label; onAttach sets it only when the host cast succeeds.
     */
    private int connectBtnIdText;
    private ImageView mImgAvatar;
    private CrunchConfiguration mConfiguration;
    /**
     * Stays false unless the fragment arguments carry SHOW_RECOMENDATION_FLCIKR_DIALOG_KEY.
     */
    private boolean mShowRecomendations;

    static Logger logger = Logger.getLogger("BackupConnectionFragment");

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    /**
     * Builds the HTML status line: when connected, the user name from ShareClientManager is
     * substituted into mConnectedAs; otherwise mNotConnected is shown. It relies on onCreateView
     * having loaded both strings.
     */
    private Spanned getUserName(boolean isConnected)
    {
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
        try {
            // A host that does not implement the interface lands in the catch, which leaves
            // mBackUpActivity null; the connect label and the configuration are then never
            // assigned.
            mBackUpActivity = (BackUpActivityInterface) activity;
            // The settings screen shares this layout but uses its own connect label
            if (mBackUpActivity instanceof BackupSettingsActivity) {
                connectBtnIdText = R.string.backup_sign_connect;
            }else {
                connectBtnIdText = R.string.backup_connect;
            }
            mConfiguration = CrunchConfiguration.from(activity);
        } catch (ClassCastException e) {
            mBackUpActivity = null;
        }

        // Arguments may be absent, and the flag is read only when the key is present.
        Bundle args = getArguments();
        if (args != null &&
                args.containsKey(SHOW_RECOMENDATION_FLCIKR_DIALOG_KEY)) {
            mShowRecomendations = args.getBoolean(SHOW_RECOMENDATION_FLCIKR_DIALOG_KEY, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared session is initialised here so the isAuthorized checks in onCreateView and
        // later lifecycle calls have a context.
        FlickrSession.getActiveSession().init(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        boolean isConnectedToFlickr = false;
        mShareClientManager = ((GalleryApp) getActivity().getApplication())
                .getShareClientManager();

        View root = inflater.inflate(R.layout.service_connect_layout, container, false);

        mNotConnected = getString(R.string.service_connection_status);
        mConnectedAs = getString(R.string.service_connection_as);
        mFlickrButton = (Button)root.findViewById(R.id.connection_button);
        mFlickrButton.setOnClickListener(new ConnectButtonListener(ShareService.FLICKR));
        mUserName = (TextView)root.findViewById(R.id.serive_status);
        mImgAvatar = (ImageView)root.findViewById(R.id.service_image);
        if (FlickrSession.getActiveSession().isAuthorized() &&
                mShareClientManager.isConnected(ShareService.FLICKR)) {
            isConnectedToFlickr = true;
        }
        mShareClientManager.setConnected(ShareService.FLICKR, isConnectedToFlickr);
        mUserName.setText(getUserName(isConnectedToFlickr));
        initButtonView(mFlickrButton, isConnectedToFlickr);
        return root;
    }


    @Override
    public void onStart() {
        super.onStart();
        // Host buttons use the combined session-and-flag state, while the connect button uses the
        // manager flag alone.
        updateSkipDoneButtons();
        updateConnectionButtons();
    }
    /**
     * Public entry point for the host's Done action: it finishes with RESULT_OK only when Wi-Fi or
     * mobile data is connected; otherwise it asks the host to show its no-network screen.
     */
    public void onDoneClicked() {
        if(checkInternetConnection()) {
            getActivity().setResult(Activity.RESULT_OK);
            finishActivity();
        }
        else {
            showNonetworkDialog();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs only while the manager flag is set. connectToFlickr sets that flag before the
        // user logs in, so backing out of CSConnectionActivity without authorizing returns here
        // with the flag true and the session unauthorized, and the else branch reverts it. This
        // works because onActivityResult runs before onResume.
        if(mShareClientManager.isConnected(ShareService.FLICKR)) {
            if (FlickrSession.getActiveSession().isAuthorized()) {
                updateSkipDoneButtons(true);
                initButtonView(mFlickrButton, true);
            } else {
                mShareClientManager.setConnected(ShareService.FLICKR, false);
                updateSkipDoneButtons();
                initButtonView(mFlickrButton, false);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        // The request and result codes are ignored; a session that is now authorized counts as a
        // completed connection, so auto-backup is switched off and the recommendation dialog is
        // shown when requested.
        if (FlickrSession.getActiveSession().isAuthorized()) {
            mConfiguration.setAutobackupState(false);
            if (mShowRecomendations) {
                showBackupRequestDialog();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The connect/disconnect button handler for one service. Only FLICKR has a connect path, and
     * any other service is only logged.
     */
    private class ConnectButtonListener implements View.OnClickListener {

        private ShareService mService;

        public ConnectButtonListener (ShareService service) {
            mService = service;
        }

        /**
         * Confirmation shown before disconnecting while auto-backup is on. The stay-connected
         * listener does nothing, so that choice only dismisses the dialog.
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
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                        }
                                    }
                    )
                    .setNegativeButton(R.string.alert_dailog_bc_disconnect,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            disconnectFromFlickr();
                                        }
                                    }
                    ).show();
        }

        @Override
        public void onClick(View v) {
            // Chooses disconnect or connect by the manager flag alone, not by session
            // authorization.
            if (mShareClientManager.isConnected(mService)) {
                // With auto-backup on, disconnecting goes through the warning dialog; otherwise it
                // happens at once.
                if (mConfiguration.getAutobackupState()) {
                    showWornBackupDialog();
                }
                else {
                    disconnectFromFlickr();
                }
            }
            else {
                // Connecting needs Wi-Fi or mobile data; when offline, the host shows its
                // no-network screen instead.
                if (checkInternetConnection() == true) {
                    switch (mService) {
                        case FLICKR:
                            connectToFlickr();
                            break;
                        default:
                            logger.warn("on click:" + mService.toString());
                            break;
                    }

                } else {
                    showNonetworkDialog();
                }

            }
        }
    }

    /**
     * Redraws the connect button and status text from the manager flag only.
     */
    private void updateConnectionButtons() {
        initButtonView(mFlickrButton, mShareClientManager.isConnected(ShareService.FLICKR));
    }

    private void updateSkipDoneButtons() {
        // Uses the same rule as onCreateView: the host sees connected only if the session is
        // authorized and the flag is set.
        boolean connected = FlickrSession.getActiveSession().isAuthorized() &&
                mShareClientManager.isConnected(ShareService.FLICKR);
        updateSkipDoneButtons(connected);
    }

    /**
     * Forwards to the host, unboxing the Boolean; it is a no-op when the host does not implement
     * the interface.
     */
    private void updateSkipDoneButtons(Boolean connected) {
        if (mBackUpActivity != null) {
            mBackUpActivity.updateSkipDoneButtons(connected);
        }
    }

    /**
     * The avatar image is the same in both states. Connected gives a red disconnect button,
     * disconnected gives a green button with connectBtnIdText. The status text is refreshed in
     * both cases.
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
     * Checks only the Wi-Fi and mobile networks. getNetworkInfo returns null for a type the device
     * lacks, so with Wi-Fi off on a device without mobile data, Cell.isConnected throws and the
     * catch returns false. With Wi-Fi connected, the short-circuit returns true before Cell is
     * touched.
     */
    private boolean checkInternetConnection(){
        try {
            ConnectivityManager conMgr = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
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
     * Sets RESULT_OK and closes the host activity.
     */
    private void finishActivity() {
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }
    @SuppressLint("NewApi")
    public void showSkipDialog(){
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
                                mConfiguration.setAutobackupState(false);
                                getActivity().setResult(Activity.RESULT_OK);
                                finishActivity();
                            }
                        })
                .show();
    }

    /**
     * Single-button notice shown after connecting when requested; its button only dismisses.
     */
    public void showBackupRequestDialog(){
        Resources res = getResources();
        String body = res.getString(R.string.back_up_recommended);

        CrunchDialogBuilder alertDialogBuilder = new CrunchDialogBuilder(getActivity());
        alertDialogBuilder.setTitle(R.string.back_up_turn_on);
        alertDialogBuilder.setIcon(R.drawable.alert_dialog_icon);
        alertDialogBuilder.setMessage(body)
                .setPositiveButton( R.string.crunch_anyway,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                .show();
    }
    /**
     * Delegates to the host, and does nothing when the host does not implement the interface.
     */
    private void showNonetworkDialog(){
        if (mBackUpActivity != null) {
            mBackUpActivity.showNoNetworkFragment();
        }
    }
    private void connectToFlickr() {
        // The flag is set before the user has authorized; onResume clears it again if the session
        // is still unauthorized on return.
        mShareClientManager.setConnected(ShareService.FLICKR, true);
        Intent intent = new Intent(getActivity(), CSConnectionActivity.class);
        startActivityForResult(intent, CONNECT_FLICKR_RESULT);
    }

    private void disconnectFromFlickr() {
        // The flag is cleared first so that updateSkipDoneButtons at the end reports disconnected
        // to the host.
        mShareClientManager.setConnected(ShareService.FLICKR, false);
        mUserName.setText(getUserName(false));
        FlickrSession.getActiveSession().logOut();

        try {
            // Clears all WebView cookies, including any stored web login. A failure here is only
            // logged, so the buttons below still refresh.
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
        } catch (Exception ex) {
            logger.warn("disconnectFromFlickr: ERROR. ", ex);
        }

        updateConnectionButtons();
        updateSkipDoneButtons();
    }

}
