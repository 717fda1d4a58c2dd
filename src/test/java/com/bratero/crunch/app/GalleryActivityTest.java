/*
 * Drives the gallery screen through Robolectric: it is opened from home's tab bar, filtered
 * through its filter dialog, opened from a share notification's tap intent, and used to start a
 * video. The private helpers read the grid's adapter by file name without extension, so the tests
 * compare sorted name lists. crunch runs an optimization by hand in a created OptimizationService
 * and polls until it ends. Robolectric only records started activities, so each test starts the
 * recorded intent itself.
 */
package com.bratero.crunch.app;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.VideoView;

import com.android.gallery3d.data.DataManager;
import com.android.gallery3d.data.MediaItem;
import com.bratero.crunch.R;
import com.bratero.crunch.User;
import com.bratero.crunch.crunch.HomeActivity;
import com.bratero.crunch.crunch.configurations.CrunchConfiguration;
import com.bratero.crunch.crunch.optimization.OptimizationService;
import com.bratero.crunch.host.Host;
import com.bratero.crunch.host.StartApp;
import com.bratero.crunch.iceactions.CloudShareAction;
import com.bratero.crunch.icemanagement.IceFile;
import com.bratero.crunch.icemanagement.IceManager;
import com.bratero.crunch.iceshare.ShareNotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The gallery, opened from home and from the share notification, its filters and
 * the filter screen, and a video played from it.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    @Test
    public void galleryFromHomeShowsAllMediaAndEachFilterOnlyItsState() throws Exception {
        HomeActivity home = User.startsHome();
        GalleryActivity gallery = openGallery(home);
        // The six sample files, the five photos and clip.mp4, sorted by name.
        assertEquals(asList("beach", "city", "clip", "forest", "garden", "party"), shown(gallery));

        // a camera photo taken and crunched by hand; garden's original backed up, as the backup records it
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        // The extra photo lands in the camera folder and is scanned, so the grid holds seven items
        // from here on.
        User.takesPhoto(new File(camera, "photo.jpg"), "2816x2112");
        Host.scanFolder(home, camera);
        StartApp.settle();
        CrunchConfiguration.from(home).setCrunchState(true);
        CrunchConfiguration.from(home).setAutomaticMode(false);
        crunch(item(gallery, "photo"));
        IceManager ice = IceManager.from(home);
        IceFile garden = ice.getIceFile(item(gallery, "garden").getFilePath());
        long time = System.currentTimeMillis();
        // Garden counts as on the cloud through both a share time on its original path and a cloud
        // share action of its original size.
        ice.setLastTimeCloudShared(garden.getOriginalFilepath(), time);
        ice.addAction(garden, new CloudShareAction(time, "FLICKR", garden.getOriginalFileSize()));
        StartApp.settle();

        // The original filter shows every item but the crunched photo: six of seven.
        assertEquals(asList("beach", "city", "clip", "forest", "garden", "party"),
                filter(gallery, R.string.filter_original));
        assertEquals(asList("photo"), filter(gallery, R.string.filter_optimized));
        assertEquals(asList("garden"), filter(gallery, R.string.filter_on_cloud));
        // the chosen row again shows all
        assertEquals(7, filter(gallery, R.string.filter_on_cloud).size());
    }

    @Test
    public void shareNotificationOpensTheGalleryOnTheSharedItems() throws Exception {
        HomeActivity home = User.startsHome();
        GalleryActivity all = openGallery(home);
        DataManager data = DataManager.from(home);
        // A combo album path lists the DataManager paths of city and clip inside braces, separated
        // by a comma.
        String albumPath = "/combo/item/{" + data.findPathByUri(item(all, "city").getContentUri(), null) + ","
                + data.findPathByUri(item(all, "clip").getContentUri(), null) + "}";
        // a filter chosen before that the shared items do not pass
        filter(all, R.string.filter_optimized);

        // Posts the finished-share notification under id 11, the id read back below, carrying the
        // album path.
        new ShareNotificationManager(home).finish(11, 2, "Facebook", 0, 0, true, true, albumPath);
        NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification done = shadowOf(notifications).getNotification(11);
        // The content intent's saved intent is what a tap would send; starting it opens a new
        // gallery instance.
        Intent tap = shadowOf(done.contentIntent).getSavedIntent();
        GalleryActivity shared = (GalleryActivity) StartApp.start(tap).get();
        StartApp.settle();
        // Only city and clip appear: the notification's album rather than the filtered list.
        assertEquals(asList("city", "clip"), shown(shared));
    }

    @Test
    public void filterActivityReturnsTheTappedChoiceAndZeroOnCancel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent pick = new Intent(app, FilterActivity.class).putExtra(FilterActivity.SELECT_FILTER, 1);
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, pick).setup().get();
        User.taps(User.find(filter.getWindow().getDecorView(), app.getString(R.string.filter_on_cloud)));
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        // The default -1 makes a missing extra fail the comparison instead of matching a filter
        // constant.
        assertEquals(FilterActivity.FILTER_ON_CLOUD,
                shadowOf(filter).getResultIntent().getIntExtra(FilterActivity.RESULT_FILTER, -1));

        filter = Robolectric.buildActivity(FilterActivity.class, pick).setup().get();
        User.taps(filter.findViewById(R.id.btnCancel));
        // Cancel leaves result code 0, Activity.RESULT_CANCELED, and no result intent.
        assertEquals(0, shadowOf(filter).getResultCode());
        assertNull(shadowOf(filter).getResultIntent());
    }

    @Test
    public void tappedVideoPlaysInMovieActivityAsTheAppGoesBackground() throws Exception {
        HomeActivity home = User.startsHome();
        GalleryActivity gallery = openGallery(home);
        GridView grid = (GridView) gallery.findViewById(R.id.crunch_gallery_grid);
        // Tapping the clip's cell records a start of the movie screen instead of running it.
        User.taps(grid.getChildAt(position(gallery, "clip")));

        MovieActivity movie = (MovieActivity) StartApp.start(shadowOf(gallery).getNextStartedActivity()).get();
        ShadowVideoView video = shadowOf((VideoView) movie.findViewById(R.id.crunch_movie_view));
        // The player is pointed at the item's play Uri and started.
        assertEquals(item(gallery, "clip").getPlayUri().toString(), video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // The latest service start carries the background action.
        assertEquals(OptimizationService.APP_GO_BACKGROUND, lastStartedService().getAction());
    }

    /** "more", then Gallery, on the home screen's tab bar. */
    private static GalleryActivity openGallery(HomeActivity home) throws Exception {
        // Child 0 of the tab bar holds the tabs; its fourth child, index 3, is the more tab that
        // opens a list popup.
        User.taps(((ViewGroup) ((ViewGroup) home.findViewById(R.id.crunch_home_tabs)).getChildAt(0)).getChildAt(3));
        User.taps(User.find(shadowOf(home.getApplication()).getLatestListPopupWindow().getListView(),
                home.getString(R.string.crunch_title_gallery)));
        // The gallery's start is only recorded, so the recorded intent is started here and left to
        // settle.
        ActivityController<? extends Activity> gallery = StartApp.start(shadowOf(home).getNextStartedActivity());
        StartApp.settle();
        return (GalleryActivity) gallery.get();
    }

    /** Taps Filter, then the row of the choice; returns the names shown then. */
    private static List<String> filter(GalleryActivity gallery, int choice) throws Exception {
        User.taps(User.find(gallery.getWindow().getDecorView(), gallery.getString(R.string.crunch_gallery_filter)));
        // The choice is looked up by its text in the latest dialog's window.
        User.taps(User.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), gallery.getString(choice)));
        return shown(gallery);
    }

    /** The file names (no extension) of the items in the grid, sorted. */
    private static List<String> shown(GalleryActivity gallery) {
        Adapter adapter = ((GridView) gallery.findViewById(R.id.crunch_gallery_grid)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            String name = new File(((MediaItem) adapter.getItem(i)).getFilePath()).getName();
            // Drops the extension at the last dot, so clip.mp4 gives clip; each file name needs a
            // dot here.
            names.add(name.substring(0, name.lastIndexOf('.')));
        }
        // Sorted so the expected lists do not depend on the grid's order.
        Collections.sort(names);
        return names;
    }

    private static MediaItem item(GalleryActivity gallery, String name) {
        return (MediaItem) ((GridView) gallery.findViewById(R.id.crunch_gallery_grid)).getItemAtPosition(
                position(gallery, name));
    }

    /** The grid position of the item of the file of this name (no extension). */
    private static int position(GalleryActivity gallery, String name) {
        Adapter adapter = ((GridView) gallery.findViewById(R.id.crunch_gallery_grid)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matching the name plus a dot keeps photo from matching a longer name such as
            // photos.jpg.
            if (new File(((MediaItem) adapter.getItem(i)).getFilePath()).getName().startsWith(name + ".")) {
                return i;
            }
        }
        throw new AssertionError("not shown: " + name);
    }

    /** Crunches the item by hand as its tile does, the service running the request, till it is done. */
    private static void crunch(MediaItem item) throws Exception {
        ServiceController<OptimizationService> service = Robolectric.buildService(OptimizationService.class).create();
        item.optimize();
        // The intent that optimize started is delivered to the created service by hand, with flags
        // 0 and start id 1.
        service.withIntent(lastStartedService()).startCommand(0, 1);
        // A wall-clock limit of 120000 ms, two minutes; each loop lets 100 ms of looper time pass
        // and waits for background work.
        long deadline = System.currentTimeMillis() + 120000;
        IceFile iceFile = IceManager.from(RuntimeEnvironment.getApplication()).getIceFile(item.getFilePath());
        // Done needs both: optimized and no longer processing.
        while (!iceFile.isOptimized() || iceFile.isProcessin()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            User.waits(100);
        }
        // The service is destroyed after each crunch, so a later call builds a fresh one.
        service.destroy();
    }

    private static Intent lastStartedService() {
        List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        // The newest recorded start; the list must not be empty, or get(-1) throws.
        return started.get(started.size() - 1);
    }
}
