/*
 * Hosts the home screen and keeps its fragments in step with the channel manager's selection. Tab
 * clicks either switch the channel or open other screens. A switch replaces the short stream panel
 * and calls showSelectedStream, which swaps the content fragment only when the selected stream's
 * tag differs from the shown fragment's tag. A long press adds the expanded stream editor and
 * disables the tabs until onDone or onCancel removes it. onDone and onStreamsChanged also rebuild
 * the short panel. The activity is the channel manager's listener from onCreate until onDestroy.
 */
package com.bratero.crunch.crunch;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;

import com.bratero.crunch.R;
import com.bratero.crunch.app.GalleryActivity;
import com.bratero.crunch.app.GalleryApp;
import com.bratero.crunch.crashlitics.Logger;
import com.bratero.crunch.crunch.categorypanel.ChanelManager;
import com.bratero.crunch.crunch.categorypanel.CrunchChanel;
import com.bratero.crunch.crunch.categorypanel.CrunchStream;
import com.bratero.crunch.crunch.categorypanel.StreamPanelExpandedFragment;
import com.bratero.crunch.crunch.categorypanel.StreamPannelShortFragment;
import com.bratero.crunch.crunch.settings.CrunchSettignsActivity;
import com.bratero.crunch.iceutil.FlurryHelper;
import com.bratero.crunch.iceutil.MixpanelHelper;
import com.bratero.crunch.messaging.ShowMessageDialogHellper;

/**
 * The home screen: the tab bar at the bottom (Photos, Videos, Stats, and "more" with Gallery and
 * Settings), the stream bar of the selected channel at the top, the selected stream's content in
 * between, the stream editor on a long press of a tab, and details fragments over everything.
 * MessagingManagerImpl shows its start-of-session messages when exactly this class resumes.
 */
