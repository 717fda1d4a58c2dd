/*
 * Receives media shared through ACTION_SEND or ACTION_SEND_MULTIPLE, validates each URI, resolves
 * it to a gallery MediaItem, and shows the items in a pager beside a posting fragment. Durations
 * and sizes of the videos are totalled, so the activity can refuse an upload or ask for
 * confirmation on a cellular connection. When onPost delivers share arguments and a service, the
 * activity stores them, may show the large-file dialog, and then passes the content URIs to
 * CrunchShareBroadcastReceiver and finishes. The service, arguments and dialog flags are kept in
 * the saved-instance bundle, and items, flags and text are exposed through the interfaces it
 * implements.
 */
package com.bratero.crunch.crunchshare;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.gallery3d.data.DataManager;
import com.android.gallery3d.data.LocalImage;
import com.android.gallery3d.data.LocalVideo;
import com.android.gallery3d.data.MediaItem;
import com.android.gallery3d.data.MediaObject;
import com.android.gallery3d.data.Path;
import com.android.gallery3d.data.UriImage;
import com.android.gallery3d.util.ThreadPool;
import com.bratero.crunch.R;
import com.bratero.crunch.app.GalleryApp;
import com.bratero.crunch.crunchuploadclients.ConnectionHelper;
import com.bratero.crunch.crunchuploadclients.ShareClientManager;
import com.bratero.crunch.iceservice.CrunchShareBroadcastReceiver;
import com.bratero.crunch.iceutil.UriHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class CSActivity extends ActionBarActivity implements CSImageHolder, CSPostListener, MediaItemsSource {

    static Logger logger = Logger.getLogger("CSActivity");

    /**
     * Lowercase extensions checked against the end of the lowercased file path, used only when the
     * content resolver reports no MIME type.
     */
    private final String[] supportedFormats = { ".jpg", ".gif", ".png", ".bmp", ".3gp", ".mp4",
            ".ts", ".mkv" };

    private ArrayList<MediaItem> mLocalMediaItems = new ArrayList<MediaItem>();
    private ThreadPool mThreadPool;
    private DataManager mDataManager;
    private boolean mHasVideos = false;
    private boolean mHasPhotos = false;
    private static final String SHARE_ARGS_SAVE_BUNDLE = "shareArgsSaveBundle";
    private static final String SERVICE_NAME_SAVE_BUNDLE = "serviceNameSaveBundle";
    private static final String SHOWING_NOT_POSIBLE_DIALOG_SAVE_BUNDLE = "showingNotPosibleSaveBundle";
    private static final String SHOWING_TO_BIG_DAILOG_SAVE_BUNDLE = "showingToBigDialogSaveBundle";
    /**
     * In seconds, compared with the summed getDurationInSec values, so 1200 is twenty minutes of
     * video in total.
     */
    private static final int MAX_DURATION_FOR_UPLOAD = 1200;
    /**
     * 1024^3 = 1073741824 bytes. This still fits in an int before widening to long.
     */
    private static final long MAX_VIDEO_FILE_SIZE = 1024 * 1024 * 1024;
    /**
     * 25 * 1024 * 1024 = 26214400 bytes. Above this total, a cellular post asks for confirmation
     * first.
     */
    private static final long TO_BIG_FILE_SIZE = 25 * 1024 * 1024;
    /**
     * Intent extra keys read in loadImages. SAVINGS and STATS_SHARE are also written into the
     * share arguments in onPost.
     */
    public static final String TITLE = "title";
    public static final String SAVINGS = "savings";
    public static final String STATS_SHARE = "stats_share";
    private String mSavings;
    private String mMessage;
    private boolean mStatsShare;
    private Bundle mShareArgs;
    private String mServiceName;
    private boolean isShowingNotPosibleDialog = false;
    private boolean isShowingToBigDialog = false;

    /**
     * Both totals count only LocalVideo items. Photos add neither duration nor size, so the size
     * limits apply to videos alone.
     */
    private int mTotalVideoDuration = 0;
    private long mTotalFileSize = 0;

    public static final String KEY_IMAGE_URI = "keyImagesPath";
    public static final String KEY_SERVICE_NAME = "keySeriveName";

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 21 and up, the layout extends behind the status bar.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.status_bar));
        }
        GalleryApp galleryApp = (GalleryApp) getApplication();
        mThreadPool = galleryApp.getThreadPool();
        mDataManager = DataManager.from(this);
        setContentView(R.layout.crunch_share_activity);
        // A rejected URI opens a dialog whose dismissal finishes the activity, but onCreate still
        // builds the UI with any items loaded before the failure.
        try {
            loadImages(savedInstanceState);
        } catch (UnsupportedFormatException e) {
            logger.warn("Unsopported format exeption");
            showNotPosibleSendDialog(e.getMessage());
        }
        // Fields start at zero on each creation, so recomputing after recreation does not double
        // the totals.
        calculateSizes(savedInstanceState);
        loadFromSaveInstanceState(savedInstanceState);

        ViewPager viewPager = (ViewPager) findViewById(R.id.image_viewpager);
        PagerAdapter pagerAdapter = new ImageViewPager(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        TextView countTextView = (TextView) findViewById(R.id.cs_photo_count);
        int size = mLocalMediaItems.size();
        // The count badge is made visible only when at least one item loaded.
        if (size >= 1) {
            countTextView.setVisibility(View.VISIBLE);
            countTextView.setText(String.valueOf(size));
        }

        View network = findViewById(R.id.cs_no_network);

        TextView cantShare = (TextView) network.findViewById(R.id.cant_auto_backup);
        cantShare.setText(R.string.cs_cant_share);

        Button okButton = (Button) network.findViewById(R.id.cs_skip);
        okButton.setOnClickListener(new OnButtonClickListener());

        Button settingsButton = (Button) network.findViewById(R.id.cs_go_to_settings);
        settingsButton.setOnClickListener(new OnSettingsClickListener());

        // The pager fragment is added only when none exists under its class-name tag, so after
        // recreation the restored fragment is kept.
        showFragment(CSPagerFragment.class.getName(), false);

        // Reopens the large-file dialog if it was showing before recreation.
        if (isShowingToBigDialog)
            showLargeFilesDialog();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs each time the activity becomes visible. The flag, set when the dialog is
        // first shown and never cleared, stops a second copy from stacking.
        if (needToShowNotPosibleDialog() && !isShowingNotPosibleDialog) {
            showNotPosibleSendDialog(getString(R.string.crunch_alert_to_long_video_duration));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Chosen again on every resume, so returning from Wi-Fi settings refreshes the view.
        if (checkInternetConnection()) {
            showPostView();
        } else {
            showNoNetworkConnectionView();
        }
    }

    private void showNoNetworkConnectionView() {
        View networkView = findViewById(R.id.cs_no_network);
        networkView.setVisibility(View.VISIBLE);
        networkView.findViewById(R.id.tile).setVisibility(View.VISIBLE);
        // INVISIBLE hides the post container but keeps its layout space.
        findViewById(R.id.cs_post_conatiner).setVisibility(View.INVISIBLE);
    }

    private void showPostView() {
        findViewById(R.id.cs_no_network).setVisibility(View.INVISIBLE);
        findViewById(R.id.cs_post_conatiner).setVisibility(View.VISIBLE);
    }

    private void showFragment(String fragmentClassName, boolean addToBackStack) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(fragmentClassName);
        if (fragment == null) {
            // Created with the application context, then swapped into the pager container under
            // its class-name tag.
            fragment = Fragment.instantiate(getApplicationContext(), fragmentClassName);
            if (fragment != null) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.cs_pager_fragment, fragment, fragmentClassName);
                if (addToBackStack) {
                    ft.addToBackStack(null);
                }
                ft.commit();
            }
        }
    }

    private void loadFromSaveInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mShareArgs = savedInstanceState.getBundle(SHARE_ARGS_SAVE_BUNDLE);
            mServiceName = savedInstanceState.getString(SERVICE_NAME_SAVE_BUNDLE);
            // Stays true only if a format failure in this same onCreate already showed a dialog.
            // Otherwise it resets to false, so onStart can show the duration dialog again after
            // recreation.
            isShowingNotPosibleDialog = isShowingNotPosibleDialog && savedInstanceState
                    .getBoolean(SHOWING_NOT_POSIBLE_DIALOG_SAVE_BUNDLE);
            isShowingToBigDialog = savedInstanceState.getBoolean(SHOWING_TO_BIG_DAILOG_SAVE_BUNDLE);
        }
    }

    private void calculateSizes(Bundle savedInstanceState) {
        int N = mLocalMediaItems.size();
        for (int i = 0; i < N; i++) {
            MediaItem item = mLocalMediaItems.get(i);
            if (item instanceof LocalVideo) {
                LocalVideo videoItem = (LocalVideo) item;
                // Example: videos of 700 s and 600 s total 1300 s, above 1200, so onStart refuses
                // the upload.
                mTotalVideoDuration += videoItem.getDurationInSec();
                mTotalFileSize += item.getSize();
            }
        }
    }

    /**
     * Rejects a null URI. A reported MIME type passes when it starts with "image" or "video". With
     * no type, the decision falls to the file path and its extension.
     */
    private void validate(Uri uri) throws UnsupportedFormatException {
        if (uri == null) {
            logger.error("addLocalMediaItem: uri is null");
            throw new UnsupportedFormatException(getString(R.string.cs_not_supported_format));
        }
        String type = getContentResolver().getType(uri);
        if (type == null) {
            // A null path or a missing file is rejected before the extension check.
            String filePath = UriHelper.getRealPathFromUri(this, uri);
            validateExtention(filePath);
        } else {
            boolean isSupported = false;
            if (type.startsWith("image") || type.startsWith("video"))
                isSupported = true;
            if (!isSupported) {
                throw new UnsupportedFormatException();
            }
        }
    }

    private void validateExtention(String filePath) throws UnsupportedFormatException {
        if (filePath == null) {
            throw new UnsupportedFormatException(getString(R.string.cs_not_supported_format));
        }
        File file = new File(filePath);
        if (!file.exists()) {
            throw new UnsupportedFormatException(getString(R.string.cs_not_supported_format));
        }
        filePath = filePath.toLowerCase();
        boolean supported = false;
        // No early exit, but the result is the OR over all entries. Example: "/sdcard/CLIP.MP4"
        // lowercases to end with ".mp4" and passes.
        for (String support : supportedFormats) {
            supported = supported || filePath.endsWith(support);
        }

        if (!supported) {
            throw new UnsupportedFormatException(getString(R.string.cs_not_supported_format));
        }
    }

    private void loadImages(Bundle savedInstanceState) throws UnsupportedFormatException {
        Intent intent = getIntent();
        // Only these two actions load media; any other action leaves the list empty. With several
        // URIs, the first failure throws, and later URIs are never added.
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) {
                validate(uri);
                addLocalMediaItem(uri);
            } else {
                logger.warn("onCreate: Uri = null");
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            List<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (uris != null) {
                for (Uri uri : uris) {
                    validate(uri);
                    addLocalMediaItem(uri);
                }
            } else {
                logger.warn("onCreate: Uri = null");
            }
        }
        // Title, savings and stats mode are read whatever the action was.
        if (intent != null) {
            mMessage = intent.getStringExtra(TITLE);
            mSavings = intent.getStringExtra(SAVINGS);
            mStatsShare = intent.getBooleanExtra(STATS_SHARE, false);
        }
    }

    private void addLocalMediaItem(Uri uri) throws UnsupportedFormatException {
        // DataManager maps the URI to a Path. A missing path, or an object that is not a
        // MediaItem, is rejected.
        Path path = mDataManager.findPathByUri(uri, null);
        if (path == null) {
            logger.error("addLocalMediaItem: path is null for uri: " + uri);
            throw new UnsupportedFormatException(getString(R.string.cs_not_supported_format));
        }
        MediaObject mediaObject = mDataManager.getMediaObject(path);
        if (mediaObject != null && mediaObject instanceof MediaItem) {
            mLocalMediaItems.add((MediaItem) mediaObject);

            // Because this is else-if, the photo check is skipped for the call that first sets
            // mHasVideos. Photos are LocalImage or UriImage objects.
            if (!mHasVideos && mediaObject instanceof LocalVideo) {
                mHasVideos = true;
            } else if (!mHasPhotos
                    && (mediaObject instanceof LocalImage || mediaObject instanceof UriImage)) {
                mHasPhotos = true;
            }
        } else {
            logger.error("addLocalMediaItem: media object is null or not instance of localMediaitem");
            throw new UnsupportedFormatException(getString(R.string.cs_not_supported_format));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null values are skipped, while both dialog flags are always saved for
        // loadFromSaveInstanceState.
        if (mShareArgs != null) {
            outState.putBundle(SHARE_ARGS_SAVE_BUNDLE, mShareArgs);
        }
        if (mServiceName != null) {
            outState.putString(SERVICE_NAME_SAVE_BUNDLE, mServiceName);
        }
        outState.putBoolean(SHOWING_NOT_POSIBLE_DIALOG_SAVE_BUNDLE, isShowingNotPosibleDialog);
        outState.putBoolean(SHOWING_TO_BIG_DAILOG_SAVE_BUNDLE, isShowingToBigDialog);
    }

    /**
     * Accepts only three services and throws IllegalArgumentException for any other. The toString
     * name is turned back into the enum by fromString in doPost.
     */
    private String getServiceName(ShareClientManager.ShareService shareService) {
        String name = null;
        switch (shareService) {
        case FACEBOOK:
        case TWITTER:
        case FLICKR:
            name = shareService.toString();
            break;
        default:
            throw new IllegalArgumentException();
        }
        return name;
    }

    private void doPost() {
        // Without a network, it switches to the no-network view and keeps the activity open. With
        // one, it always finishes, whether or not the arguments are complete.
        if (checkInternetConnection()) {
            if (mShareArgs != null && mServiceName != null && mLocalMediaItems != null
                    && !mLocalMediaItems.isEmpty()) {
                Uri[] uris = new Uri[mLocalMediaItems.size()];
                int i = 0;
                for (MediaItem item : mLocalMediaItems) {
                    // The URI array keeps the order of mLocalMediaItems.
                    uris[i++] = item.getContentUri();
                }
                CrunchShareBroadcastReceiver.sendCrunchShareIntent(this, uris, mShareArgs,
                        ShareClientManager.ShareService.fromString(mServiceName));
                finish();
            } else {
                logger.error("doPost: Share args are null");
                finish();
            }
        } else {
            showNoNetworkConnectionView();
        }
    }

    @Override
    public void onPost(Bundle bundle, ShareClientManager.ShareService shareService) {
        // Without media there is nothing to post, so the activity closes at once.
        if (mLocalMediaItems == null || mLocalMediaItems.isEmpty()) {
            logger.error("mImages is null");
            finish();
            return;
        }
        mServiceName = getServiceName(shareService);
        // The caller's bundle is stored as is, so the stats entries below are added to that same
        // object.
        mShareArgs = bundle;
        if (mStatsShare) {
            mShareArgs.putBoolean(STATS_SHARE, true);
            mShareArgs.putString(SAVINGS, mSavings);
        }
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // 2 is the connection type reported by ConnectionHelper for mobile data
        if (ConnectionHelper.getConnectionType(activeNetwork) == ConnectionHelper.ConnectionType.CELULAR_CONNECTION
                && needToShowLargeFilesDialog()) {
            showLargeFilesDialog();
        } else {
            doPost();
        }
    }

    private boolean needToShowNotPosibleDialog() {
        // Either limit alone blocks the upload. Example: one 2 GB video exceeds 1073741824 bytes
        // even if it is short.
        return mTotalVideoDuration > MAX_DURATION_FOR_UPLOAD
                || mTotalFileSize > MAX_VIDEO_FILE_SIZE;
    }

    /**
     * Both the OK button and dismissal finish the activity, so the user cannot proceed. The flag
     * is set before show and stays set.
     */
    private void showNotPosibleSendDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        Dialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        isShowingNotPosibleDialog = true;
        dialog.show();

    }

    private boolean needToShowLargeFilesDialog() {
        return mTotalFileSize > TO_BIG_FILE_SIZE;
    }

    private void showLargeFilesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The plural form is picked by the number of media items.
        builder.setMessage(getResources().getQuantityText(R.plurals.crunch_alert_large_files,
                mLocalMediaItems.size()));
        builder.setPositiveButton(R.string.crunch_continue, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                isShowingToBigDialog = false;
                doPost();
            }
        });
        // Back or an outside touch clears the flag and keeps the activity open without posting.
        // The negative button instead finishes it.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                isShowingToBigDialog = false;
            }
        });
        builder.setNegativeButton(R.string.cancel, new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        // Saved in onSaveInstanceState, so onCreate reshows the dialog after recreation.
        isShowingToBigDialog = true;
        builder.show();
    }

    /**
     * True if either the Wi-Fi or the mobile network reports connected. Any exception gives false,
     * such as a null NetworkInfo on a device lacking that network type.
     */
    public boolean checkInternetConnection() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo infoWifi = connectivityManager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo infoMobile = connectivityManager
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (infoWifi.isConnected()) {
                return true;
            } else if (infoMobile.isConnected()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The "skip" button on the no-network view closes the activity.
     */
    private class OnButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            finish();
        }
    }

    private class OnSettingsClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            try {
                // After returning from Wi-Fi settings, onResume checks the connection again.
                startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
            } catch (ActivityNotFoundException ex) {
                logger.debug("Activity not found for wifi setings : " + ex
                        + " android.settings.WIFI_SETTINGS");
                Toast.makeText(CSActivity.this, R.string.cs_can_not_start_setting, Toast.LENGTH_SHORT)
                        .show();
            }

        }
    }

    /**
     * One CSImagePage per media item, told its position through the "key_index" argument.
     * FragmentStatePagerAdapter destroys off-screen pages and keeps their saved state.
     */
    private class ImageViewPager extends FragmentStatePagerAdapter {

        public ImageViewPager(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new CSImagePage();
            Bundle args = new Bundle();
            args.putInt("key_index", position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return mLocalMediaItems.size();
        }

    }

    @Override
    public ArrayList<MediaItem> getMediaItems() {
        return mLocalMediaItems;
    }

    @Override
    public boolean hasVideos() {
        return mHasVideos;
    }

    @Override
    public boolean hasPhotos() {
        return mHasPhotos;
    }

    @Override
    public ThreadPool getThreadPool() {
        return mThreadPool;
    }

    @Override
    public MediaItem getMediaItem(int i) {
        return mLocalMediaItems.get(i);
    }

    @Override
    public boolean statsMode() {
        return mStatsShare;
    }

    @Override
    public String getMessage() {
        return mMessage;
    }

    @Override
    public String getSavings() {
        return mSavings;
    }

}
