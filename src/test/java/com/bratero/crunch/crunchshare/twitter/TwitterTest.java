/*
 * Tests Twitter against the stub server. It connects and disconnects from the services settings,
 * cancels the sign-in page by back and by a denied callback, and tweets a shared photo with a
 * message and a place. It also posts an empty message under a rate limit, posts with a revoked
 * stored token and picks friends. The tests build their screens through the helpers at the end:
 * opensTwitterSettings opens the service screen and sharesPhoto the share screen. last reads the
 * newest notification, and failure also requires that notification's title to name a failed
 * Twitter upload.
 */
package com.bratero.crunch.crunchshare.twitter;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.bratero.crunch.R;
import com.bratero.crunch.User;
import com.bratero.crunch.crunch.settings.CrunchSettignsActivityTest;
import com.bratero.crunch.crunchshare.CSActivity;
import com.bratero.crunch.crunchuploadclients.twitter.CSConnectionActivity;
import com.bratero.crunch.crunchuploadclients.twitter.TwitterSession;
import com.bratero.crunch.host.StartApp;
import com.bratero.crunch.host.StubServer;
import com.bratero.crunch.iceservice.CrunchShareBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Twitter, connected from the services' settings and from the share screen's Twitter
 * tab, tweeting the photo shared from the home grid, and its friend picker; against the stub
 * server. The phone is the start command's, on which the share screen's Post shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class TwitterTest {

    @Test
    public void connectsFromSettingsShowingTheUserAndDisconnects() throws Exception {
        ActivityController<? extends Activity> service = opensTwitterSettings();
        User.taps(service.get().findViewById(R.id.connection_button));
        service = StartApp.follow(service, false);
        StartApp.settle();
        // texts lists every visible text of the window in order, so one assertion checks the
        // title, the service name, the status and the button label together.
        assertEquals(asList("Twitter Setup", "Twitter", "Connected as Ada Palmer", "Disconnect"), texts(service.get()));

        User.taps(service.get().findViewById(R.id.connection_button));
        assertEquals(asList("Twitter Setup", "Twitter", "Not connected", "Connect"), texts(service.get()));
        // Disconnecting also clears the authorization of the active session.
        assertFalse(TwitterSession.getActiveSession().isAuthorized());
    }

    @Test
    public void backOrDenialOnTheSignInPageCancels() throws Exception {
        Activity service = opensTwitterSettings().get();
        User.taps(service.findViewById(R.id.connection_button));
        // The connection button starts the sign-in page for a result. It is started from that
        // request's intent so that its result code can be read afterwards.
        ActivityController<? extends Activity> signIn = StartApp.start(shadowOf(service).getNextStartedActivityForResult().intent);
        StartApp.settle();
        // Back on the sign-in page must finish it with RESULT_CANCELED.
        signIn.get().onBackPressed();
        assertTrue(signIn.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(signIn.get()).getResultCode());

        User.taps(service.findViewById(R.id.connection_button));
        signIn = StartApp.start(shadowOf(service).getNextStartedActivityForResult().intent);
        StartApp.settle();
        // Twitter's page sends a user who refuses to the callback without a verifier.
        WebView page = (WebView) signIn.get().findViewById(R.id.webview);
        // The page's client is called directly with the callback URL, carrying denied and no
        // verifier, as Twitter would redirect.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, CSConnectionActivity.CALLBACK_URL + "?denied=1");
        assertTrue(signIn.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(signIn.get()).getResultCode());
        // After either cancellation the session stays unauthorized.
        assertFalse(TwitterSession.getActiveSession().isAuthorized());
    }

    @Test
    public void tweetsThePhotoWithTheMessageAndThePlace() throws Exception {
        // The phone's last GPS fix, in London.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5);
        here.setLongitude(-0.12);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled as well as given a last fix, so the location tap can resolve a place.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        ActivityController<? extends Activity> share = sharesPhoto();
        View tab = User.connects(share, "Twitter");
        User.taps(tab.findViewById(R.id.cs_location));
        // The fix above must show up as London among the tab's visible texts.
        assertTrue(StartApp.visibleTexts(tab).contains("London"));
        ((EditText) tab.findViewById(R.id.cs_message)).setText("At the beach");
        User.taps(tab.findViewById(R.id.cs_post));

        StubServer.Upload tweet = StubServer.get().uploads("twitter").get(0);
        assertEquals("At the beach", tweet.fields.get("status"));
        // The coordinates reach the server as decimal strings taken from the fix: 51.5 and -0.12.
        assertEquals("51.5", tweet.fields.get("lat"));
        assertEquals("-0.12", tweet.fields.get("long"));
        // The expected bytes come from the path of the share screen's first media item, which is
        // the file that was attached.
        File photo = new File(((CSActivity) share.get()).getMediaItem(0).getFilePath());
        assertArrayEquals(Files.readAllBytes(photo.toPath()), tweet.file);
        // The success title counts the uploaded photos: one here.
        assertEquals("1 photo uploaded to Twitter", last().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void emptyMessageTweetsTheDefaultStatusAndTheRateLimitIsNamed() throws Exception {
        View tab = User.connects(sharesPhoto(), "Twitter");
        // With the rate limit turned on before Post, the server refuses the tweet.
        StubServer.get().rateLimit("twitter", true);
        ((EditText) tab.findViewById(R.id.cs_message)).setText("");
        User.taps(tab.findViewById(R.id.cs_post));

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Post sends a broadcast, and the newest broadcast is taken as the request.
        Intent post = sent.get(sent.size() - 1);
        assertEquals(CrunchShareBroadcastReceiver.TWITTER_SHARE_ACTION, post.getAction());
        // An empty message is replaced with the default status text.
        assertEquals("Shared with Crunch", post.getStringExtra("message"));
        // The failure notification names the limit, and the server keeps nothing.
        assertTrue(failure().endsWith("Upload limit reached."));
        assertTrue(StubServer.get().uploads("twitter").isEmpty());
    }

    @Test
    public void revokedTokenFailsTheTweetAsAnAuthorizationProblem() throws Exception {
        // Connected long ago; the user has since revoked the app's access on Twitter.
        RuntimeEnvironment.getApplication().getSharedPreferences("twitter_oauth", Context.MODE_PRIVATE).edit()
                .putBoolean("isTwitterLogedIn", true).putString("oauth_token", "revoked")
                .putString("oauth_token_secret", "secret").putLong("userId", 3001).commit();
        // The tab is only opened, with no connect step; the preferences written above serve as the
        // session it posts with.
        View tab = User.opensTab(sharesPhoto().get(), "Twitter");
        User.taps(tab.findViewById(R.id.cs_post));
        assertTrue(failure().endsWith("Authorization problem. Please sign in again."));
    }

    @Test
    public void picksFriendsWhichTheTabKeepsForTheNextPick() throws Exception {
        ActivityController<? extends Activity> share = sharesPhoto();
        View tab = User.connects(share, "Twitter");
        User.taps(tab.findViewById(R.id.cs_add_friend));
        // The add-friend tap starts the picker; follow runs it and returns its controller.
        ActivityController<? extends Activity> picker = StartApp.follow(share, false);
        ListView friends = (ListView) picker.get().findViewById(R.id.cs_friends_list_view);
        // All pages, sorted, with letter headers and the pictures of the friends.
        assertEquals(asList("B", "Ben Carter", "C", "Cleo Diaz", "D", "Dan Evans"), StartApp.visibleTexts(friends));
        // The avatar of every visible row must come from a loaded picture, not from the default
        // profile icon.
        for (int i = 0; i < friends.getChildCount(); i++) {
            ImageView avatar = (ImageView) friends.getChildAt(i).findViewById(android.R.id.icon);
            assertNotEquals(R.drawable.com_facebook_profile_default_icon, shadowOf(avatar.getDrawable()).getCreatedFromResId());
        }
        // Each row carries its own letter header, so there is one child per friend. Tapping
        // children 0 and 2 picks the first and third friends, ids 3002 and 3004, and leaves the
        // middle one.
        User.taps(friends.getChildAt(0));
        User.taps(friends.getChildAt(2));
        User.taps(picker.get().findViewById(R.id.cs_button_done));
        // The result holds the picked ids as a long array in list order.
        assertArrayEquals(new long[] { 3002, 3004 },
                shadowOf(picker.get()).getResultIntent().getLongArrayExtra(TwitterPickerActivity.KEY_SELECTED_USER));

        User.returns(share, picker);
        ImageView friendIcon = (ImageView) User.page(share.get(), "Twitter").findViewById(R.id.cs_iv_add_friend);
        // Once friends are picked, the tab's add-friend icon shows the pressed drawable.
        assertEquals(R.drawable.cs_add_friend_pressed, shadowOf(friendIcon.getDrawable()).getCreatedFromResId());
        User.taps(User.page(share.get(), "Twitter").findViewById(R.id.cs_add_friend));
        friends = (ListView) StartApp.follow(share, false).get().findViewById(R.id.cs_friends_list_view);
        // The reopened picker restores the earlier pick: rows 0 and 2 checked and row 1 unchecked.
        for (int i = 0; i < friends.getChildCount(); i++) {
            ImageView check = (ImageView) friends.getChildAt(i).findViewById(R.id.cs_chack_box);
            assertEquals(i == 1 ? R.drawable.checkbox_inactive : R.drawable.checkbox_active,
                    shadowOf(check.getDrawable()).getCreatedFromResId());
        }
    }

    /** Starts the app, opens settings and there the Twitter row; returns its screen. */
    private static ActivityController<? extends Activity> opensTwitterSettings() throws Exception {
        // Starts home and opens its settings. The Twitter row then leads to the service screen,
        // which follow returns.
        ActivityController<? extends Activity> settings = CrunchSettignsActivityTest.opensSettings(User.startsHome());
        User.taps(CrunchSettignsActivityTest.row(settings.get(), "Twitter"));
        return StartApp.follow(settings, false);
    }

    /** Starts the app and shares the beach photo from home to the app's share screen. */
    private static ActivityController<? extends Activity> sharesPhoto() throws Exception {
        // putsSampleMedia provides the photo before launch, and sharesFromHome shares it from home
        // to the share screen.
        return User.sharesFromHome(StartApp.launch(User.putsSampleMedia()), "beach.jpg");
    }


    /** The upload service's last notification. */
    private static Notification last() {
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The newest notification is the last one in the shadow's list. An empty list throws
        // IndexOutOfBoundsException.
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        return shown.get(shown.size() - 1);
    }

    /** The expanded text of the notification of the failed upload. */
    private static String failure() {
        Notification last = last();
        // The title must name the failed Twitter upload before the big text is returned.
        assertEquals("Upload to Twitter failed", last.extras.getString(Notification.EXTRA_TITLE));
        return last.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
    }

    private static List<String> texts(Activity activity) {
        // Reads every visible text in the window's view tree, from the decor view down.
        return StartApp.visibleTexts(activity.getWindow().getDecorView());
    }
}
