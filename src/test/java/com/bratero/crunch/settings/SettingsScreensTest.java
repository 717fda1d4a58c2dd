/*
 * Opens each service screen from its settings row and checks the texts it shows. It also drives
 * the autobackup screen before and after a Flickr sign-in, and checks that the no-network screen
 * closes with OK once back online and with CANCELED on Skip. The test methods share the helper
 * opensService, which taps a row, takes the screen that row starts and checks its service type.
 * They also share texts, which lists what the screen shows.
 */
package com.bratero.crunch.settings;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.widget.Spinner;

import com.bratero.crunch.R;
import com.bratero.crunch.User;
import com.bratero.crunch.app.GalleryApp;
import com.bratero.crunch.crunch.configurations.CrunchConfiguration;
import com.bratero.crunch.crunch.settings.CrunchSettignsActivityTest;
import com.bratero.crunch.crunchuploadclients.ShareClientManager.ShareService;
import com.bratero.crunch.crunchuploadclients.flickr.FlickrSession;
import com.bratero.crunch.host.StartApp;
import com.bratero.crunch.iceoptimization.NoNetworkActivity;
import com.bratero.crunch.settings.services.SocialServiceActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * The screens that settings rows open (services, autobackup) and the no-network
 * screen they fall back to.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @Test
    public void serviceRowsOpenEachServiceShowingItsState() throws Exception {
        // Each test starts from the home screen and opens the settings, so tests do not depend on
        // one another's screens.
        Activity settings = CrunchSettignsActivityTest.opensSettings(User.startsHome()).get();
        // Facebook's screen carries its own name line and a login button; Twitter's is the same
        // with "Connect".
        assertEquals(asList("Facebook Setup", "Facebook", "Not connected", "Log in with Facebook"),
                texts(opensService(settings, "Facebook", 0)));
        assertEquals(asList("Twitter Setup", "Twitter", "Not connected", "Connect"),
                texts(opensService(settings, "Twitter", 1)));
        // Flickr's screen lists no separate name line, so its list has three texts, not four.
        assertEquals(asList("Flickr Setup", "Not connected", "Connect"), texts(opensService(settings, "Flickr", 2)));
    }

    @Test
    public void autobackupNeedsFlickrAndStoresItsChoices() throws Exception {
        Activity settings = CrunchSettignsActivityTest.opensSettings(User.startsHome()).get();
        // Autobackup sits inside the "Crunch media" group, which is opened first so its row can be
        // found.
        User.taps(CrunchSettignsActivityTest.row(settings, "Crunch media"));
        User.taps(CrunchSettignsActivityTest.row(settings, "Auto backup to Flickr"));
        Activity backup = CrunchSettignsActivityTest.opens(settings).get();
        // Without a Flickr sign-in the toggle is disabled and the info text says so.
        assertFalse(backup.findViewById(R.id.backup_togglebutton).isEnabled());
        assertTrue(texts(backup).contains(backup.getString(R.string.autobackup_info_nc)));

        // Signed in to Flickr earlier as Ann.
        backup.getSharedPreferences("flickr_oauth", Context.MODE_PRIVATE).edit().putBoolean("isFlickrLogedIn", true)
                .putString("oauth_token", "token").putString("userName", "Ann").commit();
        // The session is reset after the sign-in preferences and the share client manager's state
        // are set, so the next backup screen is built from this state.
        FlickrSession.resetSession();
        ((GalleryApp) backup.getApplication()).getShareClientManager().setConnected(ShareService.FLICKR, true);
        ((GalleryApp) backup.getApplication()).getShareClientManager().setUserName(ShareService.FLICKR, "Ann");
        User.taps(CrunchSettignsActivityTest.row(settings, "Auto backup to Flickr"));
        backup = CrunchSettignsActivityTest.opens(settings).get();
        // The screen is opened again, and now shows the stored user name and offers to disconnect.
        assertTrue(texts(backup).containsAll(asList("Connected as Ann", "Disconnect")));
        // The first tap turns autobackup on straight away, with no confirmation.
        User.taps(backup.findViewById(R.id.backup_togglebutton));
        assertTrue(CrunchConfiguration.from(backup).getAutobackupState());
        ((Spinner) backup.findViewById(R.id.connection_spinner)).setSelection(1);
        StartApp.settle();
        // Spinner position 1 is stored as connection type 2, so the stored value is not the
        // position itself.
        assertEquals(2, CrunchConfiguration.from(backup).getConnectionType());

        // Turning it off is confirmed.
        User.taps(backup.findViewById(R.id.backup_togglebutton));
        // Turning it off does not change the stored state yet; the state still reads true until
        // the dialog is answered.
        assertTrue(CrunchConfiguration.from(backup).getAutobackupState());
        // Here the negative button is the one that confirms; only after it does the state read
        // false.
        CrunchSettignsActivityTest.tapsDialogButton(R.id.negative_button);
        assertFalse(CrunchConfiguration.from(backup).getAutobackupState());
    }

    @Test
    public void noNetworkScreenGoesOnSkipOrWhenBackOnline() throws Exception {
        Activity settings = CrunchSettignsActivityTest.opensSettings(User.startsHome()).get();
        Activity twitter = opensService(settings, "Twitter", 1);
        // With no network, Twitter's "Connect" leads to the no-network screen instead of a login.
        User.online(false);
        User.taps(User.find(twitter.getWindow().getDecorView(), "Connect"));
        ActivityController<? extends Activity> noNetwork = CrunchSettignsActivityTest.opens(twitter);
        assertEquals(NoNetworkActivity.class, noNetwork.get().getClass());
        assertTrue(texts(noNetwork.get()).contains(settings.getString(R.string.cs_cant_con_twitter)));

        // To the network settings and back online.
        User.taps(User.find(noNetwork.get().getWindow().getDecorView(), "Network settings"));
        // "Network settings" starts the system Wi-Fi settings screen.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(noNetwork.get()).getNextStartedActivity().getAction());
        noNetwork.pause();
        // The network comes back while the screen is paused, and the resume notices it, finishes
        // with RESULT_OK and lets the caller go on.
        User.online(true);
        noNetwork.resume();
        assertTrue(noNetwork.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(noNetwork.get()).getResultCode());

        // Offline again, Skip.
        User.online(false);
        // The same intent starts a fresh no-network screen for the Skip case.
        noNetwork = StartApp.start(noNetwork.getIntent());
        User.taps(User.find(noNetwork.get().getWindow().getDecorView(), "Skip"));
        assertTrue(noNetwork.get().isFinishing());
        // Skip finishes with RESULT_CANCELED, so the caller can tell it apart from coming back
        // online.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noNetwork.get()).getResultCode());
    }

    /**
     * The Flickr session is static and outlives a test, so it is reset to keep a sign-in from
     * leaking into the next test.
     */
    @After
    public void newProcess() {
        FlickrSession.resetSession();
    }

    /** Taps the service's row; returns the service screen it opens. */
    private static Activity opensService(Activity settings, String row, int serviceType) throws Exception {
        User.taps(CrunchSettignsActivityTest.row(settings, row));
        ActivityController<? extends Activity> service = CrunchSettignsActivityTest.opens(settings);
        // The default -1 makes a screen started without a service type fail here. The types used
        // are 0 Facebook, 1 Twitter and 2 Flickr.
        assertEquals(serviceType, service.getIntent().getIntExtra(SocialServiceActivity.SERVICE_TYPE_KEY, -1));
        // Lets queued work run, so the screen's texts are in place before they are read.
        StartApp.settle();
        return service.get();
    }

    /**
     * Reads the visible texts from the whole window, dialogs excluded.
     */
    private static List<String> texts(Activity activity) {
        return StartApp.visibleTexts(activity.getWindow().getDecorView());
    }
}
