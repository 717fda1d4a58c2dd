/*
 * Decides when to show dialogs or system notifications about backup, battery, storage and
 * storage-access events, and which status message to show once on the home screen after a launch.
 * The constructor registers the instance for local broadcasts. Each received message is then shown
 * once, as a dialog while an enabled activity is resumed, or else as a notification, until the
 * matching removal re-arms it. onApplicationStart arms one-shot flags from times kept in
 * SharedPreferences, and the next HomeActivity resume consumes them. onAplicationStops stores the
 * stop time that the next start reads back.
 */
package com.bratero.crunch.messaging;

import android.app.Activity;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.bratero.crunch.R;
import com.bratero.crunch.app.CrunchSplashActivity;
import com.bratero.crunch.app.GalleryActivity;
import com.bratero.crunch.crunch.HomeActivity;
import com.bratero.crunch.crunch.configurations.CrunchConfiguration;
import com.bratero.crunch.crunch.optimization.OptimizationHellper;
import com.bratero.crunch.crunch.optimization.OptimizationNotificationManager;
import com.bratero.crunch.crunch.storage.SAFPickerActivity;
import com.bratero.crunch.crunchuploadclients.ConnectionHelper;
import com.bratero.crunch.icemanagement.IceManager;
import com.bratero.crunch.messaging.MessagingBroadcastReceiver.MessagingBroadcastReceiverListener;
import com.bratero.crunch.messaging.MessagingBroadcastReceiver.ReceivedMessage;
import com.bratero.crunch.stats.StatsDataLoader;

import java.util.Arrays;
import java.util.HashSet;

import org.apache.log4j.Logger;

/**
 * Serves as loader callbacks for the stats dialog, as the listener for the local message
 * broadcasts, and as the MessagingManager that activities call on resume, pause and incoming
 * intents.
 */
