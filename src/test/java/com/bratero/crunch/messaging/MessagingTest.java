package com.bratero.crunch.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Environment;

import com.bratero.crunch.R;
import com.bratero.crunch.User;
import com.bratero.crunch.crunch.HomeActivity;
import com.bratero.crunch.crunch.configurations.CrunchConfiguration;
import com.bratero.crunch.crunch.optimization.OptimizationService;
import com.bratero.crunch.crunch.storage.SAFPickerActivity;
import com.bratero.crunch.crunch.storage.StorageManager;
import com.bratero.crunch.host.Host;
import com.bratero.crunch.host.StartApp;
import com.bratero.crunch.icedb.IceActionsTable;
import com.bratero.crunch.messaging.MessagingBroadcastReceiver.ReceivedMessage;
import com.bratero.crunch.stats.StatsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The start-of-session messages on the home screen, and the event messages as dialogs in
 * front or notifications behind (MessagingManagerImpl, as GalleryAppImpl joins it).
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    @Test
    public void startOfSessionMessagesShowOnceEach() throws Exception {
        Application app = User.putsSampleMedia();
        ActivityController<? extends Activity> home = StartApp.launch(app);
        assertNull(dialog());
        // Crunching is off after the first start; the user turns it on in the settings.
        CrunchConfiguration.from(app).setCrunchState(true);
        home.pause().resume();
        assertEquals(app.getString(R.string.crunch_run_startup_title), closeDialog());
        home.pause().resume();
        assertNull(dialog());

        // Away for a day, while the app crunched a photo just taken and looked at the others: the
        // crunch status, with the count and saving its crunch actions hold.
        home.pause().stop();
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        ServiceController<OptimizationService> service = crunching();
        User.takesPhoto(new File(camera, "new.jpg"), "2816x2112");
        crunches(app, camera, 6);
        away(app);
        Cursor actions = app.getContentResolver().query(IceActionsTable.CONTENT_URI,
                new String[] { IceActionsTable.IceActionColumns.VOCATED_SIZE }, null, null, null);
        long freed = 0;
        while (actions.moveToNext()) {
            freed += actions.getLong(0);
        }
        int photos = actions.getCount();
        actions.close();
        assertTrue(freed > 0);
        home = StartApp.launch(app);
        assertEquals(app.getString(R.string.messaging_succesful_body, app.getResources()
                .getQuantityString(R.plurals.stats_photo, photos, photos),
                StatsUtils.humanReadableByteCount(freed)), dialog().get(1));
        closeDialog();
        // A photo crunched with the home screen in front shows it no more.
        User.takesPhoto(new File(camera, "next.jpg"), "2816x2112");
        crunches(app, camera, 7);
        assertNull(dialog());
        service.destroy();

        // Away for a day again, nothing crunched, on battery: the activity manager.
        home = returnsAfterADay(app, home);
        assertEquals(app.getString(R.string.crunch_run_startup_title), closeDialog());
        // On the charger with a low battery: the low-battery message, once.
        Host.setBattery(app, 10, BatteryManager.BATTERY_STATUS_CHARGING);
        home = returnsAfterADay(app, home);
        assertEquals(app.getString(R.string.messaging_no_low_battery_title), closeDialog());
        home = returnsAfterADay(app, home);
        assertNull(dialog());

        // Backup on, over Wi-Fi only, and the phone on mobile data: "no Wi-Fi", once.
        Host.setBattery(app, 80, BatteryManager.BATTERY_STATUS_CHARGING);
        CrunchConfiguration.from(app).setAutobackupState(true);
        home = returnsAfterADay(app, home);
        assertEquals(app.getString(R.string.messaging_no_avaible_wifi_title), closeDialog());
        home = returnsAfterADay(app, home);
        assertNull(dialog());
        // A backup went through (BackupQueue withdraws its failure); later, without any network,
        // the next start says "no network".
        MessagingBroadcastReceiver.removeBackupFailedIntent(app);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        home.pause().stop();
        StartApp.launch(app);
        assertEquals(app.getString(R.string.messaging_no_avaible_network_title), closeDialog());
    }

    @Test
    public void eventsShowAsDialogsInFrontAndAsNotificationsBehind() throws Exception {
        Application app = User.putsSampleMedia();
        ActivityController<? extends Activity> home = StartApp.launch(app);
        CrunchConfiguration.from(app).setCrunchState(true);
        home.pause().resume();
        closeDialog();
        home = returnsAfterADay(app, home);
        closeDialog();

        // In front: the SD-card message (OptimizationPipeline) opens the access screen.
        MessagingBroadcastReceiver.sendEnableSAFIntent(app, 3);
        StartApp.settle();
        assertEquals(app.getString(R.string.saf_text, 3), dialog().get(1));
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        assertEquals(SAFPickerActivity.class.getName(), started(home).getComponent().getClassName());
        // Low storage (CrunchGalleryObserver) with the space needed, withdrawn once the space is
        // back (MediaMountReceiver).
        MessagingBroadcastReceiver.sendLowMemoryIntent(app, StorageManager.from(app).getMemoryNeeded(), false);
        StartApp.settle();
        assertEquals(app.getString(R.string.messaging_low_memory_body, "100 MB"), dialog().get(1));
        MessagingBroadcastReceiver.removelowMemoryIntent(app);
        StartApp.settle();
        assertNull(dialog());

        // Behind: notifications; a removal withdraws one, a tap shows its dialog on the home screen.
        home.pause().stop();
        MessagingBroadcastReceiver.sendLowBatteryIntent(app);
        MessagingBroadcastReceiver.sendBackupFailedIntent(app);
        StartApp.settle();
        assertTrue(notification(app, ReceivedMessage.LOW_BATTERY) != null);
        MessagingBroadcastReceiver.removeLowBatteryIntent(app);
        StartApp.settle();
        assertNull(notification(app, ReceivedMessage.LOW_BATTERY));
        notification(app, ReceivedMessage.AUTOMATIC_BACKUP_FAILED).contentIntent.send();
        ActivityController<? extends Activity> tapped = StartApp.follow(
                StartApp.start(started(home)), false);
        assertTrue(tapped.get() instanceof HomeActivity);
        assertEquals(app.getString(R.string.messaging_no_avaible_wifi_title), closeDialog());
        // The SD-card notice, once access was given (SafPickerFragment) and asked for again.
        tapped.pause().stop();
        MessagingBroadcastReceiver.removeEnableSAFIntent(app);
        MessagingBroadcastReceiver.sendEnableSAFIntent(app, 2);
        StartApp.settle();
        notification(app, ReceivedMessage.SAF).contentIntent.send();
        assertEquals(SAFPickerActivity.class.getName(), started(home).getComponent().getClassName());
        MessagingBroadcastReceiver.removeEnableSAFIntent(app);
        StartApp.settle();
        assertNull(notification(app, ReceivedMessage.SAF));
    }

    /** The phone runs OptimizationService, which the app started at its start, with the app behind. */
    private static ServiceController<OptimizationService> crunching() {
        return Robolectric.buildService(OptimizationService.class).create()
                .withIntent(new Intent(OptimizationService.APP_GO_BACKGROUND)).startCommand(0, 1);
    }

    /** The new photos in the folder go into the media store; waits until the app holds that many crunch actions. */
    private static void crunches(Application app, File folder, int actions) throws Exception {
        Host.scanFolder(app, folder);
        long deadline = System.currentTimeMillis() + 120000;
        int done = 0;
        while (done < actions) {
            assertTrue("not crunched", System.currentTimeMillis() < deadline);
            User.waits(500);
            Cursor cursor = app.getContentResolver().query(IceActionsTable.CONTENT_URI, null, null, null, null);
            done = cursor.getCount();
            cursor.close();
        }
    }

    /** The user leaves the home screen and starts the app again a day later. */
    private static ActivityController<? extends Activity> returnsAfterADay(Application app,
            ActivityController<? extends Activity> home) throws Exception {
        home.pause().stop();
        away(app);
        return StartApp.launch(app);
    }

    /** A day and an hour pass: the times the app stored lie that much further back. */
    private static void away(Context app) {
        SharedPreferences times = app.getSharedPreferences("messagingSPKey", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = times.edit();
        for (Map.Entry<String, ?> time : times.getAll().entrySet()) {
            if (time.getValue() instanceof Long) {
                editor.putLong(time.getKey(), (Long) time.getValue() - TimeUnit.HOURS.toMillis(25));
            }
        }
        editor.commit();
    }

    /** The activity the app or the phone (a notification's tap) started last, as StartApp follows it. */
    private static Intent started(ActivityController<? extends Activity> screen) {
        return shadowOf(screen.get()).getNextStartedActivityForResult().intent;
    }

    /** The texts of the dialog in front, or null. */
    private static List<String> dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? StartApp.visibleTexts(dialog.getWindow().getDecorView()) : null;
    }

    /** Presses the OK of the dialog in front; returns its title. */
    private static String closeDialog() {
        String title = dialog().get(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.negative_button).performClick();
        return title;
    }

    private static Notification notification(Context context, ReceivedMessage message) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(100 + message.ordinal());
    }
}
