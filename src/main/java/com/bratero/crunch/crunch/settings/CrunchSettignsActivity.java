/*
 * Hosts the settings list, turns each row tap into the matching screen, dialog or web page, and
 * sets the activity result when the user leaves. GallerySettignsFragment reports taps through
 * onItemClicked, and this class and the fragment share state through CrunchConfiguration. On
 * leaving, onBackPressed may first show a backup warning at most once per week of the year. Every
 * path that finishes the activity sets a result and sends an intent to OptimizationService.
 * mWasAutomaticModeWhenCreated is saved across recreation, so the result can report whether
 * automatic mode was switched on during this visit.
 */
package com.bratero.crunch.crunch.settings;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.appinvite.AppInviteInvitation;
import com.bratero.crunch.R;
import com.bratero.crunch.crashlitics.Logger;
import com.bratero.crunch.crunch.configurations.CrunchConfiguration;
import com.bratero.crunch.crunch.optimization.OptimizationService;
import com.bratero.crunch.crunch.storage.SAFPickerActivity;
import com.bratero.crunch.crunchshare.ShareTheAppDialogHelper;
import com.bratero.crunch.settings.BackupSettingsActivity;
import com.bratero.crunch.settings.ChooserCrunchModeActivity;
import com.bratero.crunch.settings.ContacrUsHelper;
import com.bratero.crunch.settings.PrivacyPolicyDialogFragment;
import com.bratero.crunch.settings.VersionFragment;
import com.bratero.crunch.settings.services.SocialServiceActivity;
import com.bratero.crunch.widget.CrunchDialogBuilder;
import com.bratero.crunch.widget.CustomWebViewActivity;

import java.util.Calendar;

