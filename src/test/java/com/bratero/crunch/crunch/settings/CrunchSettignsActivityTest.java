/*
 * Drives the settings screen from the home screen under Robolectric. opensSettings taps the tab
 * bar's more button and the settings entry in the popup, then starts the recorded activity. row
 * scrolls the settings list until a row with the text is laid out, and opens starts whatever a
 * screen last started. On leaving, returnsHome checks that settings is finishing and hands its
 * result code to home. assertConfigChangeSent then drains the started-service queue and expects
 * the last start to be a settings-change intent for OptimizationService. opensSettings, row,
 * opens, tapsDialogButton and assertConfigChangeSent are public static, and the SD-card access
 * test reuses three of them.
 */
package com.bratero.crunch.crunch.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bratero.crunch.R;
import com.bratero.crunch.User;
import com.bratero.crunch.crunch.HomeActivity;
import com.bratero.crunch.crunch.configurations.CrunchConfiguration;
import com.bratero.crunch.crunch.optimization.OptimizationService;
import com.bratero.crunch.host.StartApp;
import com.bratero.crunch.settings.BackupSettingsActivity;
import com.bratero.crunch.settings.VersionFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings list opened from the home screen's "more -> Settings", its rows and the
 * weekly backup-off warning on leaving it.
 */
@RunWith(RobolectricTestRunner.class)
public class CrunchSettignsActivityTest {

    @Test
    public void crunchSwitchAndModeReachTheServiceAndTheTiles() throws Exception {
        HomeActivity home = User.startsHome();
        ActivityController<? extends Activity> settings = opensSettings(home);
        // Tapping the crunch row turns crunching on, checked on the next line.
        User.taps(row(settings.get(), "Crunch media"));
        assertTrue(CrunchConfiguration.from(home).getCrunchState());
        User.taps(row(settings.get(), "Crunch mode"));
        // The mode chooser is its own activity; back closes it, and pause and resume of settings
        // makes its list show the new "Manual" summary.
        Activity chooser = opens(settings.get()).get();
        User.taps(User.find(chooser.getWindow().getDecorView(), "Manual"));
        chooser.onBackPressed();
        settings.pause().resume();
        assertTrue(row(settings.get(), "Manual").isShown());

        // Leaving: the weekly warning first, kept off; the service learns the new settings.
        settings.get().onBackPressed();
        // Leaving shows the backup-off warning first; the negative button dismisses it and leaves
        // backup off.
        tapsDialogButton(R.id.negative_button);
        returnsHome(home, settings);
        assertConfigChangeSent();
        // The first tile of the home photo grid now shows the manual crunch button.
        View tile = ((GridView) home.findViewById(R.id.crunch_photo_grid)).getChildAt(0);
        assertTrue(tile.findViewById(R.id.crunch_button_manual).isShown());

        // Back to automatic: home shows the activity manager.
        settings = opensSettings(home);
        User.taps(row(settings.get(), "Crunch mode"));
        chooser = opens(settings.get()).get();
        User.taps(User.find(chooser.getWindow().getDecorView(), "Automatic"));
        // No dialog tap here: the warning already appeared on the previous leave, and it shows at
        // most once a week.
        settings.get().onBackPressed();
        returnsHome(home, settings);
        assertConfigChangeSent();
        // The last dialog shown is the activity manager, found by its startup title.
        Dialog manager = ShadowDialog.getLatestDialog();
        assertTrue(User.find(manager.getWindow().getDecorView(), home.getString(R.string.crunch_run_startup_title)).isShown());
    }

    @Test
    public void backupOffWarningShowsOnceAWeekOnLeaving() throws Exception {
        HomeActivity home = User.startsHome();
        ActivityController<? extends Activity> settings = opensSettings(home);
        User.taps(row(settings.get(), "Crunch media"));
        settings.get().onBackPressed();
        // The positive button opens backup settings instead of leaving, so settings is not
        // finishing.
        tapsDialogButton(R.id.positive_button);
        assertFalse(settings.get().isFinishing());
        assertEquals(BackupSettingsActivity.class.getName(), shadowOf(settings.get()).getNextStartedActivity().getComponent().getClassName());

        settings.get().onBackPressed();
        // A second back within the week shows no warning and sets RESULT_OK.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings.get()).getResultCode());
        returnsHome(home, settings);
        assertConfigChangeSent();
    }

    @Test
    public void keepingBackupOffAfterSwitchingToAutomaticStillShowsTheManager() throws Exception {
        // Starting in manual mode makes the switch to automatic below an actual change.
        CrunchConfiguration.from(RuntimeEnvironment.getApplication()).setAutomaticMode(false);
        HomeActivity home = User.startsHome();
        ActivityController<? extends Activity> settings = opensSettings(home);
        // Crunching on and the mode change in one visit; keeping backup off must still lead to the
        // manager dialog.
        User.taps(row(settings.get(), "Crunch media"));
        User.taps(row(settings.get(), "Crunch mode"));
        Activity chooser = opens(settings.get()).get();
        User.taps(User.find(chooser.getWindow().getDecorView(), "Automatic"));
        settings.get().onBackPressed();
        tapsDialogButton(R.id.negative_button);
        returnsHome(home, settings);
        Dialog manager = ShadowDialog.getLatestDialog();
        assertTrue(User.find(manager.getWindow().getDecorView(), home.getString(R.string.crunch_run_startup_title)).isShown());
    }

