package com.bratero.crunch.crunchshare;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.bratero.crunch.R;
import com.bratero.crunch.User;
import com.bratero.crunch.host.Host;
import com.bratero.crunch.host.StartApp;
import com.bratero.crunch.iceservice.CrunchShareBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The share screen as another app's share sheet opens it (the home grid shares one item
 * at a time): the pager of the items with their count, the services' tabs, the no-network panel
 * and the limits of video length and size. Posting and uploading: the services' tests and
 * BrateroGalleryServiceTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class CSActivityTest {

    @Test
    public void severalItemsShowInThePagerWithTheirCountAndNoTwitterTab() throws Exception {
        User.putsSampleMedia();
        Activity share = User.sharesWith(sends("beach.jpg", "forest.jpg", "clip.mp4")).get();
        TextView count = (TextView) share.findViewById(R.id.cs_photo_count);
        assertEquals("3", count.getText().toString());
        int[] at = new int[2];
        count.getLocationInWindow(at);
        assertTrue("under the action bar", at[1] >= ((AppCompatActivity) share).getSupportActionBar().getHeight());
        ViewPager items = (ViewPager) share.findViewById(R.id.image_viewpager);
        assertEquals(3, items.getAdapter().getCount());
        // The first page and the next, which the pager keeps ready, show their thumbnails.
        assertEquals(2, items.getChildCount());
        for (int i = 0; i < items.getChildCount(); i++) {
            assertNotNull(((ImageView) items.getChildAt(i)).getDrawable());
        }
        TabHost tabs = (TabHost) share.findViewById(android.R.id.tabhost);
        assertEquals(asList("Facebook", "Flickr"), StartApp.visibleTexts(tabs.getTabWidget()));
    }

    @Test
    public void withoutANetworkThePanelLeadsToTheSettingsOrSkips() throws Exception {
        User.putsSampleMedia();
        User.online(false);
        ActivityController<? extends Activity> share = User.sharesWith(sends("beach.jpg"));
        assertTrue(share.get().findViewById(R.id.cs_no_network).isShown());
        assertFalse(share.get().findViewById(R.id.cs_post_conatiner).isShown());
        User.taps(share.get().findViewById(R.id.cs_go_to_settings));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(share.get()).getNextStartedActivityForResult().intent.getAction());

        // Back from the settings, connected: the form shows.
        User.online(true);
        share.pause().stop().restart().resume();
        assertTrue(share.get().findViewById(R.id.cs_post_conatiner).isShown());
        assertFalse(share.get().findViewById(R.id.cs_no_network).isShown());

        // The network lost again when Post is tapped: the panel again, and Skip closes.
        User.connects(share, "Flickr");
        User.online(false);
        User.taps(User.page(share.get(), "Flickr").findViewById(R.id.cs_post));
        assertTrue(share.get().findViewById(R.id.cs_no_network).isShown());
        assertFalse(share.get().isFinishing());
        User.taps(share.get().findViewById(R.id.cs_skip));
        assertTrue(share.get().isFinishing());
        assertEquals(0, shares().size());
    }

    @Test
    public void aVideoOverTwentyMinutesCannotBeShared() throws Exception {
        films("long.mp4", "-f", "lavfi", "-i", "color=size=32x32:rate=1", "-t", "1201");
        ActivityController<? extends Activity> share = User.sharesWith(sends("long.mp4"));
        // The phone is turned while the notice shows: it shows again.
        share.recreate();
        StartApp.settle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(share.get().getString(R.string.crunch_alert_to_long_video_duration),
                shadowOf(dialog).getMessage().toString());
        User.taps(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(share.get().isFinishing());
    }

    @Test
    public void aLargeVideoOnMobileDataIsPostedOnlyOnceTheUserContinues() throws Exception {
        // About 30 MB, over the 25 MiB that asks first; the phone is on mobile data.
        films("large.mp4", "-f", "lavfi", "-i", "testsrc2=size=1280x720:rate=30", "-t", "0.6", "-vf",
                "noise=alls=100:allf=t", "-qp", "0");
        ActivityController<? extends Activity> share = User.sharesWith(sends("large.mp4"));
        User.connects(share, "Flickr");
        User.taps(User.page(share.get(), "Flickr").findViewById(R.id.cs_post));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(share.get().getResources().getQuantityString(R.plurals.crunch_alert_large_files, 1),
                shadowOf(dialog).getMessage().toString());
        assertEquals(0, shares().size());

        User.taps(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(CrunchShareBroadcastReceiver.FLICKR_SHARE_ACTION, shares().get(0).getAction());
        assertTrue(share.get().isFinishing());
    }

    /** The share sheet's intent for these files of the phone's gallery. */
    private static Intent sends(String... names) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String name : names) {
            uris.add(User.uriOf(name));
        }
        if (uris.size() == 1) {
            return new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, uris.get(0));
        }
        return new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    }

    /** A video made with ffmpeg from the input arguments, H.264, in the camera folder and the media store. */
    private static void films(String name, String... input) throws Exception {
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        List<String> args = new ArrayList<>(asList(input));
        args.addAll(asList("-pix_fmt", "yuv420p", "-c:v", "libx264", "-preset", "ultrafast", new File(camera, name).getPath()));
        User.ffmpeg(args.toArray(new String[0]));
        Host.scanFolder(RuntimeEnvironment.getApplication(), camera);
    }

    /** The share broadcasts the share screen sent to the upload service. */
    private static List<Intent> shares() {
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (CrunchShareBroadcastReceiver.getIntentFilter().hasAction(intent.getAction())) {
                sent.add(intent);
            }
        }
        return sent;
    }
}
