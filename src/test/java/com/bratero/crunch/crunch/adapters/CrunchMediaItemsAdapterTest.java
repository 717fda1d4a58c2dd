/*
 * Checks the photo grid tiles on the home screen: their thumbnails and state badges, the info
 * button's details panel and the share button's list of targets. Tiles are found by file name. The
 * path helper reads a tile's file path from the MediaItem stored as its share button's tag, so
 * states set through IceManager land on the same files the tiles show. A badge is identified by
 * the drawable resource id Robolectric records for the image. The share test registers another
 * app's activity for image sends before the home screen starts, so the share list has one outside
 * target besides the app itself.
 */
package com.bratero.crunch.crunch.adapters;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.gallery3d.data.MediaItem;
import com.bratero.crunch.R;
import com.bratero.crunch.User;
import com.bratero.crunch.app.CrunchPhotoDetailsFragment;
import com.bratero.crunch.crunch.HomeActivity;
import com.bratero.crunch.crunch.configurations.CrunchConfiguration;
import com.bratero.crunch.crunchshare.CSActivity;
import com.bratero.crunch.host.StartApp;
import com.bratero.crunch.icemanagement.IceFile.OptimizationLevel;
import com.bratero.crunch.icemanagement.IceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The media grid's tiles with their state badges, and their info and share buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class CrunchMediaItemsAdapterTest {

    @Test
    public void tilesShowTheStateOfTheirItems() throws Exception {
        HomeActivity home = User.startsHome();
        assertEquals(5, grid(home).getChildCount());
        for (int i = 0; i < 5; i++) {
            Drawable thumbnail = ((ImageView) grid(home).getChildAt(i).findViewById(R.id.thumbnail)).getDrawable();
            // decoded from the photo, not the one-colour placeholder
            Bitmap bitmap = ((BitmapDrawable) thumbnail).getBitmap();
            // A one-colour placeholder would have equal corner pixels, so differing top-left and
            // bottom-right pixels show that the thumbnail was decoded from the photo.
            assertNotEquals(bitmap.getPixel(0, 0), bitmap.getPixel(bitmap.getWidth() - 1, bitmap.getHeight() - 1));
        }
        // With no optimization state set yet, the badge box stays hidden.
        assertFalse(User.tile(home, "beach.jpg").findViewById(R.id.crunch_button_box).isShown());

        IceManager ice = IceManager.from(home);
        // The expected badges follow from these levels: LIGHT gives ic_crunched, NOT_VALID gives
        // ic_crunch_not_valid, and CANT_MODIFY gives ic_sd_card.
        ice.setOptimizationLevel(path(home, "beach.jpg"), OptimizationLevel.LIGHT);
        ice.setOptimizationLevel(path(home, "city.jpg"), OptimizationLevel.NOT_VALID);
        ice.setOptimizationLevel(path(home, "forest.jpg"), OptimizationLevel.CANT_MODIFY);
        ice.setLastTimeCloudShared(path(home, "garden.jpg"), System.currentTimeMillis());
        // With crunching on in manual mode a photo shows its place in the manual crunch.
        CrunchConfiguration.from(home).setCrunchState(true);
        CrunchConfiguration.from(home).setAutomaticMode(false);
        // party.jpg, marked with (true, false), is expected to show the in-queue button and no
        // badge. garden.jpg, marked with (false, true), is expected to show the crunching button.
        ice.setManualState(path(home, "party.jpg"), true, false);
        ice.setManualState(path(home, "garden.jpg"), false, true);
        // Settles once, after every state change and before any tile is read.
        StartApp.settle();

        assertEquals(R.drawable.ic_crunched, badge(User.tile(home, "beach.jpg")));
        assertEquals(R.drawable.ic_crunch_not_valid, badge(User.tile(home, "city.jpg")));
        assertEquals(R.drawable.ic_sd_card, badge(User.tile(home, "forest.jpg")));
        assertTrue(User.tile(home, "garden.jpg").findViewById(R.id.crunch_cloud_shared).isShown());
        assertTrue(User.tile(home, "garden.jpg").findViewById(R.id.button_crunching).isShown());
        assertTrue(User.tile(home, "party.jpg").findViewById(R.id.button_inqueue).isShown());
        // While its in-queue marker shows, the party tile's badge box stays hidden.
        assertFalse(User.tile(home, "party.jpg").findViewById(R.id.crunch_button_box).isShown());
    }

    @Test
    public void infoButtonShowsTheDetailsOfItsPhoto() throws Exception {
        HomeActivity home = User.startsHome();
        // Tapping info on the beach tile puts a CrunchPhotoDetailsFragment in the details
        // container.
        User.taps(User.tile(home, "beach.jpg").findViewById(R.id.crunch_button_info));

        View details = home.findViewById(R.id.crunch_home_details);
        assertTrue(home.getFragmentManager().findFragmentById(R.id.crunch_home_details) instanceof CrunchPhotoDetailsFragment);
        List<String> texts = StartApp.visibleTexts(details);
        // Checks labels and values as one set, in any order. The title is the file name without
        // its extension, and 2304 by 1728 are the beach photo's dimensions. The list itself is the
        // failure message, so a failure shows everything that was visible.
        assertTrue(texts.toString(), texts.containsAll(asList("Title", "beach", "Path", path(home, "beach.jpg"),
                "Width", "2304", "Height", "1728")));
        // Back closes the details. Settling lets the fragment removal finish before
        // isShowingFragment is checked.
        home.onBackPressed();
        StartApp.settle();
        assertFalse(home.isShowingFragment());
    }

    @Test
    public void shareButtonListsTheTargetsAndTheAppsOwnOpensCSActivity() throws Exception {
        // Another app on the phone that takes shared photos.
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        // The activity must exist in the shadow package manager before an intent filter can be
        // attached to it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("image/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mail, send);

        HomeActivity home = User.startsHome();
        View tile = User.tile(home, "beach.jpg");
        User.taps(tile.findViewById(R.id.crunch_button_share));

        ListView targets = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.crunch_share_list);
        // Two targets: the mail activity registered above and the app's own entry, which is picked
        // by the app_name label.
        assertEquals(2, targets.getAdapter().getCount());
        User.taps(User.find(targets, home.getString(R.string.app_name)));

        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(CSActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared stream is the content URI of the MediaItem tagged on the tapped share button,
        // so the intent carries that tile's photo.
        assertEquals(((MediaItem) tile.findViewById(R.id.crunch_button_share).getTag()).getContentUri(),
                (Uri) share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    private static ViewGroup grid(HomeActivity home) {
        return (ViewGroup) home.findViewById(R.id.crunch_photo_grid);
    }

    private static String path(HomeActivity home, String name) {
        // Goes through the tile's MediaItem so the path matches exactly what IceManager keys the
        // tile by.
        return ((MediaItem) User.tile(home, name).findViewById(R.id.crunch_button_share).getTag()).getFilePath();
    }

    private static int badge(View tile) {
        ImageView box = (ImageView) tile.findViewById(R.id.crunch_button_box);
        // Asserts visibility first, so a hidden badge fails here rather than returning the
        // resource id of an unseen drawable.
        assertTrue(box.isShown());
        return shadowOf(box.getDrawable()).getCreatedFromResId();
    }
}