    @Test
    public void supportAndAboutRowsOpenTheirPages() throws Exception {
        Activity settings = opensSettings(User.startsHome()).get();
        User.taps(row(settings, "Rate Crunch"));
        // The rate row starts a view intent whose data is the app's store page.
        assertEquals("market://details?id=com.bratero.crunch", shadowOf(settings).getNextStartedActivity().getDataString());
        User.taps(row(settings, "Terms of service"));
        // Terms opens a web screen, and its WebView loads the link from resources.
        assertEquals(settings.getString(R.string.pref_term_of_service_link), page(opens(settings).get()));
        User.taps(row(settings, "Send feedback"));
        assertMailToSupport(shadowOf(settings).getNextStartedActivity());

        // Help, and its page's link to the contact form.
        User.taps(row(settings, "Help"));
        Activity help = opens(settings).get();
        assertEquals(settings.getString(R.string.pref_help_link), page(help));
        WebView web = (WebView) help.findViewById(R.id.webview);
        // The help page's client returns true for the contact-form URL, and opens a mail chooser
        // instead of loading the page.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.example.com/crunch/emails"));
        assertMailToSupport(shadowOf(help).getNextStartedActivity());

        // Version, and a library's link.
        User.taps(row(settings, "Version"));
        Activity version = opens(settings).get();
        // The Version row starts VersionFragment as an activity class.
        assertEquals(VersionFragment.class, version.getClass());
        assertTrue(((TextView) version.findViewById(R.id.tw_about)).getText().toString().startsWith("Version: 1.0"));
        TextView libs = (TextView) version.findViewById(R.id.libs_list_text);
        ((Spanned) libs.getText()).getSpans(0, libs.length(), ClickableSpan.class)[0].onClick(libs);
        assertEquals("https://github.com/square/picasso", page(opens(version).get()));
    }

    @Test
    public void privacyPolicyShowsInADialog() throws Exception {
        Activity settings = opensSettings(User.startsHome()).get();
        User.taps(row(settings, "Privacy policy"));
        // The privacy policy is a DialogFragment, found by its "privacy_policy" tag.
        DialogFragment privacy = (DialogFragment) settings.getFragmentManager().findFragmentByTag("privacy_policy");
        assertTrue(privacy.getDialog().isShowing());
        WebView web = (WebView) privacy.getDialog().findViewById(R.id.webView);
        assertTrue(web.isShown());
        assertEquals(settings.getString(R.string.pref_privacy_policy_link), shadowOf(web).getLastLoadedUrl());

        // Closed, it stays closed when the screen comes back.
        privacy.getDialog().dismiss();
        // Settling after dismiss lets the fragment be removed, so the tag lookup finds nothing and
        // the dialog does not come back.
        StartApp.settle();
        assertNull(settings.getFragmentManager().findFragmentByTag("privacy_policy"));
    }

    /** Taps "more" on the home screen's tab bar, then Settings; returns the settings screen. */
    public static ActivityController<? extends Activity> opensSettings(HomeActivity home) throws Exception {
        // The tab bar's first child is its tab strip, and index 3 of that strip is the more
        // button.
        User.taps(((ViewGroup) ((ViewGroup) home.findViewById(R.id.crunch_home_tabs)).getChildAt(0)).getChildAt(3));
        // Finds the settings entry by its text in the list of the popup that the more button
        // opened.
        User.taps(User.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView(),
                home.getString(R.string.crunch_title_settints)));
        // Home starts settings for a result; the recorded intent is started as a real activity.
        return StartApp.start(shadowOf(home).getNextStartedActivityForResult().intent);
    }

    /** The settings row showing the text, scrolled into sight as a finger does. */
    public static TextView row(Activity settings, String text) throws Exception {
        // The first child of the content view is the settings list.
        ListView list = (ListView) ((ViewGroup) settings.findViewById(R.id.content)).getChildAt(0);
        StartApp.settle();
        // Selects each position in turn and settles so new rows are laid out; stops when the text
        // is found or every position has been tried, and then returns null.
        for (int i = 0; User.find(list, text) == null && i < list.getCount(); i++) {
            list.setSelection(i);
            StartApp.settle();
        }
        return User.find(list, text);
    }

    /** The screen that the shown one started, started as the phone does. */
    public static ActivityController<? extends Activity> opens(Activity from) throws Exception {
        return StartApp.start(shadowOf(from).getNextStartedActivity());
    }

    /** Taps the button of the dialog shown last. */
    public static void tapsDialogButton(int id) throws Exception {
        // Settles first so the dialog is showing and laid out before its button is looked up.
        StartApp.settle();
        User.taps(ShadowDialog.getLatestDialog().findViewById(id));
    }

    /** The settings screen, finished, gives the home screen its result. */
    private static void returnsHome(HomeActivity home, ActivityController<? extends Activity> settings) throws Exception {
        assertTrue(settings.get().isFinishing());
        // Forwards the result code with no data, as the system does when settings finishes.
        shadowOf(home).receiveResult(settings.getIntent(), shadowOf(settings.get()).getResultCode(), null);
        StartApp.settle();
    }

    /** The last service started is OptimizationService, told that the settings changed. */
    public static void assertConfigChangeSent() {
        Application app = RuntimeEnvironment.getApplication();
        Intent last = null;
        // Drains every recorded start and keeps only the last; if none was recorded, last stays
        // null.
        for (Intent next = shadowOf(app).getNextStartedService(); next != null; next = shadowOf(app).getNextStartedService()) {
            last = next;
        }
        assertEquals(OptimizationService.class.getName(), last.getComponent().getClassName());
        assertEquals(OptimizationService.SETTINGS_CONFIG_CHANGE, last.getAction());
    }

    private static String page(Activity web) {
        return shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    private static void assertMailToSupport(Intent chooser) {
        // The feedback chooser wraps the SENDTO mail intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The scheme-specific part of a mailto URI is the address.
        assertEquals("crunch@example.com", mail.getData().getSchemeSpecificPart());
        assertEquals("Crunch 1.0 feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