public class HomeActivity extends ActionBarActivity implements HomeActivityInerface,
        TabsLayout.OnTabClickListener, StreamPannelShortFragment.StreamListener,
        StreamPanelExpandedFragment.StreamExpandedPanelListener, CrunchChanel.ChanelContentListener {

    private static final Logger logger = Logger.getLogger(HomeActivity.class);

    /**
     * Request code of the settings screen, matched again in onActivityResult.
     */
    private static final int REQUEST_SETTINGS = 1;
    /**
     * The panels are found again by these tags, also after the fragment manager has restored them.
     */
    private static final String TAG_SHORT_PANEL = "shortPanel";
    private static final String TAG_EXPANDED_PANEL = "expandedPanel";

    /**
     * Holds the channels and which channel and stream are selected; this activity reads and
     * changes that selection.
     */
    private ChanelManager mChanelManager;
    private TabsLayout mTabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crunch_home_activity);

        // The channels outlive this screen, so they are built with the application context.
        mChanelManager = ChanelManager.from(getApplicationContext());
        mChanelManager.setListener(this);

        mTabs = (TabsLayout) findViewById(R.id.crunch_home_tabs);
        mTabs.setOnTabClickListener(this);
        // Tab ids and channel ids use the same FragmentIDs values, so the selected channel's id
        // also picks its tab.
        mTabs.setSelected(mChanelManager.getSelectedChanel().getId());

        // Only a fresh start adds the panel and content and handles the launch intent, so a
        // recreation does not handle that intent a second time.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.crunch_home_stream_panel, new StreamPannelShortFragment(), TAG_SHORT_PANEL)
                    .commit();
            showSelectedStream();
            dispatchIntent(getIntent());
        } else {
            // The fragment manager has restored the panels and the content.
            mTabs.disabled(isExpandedPanelShown());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent pointing at the newest intent for later reads.
        setIntent(intent);
        dispatchIntent(intent);
    }

    /**
     * A notification's intent shows its message here.
     */
    private void dispatchIntent(Intent intent) {
        if (intent != null) {
            ((GalleryApp) getApplication()).getMessagingManager().dispatchIntent(this, intent);
        }
    }

    @Override
    protected void onDestroy() {
        // The listener is cleared only while it is still this activity, so a newer instance that
        // has registered itself stays hooked.
        if (mChanelManager.mListener == this) {
            mChanelManager.setListener(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SETTINGS
                && resultCode == CrunchSettignsActivity.RESULT_NEED_SHOW_CRUNCH_ACTIVITY_MANAGER) {
            ShowMessageDialogHellper.showCrunchActivityManager(this);
        }
        // The content is made again, so the tiles show the controls of the settings now in force.
        Fragment content = getFragmentManager().findFragmentById(R.id.crunch_home_content);
        // Detaching and attaching the same fragment rebuilds its view without creating a new
        // instance. commitAllowingStateLoss avoids the exception a plain commit throws once state
        // has been saved.
        if (requestCode == REQUEST_SETTINGS && content != null) {
            getFragmentManager().beginTransaction().detach(content).attach(content).commitAllowingStateLoss();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes one layer at a time: the tab popup, then the stream editor, then the top
        // details fragment, and only then the activity.
        if (mTabs.isShowingPopup()) {
            mTabs.dismiss();
        } else if (isExpandedPanelShown()) {
            onCancel();
        } else if (isShowingFragment()) {
            getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key opens the tab bar's own menu instead of the options menu, and the event is
        // consumed.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            mTabs.onCustomMenuClicked();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    // ---- tabs

    @Override
    public boolean onSingleClick(int buttonId) {
        // The three channel tabs switch the channel. Settings is opened for a result so
        // onActivityResult can refresh the content. Any other id is reported as not handled.
        switch (buttonId) {
            case ChanelManager.FragmentIDs.PHOTOS:
            case ChanelManager.FragmentIDs.VIDEOS:
            case ChanelManager.FragmentIDs.STATS:
                selectChanel(buttonId);
                return true;
            case ChanelManager.FragmentIDs.SETINGS:
                startActivityForResult(new Intent(this, CrunchSettignsActivity.class), REQUEST_SETTINGS);
                return true;
            case ChanelManager.FragmentIDs.GALLERY:
                startActivity(new Intent(this, GalleryActivity.class));
                return true;
            default:
                return false;
        }
    }

    /**
     * Opens the stream editor of the pressed tab's channel.
     */
    @Override
    public void onLongPress(int buttonId) {
        // Ignored for a tab without a channel and while the editor is open, so at most one
        // expanded panel is ever added.
        if (mChanelManager.getChanel(buttonId) != null && !isExpandedPanelShown()) {
            selectChanel(buttonId);
            getFragmentManager().beginTransaction()
                    .add(R.id.crunch_home_expanded, new StreamPanelExpandedFragment(), TAG_EXPANDED_PANEL)
                    .commit();
            // The tabs stay disabled until closeExpandedPanel enables them again.
            mTabs.disabled(true);
        }
    }

    @Override
    public boolean onDoubltClick(int buttonId) {
        // Double clicks are never handled.
        return false;
    }

    private void selectChanel(int chanelId) {
        // The tab, panels and analytics are updated only when setSelectedChanel returns true.
        if (mChanelManager.setSelectedChanel(chanelId)) {
            mTabs.setSelected(chanelId);
            // A new short panel starts the loader of the new channel.
            getFragmentManager().beginTransaction()
                    .replace(R.id.crunch_home_stream_panel, new StreamPannelShortFragment(), TAG_SHORT_PANEL)
                    .commitAllowingStateLoss();
            showSelectedStream();
            // The name is read after the switch, so analytics receive the newly selected channel's
            // name.
            String name = getChanelName();
            MixpanelHelper.trackSelectedChannel(this, name);
            FlurryHelper.trackSelectedChannel(name);
        }
    }

    // ---- streams

    @Override
    public void onStreamSelectionChanged() {
        showSelectedStream();
    }

    @Override
    public void onStreamsChanged() {
        // The stream list itself changed, so the short panel's buttons are rebuilt before the
        // content is matched to the selection.
        reloadShortPanel();
        showSelectedStream();
    }

    @Override
    public void onDone() {
        // The editor is removed and the tabs enabled first; then the short panel and the content
        // pick up the edits.
        closeExpandedPanel();
        reloadShortPanel();
        showSelectedStream();
    }

    @Override
    public void onCancel() {
        closeExpandedPanel();
    }

    private boolean isExpandedPanelShown() {
        // Looked up by tag instead of kept in a field, so the answer stays right after the
        // fragment manager restores the panel.
        return getFragmentManager().findFragmentByTag(TAG_EXPANDED_PANEL) != null;
    }

    private void closeExpandedPanel() {
        Fragment panel = getFragmentManager().findFragmentByTag(TAG_EXPANDED_PANEL);
        if (panel != null) {
            getFragmentManager().beginTransaction().remove(panel).commitAllowingStateLoss();
        }
        // The tabs are enabled again even when no panel was found.
        mTabs.disabled(false);
    }

    private void reloadShortPanel() {
        StreamPannelShortFragment panel =
                (StreamPannelShortFragment) getFragmentManager().findFragmentByTag(TAG_SHORT_PANEL);
        // A panel still being added builds its buttons from the channel when its view is made.
        if (panel != null) {
            panel.reload();
        }
    }

    /**
     * Shows the content of the selected channel's selected stream, unless it is already shown.
     * The content fragment is tagged with the stream's tag.
     */
    private void showSelectedStream() {
        FragmentManager fm = getFragmentManager();
        Fragment shown = fm.findFragmentById(R.id.crunch_home_content);
        CrunchStream stream = mChanelManager.getSelectedChanel().getSelectedStream();
        // A channel with no selected stream leaves the content area empty.
        if (stream == null) {
            if (shown != null) {
                fm.beginTransaction().remove(shown).commitAllowingStateLoss();
            }
        } else if (shown == null || !stream.getTag().equals(shown.getTag())) {
            logger.debug("showing stream " + stream.getTag());
            fm.beginTransaction()
                    .replace(R.id.crunch_home_content, stream.getContentFragment(), stream.getTag())
                    .commitAllowingStateLoss();
        }
    }

    // ---- HomeActivityInerface

    @Override
    public boolean isShowingFragment() {
        // Details fragments have their own container, so any occupant there means one is shown.
        return getFragmentManager().findFragmentById(R.id.crunch_home_details) != null;
    }

    @Override
    public void onShowFragment(Fragment fragment) {
        // Added over the content instead of replacing it, and put on the back stack so that
        // popBackStack in onBackPressed closes it.
        getFragmentManager().beginTransaction()
                .add(R.id.crunch_home_details, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public String getChanelName() {
        return mChanelManager.getSelectedChanel().getName();
    }

    @Override
    public int getBottomPannelHeight() {
        // The grid fragment pads its top and bottom by these heights so that rows can scroll clear
        // of the bars.
        return getResources().getDimensionPixelSize(R.dimen.crunch_home_tabs_height);
    }

    @Override
    public int getControllPanelHeight() {
        return getResources().getDimensionPixelSize(R.dimen.crunch_home_streams_height);
    }
}
