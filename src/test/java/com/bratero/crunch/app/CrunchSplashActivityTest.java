/*
 * Drives the splash screen through Robolectric from a launcher start. On the first start it shows
 * the gallery analysis, the backup setup and a skip confirmation, then home. With the first-start
 * flag cleared, it repairs a database marked inconsistent before home. Both tests begin with the
 * sample media scanned into the media store.
 */
package com.bratero.crunch.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import com.bratero.crunch.R;
import com.bratero.crunch.User;
import com.bratero.crunch.crunch.HomeActivity;
import com.bratero.crunch.crunch.optimization.OptimizationService;
import com.bratero.crunch.icedb.IceFilesTable;
import com.bratero.crunch.iceoptimization.InitialBackupConnectionFragment;
import com.bratero.crunch.iceshare.BrateroGalleryService;
import com.bratero.crunch.host.StartApp;
import com.bratero.crunch.settings.IceGalleryPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher starts the app; the first start analyses the gallery and sets up backup
 * before home; an inconsistent database is repaired first.
 */
@RunWith(RobolectricTestRunner.class)
public class CrunchSplashActivityTest {

    @Test
    public void firstStartAnalysesTheGallerySetsUpBackupThenOpensHome() throws Exception {
        Application app = User.putsSampleMedia();
        List<String> services = new ArrayList<>();
        // Only the class names of the started services are compared, not their actions or extras.
        for (Intent service : shadowOf(app).getAllStartedServices()) {
            services.add(service.getComponent().getClassName());
        }
        assertTrue(services.contains(OptimizationService.class.getName()));
        assertTrue(services.contains(BrateroGalleryService.class.getName()));

        ActivityController<? extends Activity> splash = StartApp.follow(StartApp.start(StartApp.launcherIntent(app)), false);
        Activity activity = splash.get();
        assertTrue(activity instanceof CrunchSplashActivity);
        String result = ((TextView) activity.findViewById(R.id.crunch_splash_analyze_result)).getText().toString();
        // The samples hold five photos (beach, city, forest, garden, party) and one video
        // (clip.mp4), hence the counts; the text in brackets after each count is not checked.
        assertTrue(result, result.startsWith("Photos: 5 (") && result.contains("Videos: 1 ("));

        activity.findViewById(R.id.crunch_splash_analyze_next).performClick();
        StartApp.settle();
        // The analysis step's next button leaves the splash container holding the backup
        // connection step.
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.crunch_splash_container)
                instanceof InitialBackupConnectionFragment);
        activity.findViewById(R.id.skip).performClick();
        // Skipping asks for confirmation in a dialog; its positive button accepts the skip.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();

        assertTrue(StartApp.follow(splash, false).get() instanceof HomeActivity);
        // The flow ends with the first-start flag cleared.
        assertFalse(IceGalleryPreferences.isFirstStart(app));
    }

    @Test
    public void inconsistentDatabaseIsRepairedBeforeHome() throws Exception {
        Application app = User.putsSampleMedia();
        // Marks the first start done, so this test covers only the repair path.
        IceGalleryPreferences.setFirstStart(app, false);
        // As after the upgrade that added the original path: a row without it.
        Cursor photo = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA }, null, null, null);
        photo.moveToFirst();
        // The first image row in the store is used; its id forms the content Uri, and its DATA
        // column is the path the repair must restore.
        Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo.getString(0));
        String path = photo.getString(1);
        photo.close();
        ContentValues row = new ContentValues();
        row.put(IceFilesTable.Columns.URI, uri.toString());
        // Only the Uri column is set, leaving the original path empty in the new row.
        app.getContentResolver().insert(IceFilesTable.CONTENT_URI, row);
        // Marks the database inconsistent, the state the launch is expected to clear.
        IceFilesTable.setDataBaseConsistance(app, false);

        assertTrue(StartApp.launch(app).get() instanceof HomeActivity);

        assertTrue(IceFilesTable.isDataBaseConsistance(app));
        Cursor repaired = app.getContentResolver().query(IceFilesTable.CONTENT_URI,
                new String[] { IceFilesTable.Columns.ORIGINAL_FILE_PATH }, IceFilesTable.Columns.URI + "=?",
                new String[] { uri.toString() }, null);
        assertTrue(repaired.moveToFirst());
        // The repair filled the row's original path from the media store, matching the DATA value
        // read above.
        assertEquals(path, repaired.getString(0));
        repaired.close();
    }
}
