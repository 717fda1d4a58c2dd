/*
 * Opens the settings screen's share-the-app dialog and checks which share targets it lists and
 * what tapping two of them starts. The test installs two apps that accept shared text, then reads
 * the dialog's labels. It taps the invites entry and the Twitter entry and inspects the intents
 * the settings activity starts for each. The dialog is opened again before every read or tap, and
 * each time it is taken from the latest dialog that ShadowDialog reports.
 */
package com.bratero.crunch.crunchshare;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;

import com.bratero.crunch.R;
import com.bratero.crunch.User;
import com.bratero.crunch.crunch.settings.CrunchSettignsActivityTest;
import com.bratero.crunch.host.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings' share-the-app dialog lists the app invites (the stand-in's chooser), the
 * white-listed apps that share text, and the Twitter web intent while no Twitter app is there.
 * Its Facebook entry: FacebookTest.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTheAppDialogHelperTest {

    @Test
    public void listsInvitesTheWhiteListedTextAppsAndTheTwitterWebIntent() throws Exception {
        // Two text apps are installed, but only this first one is expected in the list. The
        // expected labels are therefore the invites entry, this app's activity class name and the
        // Twitter web entry.
        ComponentName whatsApp = User.installsTextApp("com.whatsapp", "com.whatsapp.ContactPicker");
        User.installsTextApp("com.example.notes", "com.example.notes.NewNote");
        Activity settings = CrunchSettignsActivityTest.opensSettings(User.startsHome()).get();
        // List equality compares element by element, so the order is checked as well: invites
        // first, the installed app next and Twitter last.
        assertEquals(asList("Google Play", whatsApp.getClassName(), "Twitter"), StartApp.visibleTexts(opens(settings)));

        User.taps(User.find(opens(settings), "Google Play"));
        // The invite entry starts a chooser for a result, and the text it shares sits in the
        // Intent wrapped as EXTRA_INTENT.
        IntentForResult invite = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, invite.intent.getAction());
        assertEquals(settings.getString(R.string.share_app_play),
                ((Intent) invite.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        User.taps(User.find(opens(settings), "Twitter"));
        // With no Twitter app installed, the entry starts a plain VIEW of the tweet web URL. The
        // short share string is appended after text= as it stands.
        Intent tweet = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        assertEquals("https://twitter.com/intent/tweet?text=" + settings.getString(R.string.share_app_short),
                tweet.getData().toString());
    }

    /** Taps the settings' share-the-app row; returns the dialog's list of targets. */
    private static ListView opens(Activity settings) throws Exception {
        // The row is tapped anew on every call, and the latest dialog is read. Callers therefore
        // get a current list even after an earlier tap has started an activity.
        User.taps(CrunchSettignsActivityTest.row(settings, settings.getString(R.string.pref_share_app)));
        return ShadowDialog.getLatestDialog().findViewById(R.id.list);
    }
}
