/*
 * Records three crunches straight into the ice store and opens the Stats tab to check its lifetime
 * and monthly pages and the share flow. The share test checks the screenshot file and the intent
 * it starts. Crunches are written through IceManager with chosen times and sizes, so every number
 * on the pages follows from them. Native graphics mode and a fixed screen size let the share test
 * draw a real screenshot with a known width.
 */
package com.bratero.crunch.stats;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.bratero.crunch.R;
import com.bratero.crunch.User;
import com.bratero.crunch.crunch.HomeActivity;
import com.bratero.crunch.crunch.settings.CrunchSettignsActivityTest;
import com.bratero.crunch.crunchshare.CSActivity;
import com.bratero.crunch.host.StartApp;
import com.bratero.crunch.iceactions.OptimizationAction;
import com.bratero.crunch.icemanagement.IceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The Stats tab's lifetime and monthly savings, and sharing them as a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StatsTest {

    /**
     * 1024 * 1024 = 1048576 bytes; the pages show sizes as that many bytes per MB.
     */
    private static final long MB = 1024 * 1024;

    @Test
    public void lifetimeTotalsAndMonthArrowsBetweenTheFirstCrunchAndNow() throws Exception {
        // The other crunches are dated one month back, giving two months to step between.
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        HomeActivity home = showsStatsOfCrunchesNowAnd(lastMonth);
        // Lifetime sums are 14 MB freed of 26 MB. Photos free 3 + 1 = 4 of 6 MB, which is 66%, and
        // the video frees 10 of 20 MB, which is 50%. The expected 53% and 66% against 53.8 and
        // 66.7 show the share is cut down, not rounded.
        List<String> lifetime = asList("You crunched 2 photos and 1 video", "14.0 MB", "53% Saved",
                "2 photos crunched", "4.0MB", "66%", "1 video crunched", "10.0MB", "50%");
        assertEquals(lifetime, stats(home));
        // Back from the settings, the page is made again.
        ActivityController<? extends Activity> settings = CrunchSettignsActivityTest.opensSettings(home);
        // Leaving settings with Back; its result is then handed to home by hand, since the test's
        // activities don't pass results on by themselves.
        settings.get().onBackPressed();
        shadowOf(home).receiveResult(settings.getIntent(), shadowOf(settings.get()).getResultCode(), null);
        StartApp.settle();
        assertEquals(lifetime, stats(home));

        // "MONTHLY" is looked up only inside the stream panel, so a matching text elsewhere is not
        // tapped.
        User.taps(User.find(home.findViewById(R.id.crunch_home_stream_panel), "MONTHLY"));
        View back = home.findViewById(R.id.crunch_back);
        View forward = home.findViewById(R.id.crunch_forward);
        // The monthly page opens on the current month: beach alone, 3 of 4 MB, so 75%. There is no
        // later month, so the forward arrow is hidden.
        assertEquals(asList("Previous", month(Calendar.getInstance()), "You crunched 1 photo and 0 videos",
                "3.0 MB", "75% Saved", "1 photo crunched", "3.0MB", "75%"), stats(home));
        assertFalse(forward.isShown());

        // Last month holds city and clip: 11 of 22 MB, so 50%. It is the month of the first
        // crunch, so the back arrow is hidden.
        User.taps(back);
        assertEquals(asList(month(lastMonth), "Next", "You crunched 1 photo and 1 video", "11.0 MB", "50% Saved",
                "1 photo crunched", "1.0MB", "50%", "1 video crunched", "10.0MB", "50%"), stats(home));
        assertFalse(back.isShown());

        User.taps(forward);
        // The month title follows the single arrow label, at index 1.
        assertEquals(month(Calendar.getInstance()), stats(home).get(1));
        assertFalse(forward.isShown());
    }

    @Test
    public void shareWritesTheScreenshotAndOpensThePopup() throws Exception {
        // All three crunches fall in this month here, so the savings shared are the lifetime 14.0
        // MB.
        HomeActivity home = showsStatsOfCrunchesNowAnd(Calendar.getInstance());
        User.taps(home.findViewById(R.id.crunch_button_share));

        // The screenshot is written into the external cache as a file whose name begins with
        // "stats_"; exactly one must exist.
        File[] shots = home.getExternalCacheDir().listFiles((dir, name) -> name.startsWith("stats_"));
        assertEquals(1, shots.length);
        Bitmap shot = BitmapFactory.decodeFile(shots[0].getPath());
        View list = ((ViewGroup) home.findViewById(R.id.crunch_home_content)).getChildAt(0);
        // The screenshot is as wide as the stats list, the first child of the content view.
        assertEquals(list.getWidth(), shot.getWidth());

        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // Choosing the app's own entry in the popup shares through CSActivity.
        User.taps(User.find(popup.getContentView(), home.getString(R.string.app_name)));
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(CSActivity.class.getName(), share.getComponent().getClassName());
        assertTrue(share.getBooleanExtra(CSActivity.STATS_SHARE, false));
        assertEquals("14.0 MB", share.getStringExtra(CSActivity.SAVINGS));
        // The shared stream is the same screenshot file, as a file Uri.
        assertEquals(Uri.fromFile(shots[0]), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * Starts the app, records crunches as OptimizationPipeline does (this month: beach 4 MB to 1 MB;
     * in the other month: city 2 MB to 1 MB, clip 20 MB to 10 MB) and opens the Stats tab.
     */
    private static HomeActivity showsStatsOfCrunchesNowAnd(Calendar other) throws Exception {
        HomeActivity home = User.startsHome();
        // The tab's views start at index 0, so index 1 is Videos and 2 is Stats.
        User.taps(tab(home, 1)); // the Videos tab makes the video's ice file
        long now = System.currentTimeMillis();
        // Arguments are original, then vacated: beach frees 3 of 4 MB.
        crunched(home, "beach.jpg", now, 4 * MB, 3 * MB);
        crunched(home, "city.jpg", other.getTimeInMillis(), 2 * MB, MB);
        crunched(home, "clip.mp4", other.getTimeInMillis(), 20 * MB, 10 * MB);
        User.taps(tab(home, 2));
        return home;
    }

    /**
     * OptimizationAction takes the vacated size before the original, the reverse of this method's
     * parameters. The time decides which month the crunch counts in.
     */
    private static void crunched(HomeActivity home, String name, long time, long original, long vacated) {
        IceManager iceManager = IceManager.from(home);
        String path = new File(Environment.getExternalStorageDirectory(), "samples/Camera/" + name).getPath();
        iceManager.addAction(iceManager.getIceFile(path), new OptimizationAction(time, vacated, original, 1));
    }

    private static List<String> stats(HomeActivity home) {
        return StartApp.visibleTexts(home.findViewById(R.id.crunch_home_content));
    }

    /**
     * The format is the full month name, a comma and the four-digit year in the default locale,
     * matching the monthly page's header.
     */
    private static String month(Calendar calendar) {
        return new SimpleDateFormat("MMMM, yyyy", Locale.getDefault()).format(calendar.getTime());
    }

    private static View tab(HomeActivity home, int index) {
        // The tab views are the children of the first child of the tabs container.
        return ((ViewGroup) ((ViewGroup) home.findViewById(R.id.crunch_home_tabs)).getChildAt(0)).getChildAt(index);
    }
}