public class CrunchSettignsActivity extends ActionBarActivity implements
		GallerySettignsFragment.OnItemClickedListener, ShareTheAppDialogHelper.ActivityInterface {

	/**
	 * Result code for the caller when automatic mode was off at creation and is on at exit; in
	 * every other case the result is RESULT_OK.
	 */
	public static final int RESULT_NEED_SHOW_CRUNCH_ACTIVITY_MANAGER = 100;

	static Logger logger = Logger.getLogger("CrunchSettignsActivity");

	/**
	 * Read once in onCreate and used for crunch state, autobackup state, automatic mode and the
	 * week the backup warning was last shown.
	 */
	private CrunchConfiguration mConfiguration;
	/**
	 * Captured at first creation and kept across recreation so onBackPressed can tell whether
	 * automatic mode was turned on during this visit.
	 */
	private boolean mWasAutomaticModeWhenCreated;

	private static final String KEY_WAS_AUTOMATIC_MODE = "was_automatic_mode_when_created";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mConfiguration = CrunchConfiguration.from(this);

        // After recreation the saved flag is used, falling back to the live config only if the key
        // is absent. Otherwise a mode turned on before a rotation would be taken as the starting
        // state, and the special result would be lost.
        mWasAutomaticModeWhenCreated = savedInstanceState != null
                ? savedInstanceState.getBoolean(KEY_WAS_AUTOMATIC_MODE, mConfiguration.isAutomaticMode())
                : mConfiguration.isAutomaticMode();

		setContentView(R.layout.crunch_settings_activity);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		
		setSupportActionBar(toolbar);
		
		toolbar.setNavigationIcon(R.drawable.ic_up);
		// The toolbar up arrow goes through onBackPressed, so it gets the same weekly warning and
		// result handling as the back key.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		// The fragment is added only on first creation; after recreation the fragment manager
		// restores it, and replacing it again would build a second fresh fragment.
		if (savedInstanceState == null) {			
			getFragmentManager().beginTransaction().replace(R.id.content, new GallerySettignsFragment()).commit();
		}
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(KEY_WAS_AUTOMATIC_MODE, mWasAutomaticModeWhenCreated);
	}

	@Override
	public void onItemClicked(int itemId) {
		// The ids are the fragment's constants. CRUNCH_MEDIA has no case, so a tap on its row only
		// logs a warning, while its switch is handled inside the fragment.
		switch (itemId) {
		case GallerySettignsFragment.CRUNCH_MODE:
			openCrunchMode();
			break;
		case GallerySettignsFragment.MANAGE_SD_CARD:
			openSetupSDCard();
			break;
		case GallerySettignsFragment.AUTOBACKUP_WITH_FLCIKR:
			openAutobackupFragment();
			break;
		case GallerySettignsFragment.FLICKR:
			startSocialService(SocialServiceActivity.SERVICE_TYPE_FLICKR);
			break;
		case GallerySettignsFragment.FACEBOOK:
			startSocialService(SocialServiceActivity.SERVICE_TYPE_FB);
			break;
		case GallerySettignsFragment.TWITTER:
			startSocialService(SocialServiceActivity.SERVICE_TYPE_TWITTER);
			break;
		case GallerySettignsFragment.SHARE_THE_APP:
			shareTheApp();
			break;
		case GallerySettignsFragment.RATE_THE_APP:
			rateTheApp();
			break;
		case GallerySettignsFragment.HELP:
			openBrowserLink(getResources().getString(R.string.pref_help_link));
			break;
		case GallerySettignsFragment.CONTACT_US:
			ContacrUsHelper.openContactUsMailChooser(this);
			break;
		case GallerySettignsFragment.VERSION:
			openVersionFragment();
			break;
		case GallerySettignsFragment.TERM_OF_USE:
			openBrowserLink(getResources().getString(R.string.pref_term_of_service_link));
			break;
		case GallerySettignsFragment.PRIVACY_POLICY:
			openPrivacyPolicy();
			break;
		default:
			logger.warn("Unknown id " + itemId);
		}
	}

    @Override
    public void onBackPressed() {
        // The stored week is overwritten before the check, so the warning shows once per week.
        // Example: last=12 and current=12 skips the dialog; last=-1 or 11 with crunch on and
        // autobackup off shows it. A second back press in the same week then leaves.
        int currentWeek = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
        int lastShowWeek = mConfiguration.getLastDialogShow();
        mConfiguration.setLastDialogShow(currentWeek);
        if ((lastShowWeek == -1 || currentWeek != lastShowWeek) &&
                mConfiguration.getCrunchState() && !mConfiguration.getAutobackupState()) {
            showWornBackupDialog();
            return;
        }

        // Example: created in manual mode and left in automatic mode gives 100; created in
        // automatic mode gives RESULT_OK whatever the mode is now.
        if (!mWasAutomaticModeWhenCreated && mConfiguration.isAutomaticMode()) {
            setResult(RESULT_NEED_SHOW_CRUNCH_ACTIVITY_MANAGER);
        } else {
            setResult(RESULT_OK);
        }
        sendConfigChangeIntent();
        super.onBackPressed();
    }

    /**
     * The warning stops the normal back path. Its positive button opens backup settings and leaves
     * this activity open. Its negative button finishes with the same result and service intent
     * that onBackPressed would give.
     */
    @SuppressLint("NewApi")
    private void showWornBackupDialog() {
        String message = getResources().getString(R.string.alert_dailog_bc_msg);

        CrunchDialogBuilder alertDialogBuilder = new CrunchDialogBuilder(this);
        alertDialogBuilder.setTitle(R.string.alert_dailog_bc_title);
        alertDialogBuilder.setIcon(R.drawable.alert_dialog_icon);
        alertDialogBuilder
                .setMessage(message)
                .setPositiveButton(R.string.alert_dailog_bc_set,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        openAutobackupFragment();
                    }
                })
                .setNegativeButton(R.string.alert_dailog_bc_keep_off,new DialogInterface.OnClickListener() {
                    // Leaves with the same result as onBackPressed gives.
                    public void onClick(DialogInterface dialog,int which) {
                        setResult(!mWasAutomaticModeWhenCreated && mConfiguration.isAutomaticMode()
                                ? RESULT_NEED_SHOW_CRUNCH_ACTIVITY_MANAGER : RESULT_OK);
                        sendConfigChangeIntent();
                        finish();
                    }
                });
        alertDialogBuilder.create();
        alertDialogBuilder.show();
    }

    private void sendConfigChangeIntent() {
        // The explicit class sends the intent to OptimizationService within this app, and the
        // action string names the event. The fragment sends the same intent when crunch is
        // switched off.
        Intent i = new Intent("com.bratero.crunch.crunch.SettingsConfigurationChange");
        i.setClass(this, OptimizationService.class);
        startService(i);
    }
	
	private void openCrunchMode() {
		Intent intent = new Intent(this, ChooserCrunchModeActivity.class);
		startActivity(intent);
	}
	
	private void openSetupSDCard() {
		Intent intent = new Intent(this, SAFPickerActivity.class);
		startActivity(intent);
	}

	private void openAutobackupFragment() {
		Intent intent = new Intent(this, BackupSettingsActivity.class);
		startActivity(intent);
	}
	
	private void startSocialService(int type) {
		Intent intent = new Intent(this, SocialServiceActivity.class);
		intent.putExtra("service_type", type);
		startActivity(intent);
	}
	
	private void rateTheApp() {
		try {
			// The market: scheme needs an app that can handle it; if none exists, startActivity
			// throws, and the catch shows a toast instead of crashing.
			Uri uri = Uri.parse("market://details?id=" + getApplication().getPackageName());
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(goToMarket);	
		} catch (Exception e) {
			Toast.makeText(this, R.string.tost_msg_play_service_off, Toast.LENGTH_SHORT).show();
		}
	}

	private void shareTheApp() {
		ShareTheAppDialogHelper.showAppShareDialog(this);
	}

	/**
	 * Help and terms links open in the app's own web view activity, with the URL passed under
	 * KEY_URL.
	 */
	private void openBrowserLink(String link) {
		Intent intent = new Intent(this, CustomWebViewActivity.class);
		intent.putExtra(CustomWebViewActivity.KEY_URL, link);
		startActivity(intent);
	}
	
	/**
	 * The privacy policy opens as a dialog fragment rather than a web view, and gets its title and
	 * link string as arguments.
	 */
	private void openPrivacyPolicy() {
		Bundle args = new Bundle();
		args.putString(PrivacyPolicyDialogFragment.TITLE, getString(R.string.pref_privacy_policy));
		args.putString(PrivacyPolicyDialogFragment.CONTENT, getString(R.string.pref_privacy_policy_link));
		PrivacyPolicyDialogFragment dialog = new PrivacyPolicyDialogFragment();
		dialog.setArguments(args);
		dialog.show(getFragmentManager(), "privacy_policy");
	}

	private void openVersionFragment() {
		Intent intent = new Intent(this, VersionFragment.class);
		startActivity(intent);
	}

	@Override
	public void startShareActivity() {
		// Called back by ShareTheAppDialogHelper through ActivityInterface. It builds an app
		// invite intent from the title and message strings and launches it with request code 13.
		Intent intent = new AppInviteInvitation.IntentBuilder(getString(R.string.play_invites_title))
				.setMessage(getString(R.string.share_app_play))
				.build();
		startActivityForResult(intent, 13);
	}
}