public class MessagingManagerImpl implements LoaderManager.LoaderCallbacks<Bundle>,
        MessagingBroadcastReceiverListener, MessagingManager {

    /**
     * dispatchIntent reacts only to this action; an extra named after a ReceivedMessage constant
     * picks which dialog to show.
     */
    public final static String ACTION_FAILED_NOTIFICATION_SHOW_DIALOG = "com.bratero.crunch.ActinoFailedNotificationShowDialog";
    static Logger logger = Logger.getLogger(MessagingManagerImpl.class);
    private static final String LAST_TIME_STOP_KEY = "lastTimeFinishKey";
    private static final String LAST_CRUNCH_ACTIVITY_TIME_KEY = "lastCrunchActivityTimeKey";
    /**
     * Name of the preferences file that holds the stop time, the last crunch activity time and the
     * first-launch flag.
     */
    private static final String MESSAGING_SP_KEY = "messagingSPKey";
    private static final String IS_FIRST_LAUNCH_KEY = "isFirstTimeLaunchKey";

    /**
     * onActivityResumed compares exact classes against this set, so a subclass of these activities
     * is not recorded as current.
     */
    private static final HashSet<Class<? extends Activity>> ENABLE_FOR_MESSAGE_ACTIVITIES = new HashSet<Class<? extends Activity>>(Arrays.asList(CrunchSplashActivity.class, HomeActivity.class, GalleryActivity.class));

    /**
     * The same id is passed to initLoader and destroyLoader, so the stats loader can be torn down
     * after its one dialog.
     */
    private static final int MESSAGE_STATS_LOADER_ID = 1;
    /**
     * Stop time of the previous session. It is Long.MAX_VALUE when none was stored, which keeps
     * both the 24-hour check and wasCrunchActivity false.
     */
    private long mLastTimeVisit;
    /**
     * The battery fields are cached by updateBatteryStatus and are only as fresh as its last call.
     */
    private boolean mIsChargind;
    private boolean mIsLowbattery;
    private Context mContext;
    /**
     * Host for dialogs. It is null while no enabled activity is resumed, and then received
     * messages become notifications instead.
     */
    private Activity mCurrentActiveActivity;
    /**
     * The four flags below are armed by onApplicationStart and cleared after the first
     * HomeActivity evaluation while crunch is on.
     */
    private boolean mCanShowMessages;
    private boolean mCanShowLowbattery;
    private boolean mCanShowScenario5;
    private boolean mCanShowFirstTimeLaunchMessage;
    /**
     * One slot per ReceivedMessage, indexed by ordinal. A true slot may still be shown; it goes
     * false once shown and back to true in onRemove.
     */
    private boolean[] mCanShowMessage;
    /**
     * Cleared on a first launch, so showDialog then refuses the SAF dialog.
     */
    private boolean mCanShowSafMessage = true;
    private OptimizationNotificationManager mNotification;
    /**
     * Last dialog from showDialog and the message it belongs to; removeDialog dismisses it only
     * for a matching message.
     */
    private Dialog mCurrentDialog;
    private ReceivedMessage mCurrentMessage;
    private CrunchConfiguration mConfiguration;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms.
     */
    private static final long MILLIS_IN_24H = 24 * 60 * 60 * 1000;
    /**
     * A LOW_MEMORY extra with this key set to true bypasses the once-only slot check in onReceive.
     */
    static final String MANUAL_KEY = "manualKey";

    public MessagingManagerImpl(Context context) {
        // Sized to the enum count so every ordinal has a slot.
        mCanShowMessage = new boolean[ReceivedMessage.values().length];
        mContext = context;
        mConfiguration = CrunchConfiguration.from(context);
        MessagingBroadcastReceiver messagingBroadcastReceiver = new MessagingBroadcastReceiver();
        messagingBroadcastReceiver.setmListener(this);
        // From here on, broadcasts matching the receiver's filter reach onReceive and onRemove on
        // this instance.
        LocalBroadcastManager.getInstance(context).registerReceiver(messagingBroadcastReceiver,
                MessagingBroadcastReceiver.getIntentFilter());
        mNotification = new OptimizationNotificationManager(mContext);
        // Starting all slots at true lets every message type be shown once before any removal.
        Arrays.fill(mCanShowMessage, true);
    }

    public void onApplicationStart() {
        mCanShowScenario5 = true;
        mCanShowLowbattery = true;
        // Read before the new stop time is written, so it still reflects the previous session.
        mLastTimeVisit = getAplicationLastTimeStop();
        logger.debug("onApplicationStart");
        updateBatteryStatus();
        // A first launch skips the 24-hour branch. The first-launch flag stays stored until
        // onInitailActivityResumed clears it with crunch on.
        if (IsFirstTimeLaunch()) {
            mCanShowFirstTimeLaunchMessage = true;
            mCanShowSafMessage = false;
        } else if (System.currentTimeMillis() - mLastTimeVisit >= MILLIS_IN_24H) {
            logger.debug("Crunch was not active more that 24hours. Can show Home Screen messages");
            mCanShowMessages = true;
            mCanShowSafMessage = true;
        }
    }

    /**
     * Persists the stop time with a synchronous commit; the next onApplicationStart uses it for
     * the 24-hour gap.
     */
    public void onAplicationStops() {
        logger.debug("onAplicationStops");
        long time = System.currentTimeMillis();
        setAplicationLastTimeStop(time);
    }

    /**
     * Does nothing without a current activity or while crunch is off. In that case the armed flags
     * survive, and a later HomeActivity resume may still show the messages.
     */
    public void onInitailActivityResumed() {
        if (mCurrentActiveActivity != null) {
            if (mConfiguration.getCrunchState()) {
                if (mCanShowFirstTimeLaunchMessage) {
                    logger.debug("Need to show Message: FIRST TIME LAUNCH");
                    onShowMessage(mConfiguration.isAutomaticMode()?MessageType.CrunchActivityManager:MessageType.ManualCrunchActivityManager);
                    // Stored false so the first-launch message is not repeated on later launches,
                    // even though the in-memory flag is also cleared below.
                    setFirstTimeLaunch(false);
                }

                final MessageType type = getMessageTypeToShow(mCanShowMessages, mConfiguration.isAutomaticMode());
                if (type != null) {
                    logger.debug("onInitailActivityResumed: MESSAGE " + type + " CAN SHOW MESSAGE " + mCanShowMessages + " CAN SHOW SCENARIO 5 "
                            + mCanShowScenario5 + " CAN_SHOW_LOW_BATTERY " + mCanShowFirstTimeLaunchMessage
                            + " IS_AUTOMATIC_MODE " + mConfiguration.isAutomaticMode());
                    logger.debug("Need to show Message = " + type);
                    switch (type) {
                        // Both network messages use the AUTOMATIC_BACKUP_FAILED slot, so a
                        // backup-failure dialog from a broadcast and this launch dialog are not
                        // both shown until onRemove re-arms it.
                        case NoAvaibleNetwork:
                        case NoAvaibleWIFI:
                            if (mCanShowMessage[ReceivedMessage.AUTOMATIC_BACKUP_FAILED.ordinal()]) {
                                mCanShowMessage[ReceivedMessage.AUTOMATIC_BACKUP_FAILED.ordinal()] = false;
                                onShowMessage(type);
                            } else {
                                logger.debug("No Need to show Message = " + type + " because it was shown.");
                            }
                            break;
                        case LowBattery:
                            if (mCanShowMessage[ReceivedMessage.LOW_BATTERY.ordinal()]) {
                                onShowMessage(type);
                                mCanShowMessage[ReceivedMessage.LOW_BATTERY.ordinal()] = false;
                            } else {
                                logger.debug("No Need to show Message = " + type + " because it was shown.");
                            }
                            break;
                        default:
                            onShowMessage(type);
                    }
                }
                // Clearing all flags makes later HomeActivity resumes in the same session show
                // nothing until onApplicationStart runs again.
                mCanShowMessages = false;
                mCanShowLowbattery = false;
                mCanShowScenario5 = false;
                mCanShowFirstTimeLaunchMessage = false;
            } else {
                logger.debug("Crunch is Off so do not show message");
            }
        }
    }

    /**
     * Routes a MessageType to its dialog on the current activity. The dialogs returned here are
     * not kept in mCurrentDialog, so onRemove does not dismiss them.
     */
    public void onShowMessage(final MessageType type) {
        switch (type) {
            case NoAvaibleNetwork:
                ShowMessageDialogHellper.showNoNetworkDialog(mCurrentActiveActivity);
                break;
            case NoAvaibleWIFI:
                ShowMessageDialogHellper.showNoWIFIDialog(mCurrentActiveActivity);
                break;
            case LowBattery:
                // The low-battery dialog variant depends on whether automatic backup is on.
                if (mConfiguration.getAutobackupState()) {
                    ShowMessageDialogHellper.showLowbatteryWithBackupDialog(mCurrentActiveActivity);
                } else {
                    ShowMessageDialogHellper.showLowbatteryDialog(mCurrentActiveActivity);
                }
                break;
            case CrunchStatus:
                // The loader is destroyed once its stats are shown, so each call loads them anew.
                mCurrentActiveActivity.getLoaderManager().initLoader(MESSAGE_STATS_LOADER_ID, null, this);
                break;
            case CrunchActivityManager:
                ShowMessageDialogHellper.showCrunchActivityManager(mCurrentActiveActivity);
                break;
            case ManualCrunchActivityManager:
                ShowMessageDialogHellper.showManualCrunchActivityManager(mCurrentActiveActivity);
                break;
            default:
                logger.warn("received unknown message! " + type);
        }
    }

    @Override
    public Loader<Bundle> onCreateLoader(int id, Bundle args) {
        long start = getLastTimeVisit();
        return new StatsDataLoader(mCurrentActiveActivity, IceManager.from(mCurrentActiveActivity), start, System.currentTimeMillis());
    }

    @Override
    public void onLoadFinished(Loader<Bundle> loader, Bundle data) {
        logger.debug("Stats for message loaded");
        if (data != null) {
            // Photo and video freed sizes are summed into one value, for example 30 MB plus 20 MB
            // shows 50 MB.
            long vacatedSize = data.getLong("VIDEO_VOCATED_SIZE") + data.getLong("PHOTO_VOCATED_SIZE");
            int photoCrunched = data.getInt("PHOTO_COUNT");
            int videoCrunched = data.getInt("VIDEO_COUNT");
            ShowMessageDialogHellper.showCrunchActivityDialog(mCurrentActiveActivity, photoCrunched, videoCrunched, vacatedSize);
            if (mCurrentActiveActivity != null) {
                // Else each later change of the actions table would load and show it again.
                mCurrentActiveActivity.getLoaderManager().destroyLoader(MESSAGE_STATS_LOADER_ID);
            }
        } else {
            logger.warn("Stats loaded but data is null");
        }
    }

    @Override
    public void onLoaderReset(Loader<Bundle> loader) {

    }

    /**
     * The order of checks picks the message. With home-screen messages armed: crunch activity
     * since the last visit gives CrunchStatus; not charging gives CrunchActivityManager; charging
     * with low battery gives LowBattery. Charging without low battery falls through to the
     * connection checks and then the low-battery fallback.
     */
    private MessageType getMessageTypeToShowForAutomaticMode(boolean canShowMessages) {
        // Logic for showing Crunch Activity & Low Battery
        if (canShowMessages || mCanShowLowbattery) {
            // Refreshes the battery state so the choice uses the present state rather than the
            // snapshot taken at start.
            updateBatteryStatus();
        }
        if (canShowMessages) {
            if (wasCrunchActivity()) {
                return MessageType.CrunchStatus;
            } else if (!isDeviceCharging()) {
                return MessageType.CrunchActivityManager;
            } else {
                if (isLowbattery()) {
                    return MessageType.LowBattery;
                }
            }
        }

        if (mCanShowLowbattery || mCanShowScenario5 || canShowMessages) {
            CrunchConfiguration configuration = CrunchConfiguration.from(mContext);
            // Connection messages apply only while automatic backup is on.
            if (configuration.getAutobackupState()) {
                int connectionTypeNeeded = configuration.getConnectionType();
                ConnectivityManager cm = (ConnectivityManager) mContext
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                int current = ConnectionHelper.getConnectionType(activeNetwork);
                // When home-screen messages are armed, an unsuitable connection yields the message
                // for the required type. A required type that matches neither branch yields
                // nothing here and falls through.
                if (canShowMessages) {
                    if (!CrunchConfiguration.isFineConnectionTypeToBackup(current, connectionTypeNeeded)) {
                        if (ConnectivityManager.TYPE_WIFI == connectionTypeNeeded) {
                            return MessageType.NoAvaibleWIFI;
                        } else if (2 == connectionTypeNeeded) {
                            return MessageType.NoAvaibleNetwork;
                        }
                    }
                } else if (isDeviceCharging() && !mCanShowFirstTimeLaunchMessage) {
                    if (current == 0) {
                        return MessageType.NoAvaibleNetwork;
                    }
                }
            }

            // Reached when nothing above returned. LowBattery needs the flag armed, no
            // first-launch message, charging and a low level, all at once.
            if ((mCanShowLowbattery && !mCanShowFirstTimeLaunchMessage &&
                    isDeviceCharging() && isLowbattery())) {
                return MessageType.LowBattery;
            } else {
                logger.debug("Scenario no dialog");
            }
        }
        return null;
    }

    /**
     * Manual mode has one message, shown only when the 24-hour gap armed home-screen messages.
     */
    private MessageType getMessageTypeToShowForManualMode(boolean canShowMessages) {
        if (canShowMessages) {
            return MessageType.ManualCrunchActivityManager;
        } else {
            logger.debug("Scenario no dialog for Manual Mode");
        }
        return null;
    }

    private MessageType getMessageTypeToShow(boolean canShowMessages, boolean isAutomaticMode) {
        return isAutomaticMode ? getMessageTypeToShowForAutomaticMode(canShowMessages) : getMessageTypeToShowForManualMode(canShowMessages);
    }

    /**
     * True when setLastTimeCrunchActivity stored a time after the previous stop. A missing stop
     * time (Long.MAX_VALUE) never compares lower, so the result is false.
     */
    private boolean wasCrunchActivity() {
        SharedPreferences sp = mContext.getSharedPreferences(MESSAGING_SP_KEY, Context.MODE_PRIVATE);
        long lastCrunchActivityTime = sp.getLong(LAST_CRUNCH_ACTIVITY_TIME_KEY, 0);
        return lastCrunchActivityTime > mLastTimeVisit;
    }

    @Override
    public void setLastTimeCrunchActivity() {
        long time = System.currentTimeMillis();
        SharedPreferences sp = mContext.getSharedPreferences(MESSAGING_SP_KEY, Context.MODE_PRIVATE);
        sp.edit().putLong(LAST_CRUNCH_ACTIVITY_TIME_KEY, time).commit();
    }

    private boolean isDeviceCharging() {
        return mIsChargind;
    }

    private boolean isLowbattery() {
        return mIsLowbattery;
    }

    /**
     * Long.MAX_VALUE marks that no stop was ever stored.
     */
    private long getAplicationLastTimeStop() {
        SharedPreferences sp = mContext.getSharedPreferences(MESSAGING_SP_KEY, Context.MODE_PRIVATE);
        return sp.getLong(LAST_TIME_STOP_KEY, Long.MAX_VALUE);
    }

    private void setAplicationLastTimeStop(long time) {
        SharedPreferences sp = mContext.getSharedPreferences(MESSAGING_SP_KEY, Context.MODE_PRIVATE);
        sp.edit().putLong(LAST_TIME_STOP_KEY, time).commit();
    }

    /**
     * Defaults to true until setFirstTimeLaunch(false) has been committed.
     */
    private boolean IsFirstTimeLaunch() {
        SharedPreferences sp = mContext.getSharedPreferences(MESSAGING_SP_KEY, Context.MODE_PRIVATE);
        return sp.getBoolean(IS_FIRST_LAUNCH_KEY, true);
    }

    private void setFirstTimeLaunch(boolean isFirstTime) {
        SharedPreferences sp = mContext.getSharedPreferences(MESSAGING_SP_KEY, Context.MODE_PRIVATE);
        sp.edit().putBoolean(IS_FIRST_LAUNCH_KEY, isFirstTime).commit();
    }

    private void updateBatteryStatus() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver returns the sticky battery intent without keeping a
        // registration.
        Intent batteryStatus = mContext.registerReceiver(null, ifilter);
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        mIsChargind = OptimizationHellper.isCharging(status);
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // The fraction is level over scale, for example 15 / 100 = 0.15, which is passed to
        // OptimizationHellper.isLowBattery.
        float batteryPct = level / (float) scale;
        mIsLowbattery = OptimizationHellper.isLowBattery(batteryPct);
        logger.debug("After Application start Device isCharging = " + mIsChargind + " isLowBattery = " + mIsLowbattery);
    }

    @Override
    public long getLastTimeVisit() {
        return mLastTimeVisit;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (ENABLE_FOR_MESSAGE_ACTIVITIES.contains(activity.getClass())) {
            mCurrentActiveActivity = activity;
        }
        if (HomeActivity.class.equals(activity.getClass())) {
            onInitailActivityResumed();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        mCurrentActiveActivity = null;
    }

    @Override
    public void onReceive(ReceivedMessage receivedMessage, Bundle extra) {
        boolean wasProcessed = true;
        if (canShowDublicateNotifications(receivedMessage, extra) || mCanShowMessage[receivedMessage.ordinal()]) {
            logger.debug("received event " + receivedMessage);
            wasProcessed = processMessage(mCurrentActiveActivity, receivedMessage, extra);
            if (wasProcessed) {
                mCanShowMessage[receivedMessage.ordinal()] = false;
            }
        }
    }

    /**
     * Only a LOW_MEMORY message whose extra carries MANUAL_KEY set to true may repeat.
     */
    public boolean canShowDublicateNotifications(ReceivedMessage receivedMessage, Bundle extra) {
        return ReceivedMessage.LOW_MEMORY.equals(receivedMessage) && extra != null && extra.getBoolean(MANUAL_KEY, false) == true;
    }

    /**
     * Shows nothing while crunch is off. With a host activity the dialog decides the result; the
     * notification path always returns true.
     */
    private boolean processMessage(Activity activity, ReceivedMessage message, Bundle extra) {
        boolean result = true;
        if (mConfiguration.getCrunchState()) {
            if (activity != null) {
                result = showDialog(activity, message, extra);
            } else {
                showNotification(message, extra);
            }
        }
        return result;
    }

    @Override
    public boolean dispatchIntent(Activity activity, Intent intent) {
        boolean result = false;
        if (ACTION_FAILED_NOTIFICATION_SHOW_DIALOG.equals(intent.getAction())) {
            logger.debug("Received intent from notification " + intent.getAction());
            if (intent.hasExtra(ReceivedMessage.LOW_MEMORY.name())) {
                showDialog(activity, ReceivedMessage.LOW_MEMORY, intent.getExtras());
            } else if (intent.hasExtra(ReceivedMessage.SKIPED_BACKUP_SEVERAL_TIMES.name())) {
                showDialog(activity, ReceivedMessage.SKIPED_BACKUP_SEVERAL_TIMES, intent.getExtras());
            } else if (intent.hasExtra(ReceivedMessage.AUTOMATIC_BACKUP_FAILED.name())) {
                showDialog(activity, ReceivedMessage.AUTOMATIC_BACKUP_FAILED, intent.getExtras());
            } else if (intent.hasExtra(ReceivedMessage.LOW_BATTERY.name())) {
                showDialog(activity, ReceivedMessage.LOW_BATTERY, intent.getExtras());
            }
            result = true;
        }
        return result;
    }

    /**
     * Records the message even when no dialog results, so a later removal of the same message
     * tries to dismiss the previous dialog. Returns false only when the SAF dialog is refused.
     */
    private boolean showDialog(Activity activity, ReceivedMessage redeivedMessage, Bundle extra) {
        boolean result = true;
        updateBatteryStatus();
        mCurrentMessage = redeivedMessage;

        if (redeivedMessage == ReceivedMessage.LOW_BATTERY) {
            logger.debug("showing LOW_BATTERY Message");
            if (mConfiguration.getAutobackupState()) {
                logger.debug("showing message low battery backup ON DIALOG");
                mCurrentDialog = ShowMessageDialogHellper.showLowbatteryWithBackupDialog(activity);
            } else {
                logger.debug("showing message low battery backup OFF DIALOG");
                mCurrentDialog = ShowMessageDialogHellper.showLowbatteryDialog(activity);
            }
        } else if (redeivedMessage == ReceivedMessage.AUTOMATIC_BACKUP_FAILED) {
            // Connection types other than Wi-Fi or 2 only log a warning, and mCurrentDialog stays
            // as it was.
            int connectionType = mConfiguration.getConnectionType();
            if (connectionType == ConnectivityManager.TYPE_WIFI) {
                logger.debug("showing BACKUP_FAILED WI-FI DIALOG");
                mCurrentDialog = ShowMessageDialogHellper.showNoWIFIDialog(activity);
            } else if (connectionType == 2) {
                logger.debug("showing BACKUP_FAILED NETWORK DIALOG");
                mCurrentDialog = ShowMessageDialogHellper.showNoNetworkDialog(activity);
            } else{
                logger.warn("Unknown connection type = " + connectionType);
            }
        } else if (redeivedMessage == ReceivedMessage.SKIPED_BACKUP_SEVERAL_TIMES) {
            logger.debug("showing SKIPED BACKUP SEVERAL TIMES DIALOG");
            mCurrentDialog = ShowMessageDialogHellper.showSkipedSeveralTimesNetwork(activity);
        } else if (redeivedMessage == ReceivedMessage.LOW_MEMORY) {
            logger.debug("showing LOW MEMORY DIALOG");
            // The amount is 0 without extras, and 100 * 1024 * 1024 = 104,857,600 bytes when the
            // extras lack memoryNeeded.
            long memoryNeeded = 0;
            if (extra != null) {
                memoryNeeded = extra.getLong("memoryNeeded", 100 * 1024 * 1024);
            }
            mCurrentDialog = ShowMessageDialogHellper.showLowMemoryDialog(activity, memoryNeeded);
        } else if (redeivedMessage == ReceivedMessage.SAF) {
            if (mCanShowSafMessage) {
                logger.debug("showing SAF DIALOG");
                // Reads extra without a null check, so a SAF message must carry a non-null extra
                // when a dialog can be shown.
                int numberOfFiles = extra.getInt("extra_data");
                mCurrentDialog = ShowMessageDialogHellper.showSafDialog(activity, numberOfFiles);
            } else {
                result = false;
            }
        } else {
            logger.warn("received Unknow Type of Message for Automatic mode " + redeivedMessage);
        }
        return result;
    }

    @Override
    public void onRemove(ReceivedMessage receivedMessage, Bundle extra) {
        if (!mCanShowMessage[receivedMessage.ordinal()]) {
            removeNotification(receivedMessage);
            removeDialog(receivedMessage);
            mCanShowMessage[receivedMessage.ordinal()] = true;
            logger.debug("removed event: " + receivedMessage);
        }
    }

    private void removeDialog(ReceivedMessage receivedMessage) {
        if (mCurrentDialog != null) {
            if (receivedMessage == mCurrentMessage) {
                // A dialog that is no longer showing keeps its references until another dialog
                // replaces them.
                if (mCurrentDialog.isShowing()) {
                    mCurrentDialog.dismiss();
                    mCurrentDialog = null;
                    mCurrentMessage = null;
                }
            }
        }
    }

    /**
     * Only the five listed message types have failed notifications to hide; others are ignored.
     */
    private void removeNotification(ReceivedMessage receivedMessage) {
        switch (receivedMessage) {
            case AUTOMATIC_BACKUP_FAILED:
            case LOW_BATTERY:
            case SKIPED_BACKUP_SEVERAL_TIMES:
            case LOW_MEMORY:
            case SAF:
                mNotification.hideFailedNotification(receivedMessage);
                break;
            default:
                break;
        }
        logger.debug("need to remove notification for message that do not support it " + receivedMessage);
    }

    /**
     * Each message type except SAF gets a fixed title and goes through the overload that takes the
     * extra. SAF builds a plural title from its file count and targets SAFPickerActivity, and
     * shows nothing when extra is null. Unlisted types return without a notification.
     */
    private void showNotification(ReceivedMessage redeivedMessage, Bundle extra) {
        String title;
        mCurrentMessage = redeivedMessage;
        switch (redeivedMessage) {
            case AUTOMATIC_BACKUP_FAILED:
                logger.debug("showing AUTOMATIC BACKUP FAILED notification");
                title = "Automatic backup failed";
                break;
            case LOW_BATTERY:
                logger.debug("showing LOW BATTERY notification");
                title = "Low battery";
                break;
            case SKIPED_BACKUP_SEVERAL_TIMES:
                logger.debug("showing SKIPED BACKUP SEVERAL TIMES notification");
                title = "backup skipped";
                break;
            case LOW_MEMORY:
                logger.debug("showing LOW MEMORY notification");
                title = "Low memory to crunch";
                break;
            case SAF:
                logger.debug("Showing SAF notification");
                if (extra != null) {
                    int count = extra.getInt("extra_data");
                    title = mContext.getResources().getQuantityString(R.plurals.saf_title_notification, count);
                    String body = mContext.getString(R.string.saf_text_notification);
                    mNotification.showFailedNotification(title, body, redeivedMessage, SAFPickerActivity.class);
                }
                return;
            default:
                return;
        }

        mNotification.showFailedNotification(title, redeivedMessage, extra);
    }
}
