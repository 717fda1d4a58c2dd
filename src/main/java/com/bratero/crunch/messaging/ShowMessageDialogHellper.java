/*
 * Shows the app's alert dialogs for crunch results, low battery, missing network, missing storage,
 * low memory and storage-access prompts. Each method is guarded so that nothing is shown for a
 * null or finishing activity. Most reminder methods send a tracking event to both Mixpanel and
 * Flurry with false just before showing, and with true from the button listener, so each pair
 * records shown versus acknowledged. Methods that return a Dialog return null when the guard
 * fails, so callers must null-check. The only shared state is the static logger.
 */
package com.bratero.crunch.messaging;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.android.gallery3d.common.ApiHelper;
import com.bratero.crunch.R;
import com.bratero.crunch.crunch.storage.SAFPickerActivity;
import com.bratero.crunch.iceutil.FlurryHelper;
import com.bratero.crunch.iceutil.MixpanelHelper;
import com.bratero.crunch.stats.StatsUtils;
import com.bratero.crunch.widget.CrunchAlertDialog;
import com.bratero.crunch.widget.CrunchDialogBuilder;

import org.apache.log4j.Logger;

public class ShowMessageDialogHellper {
	/**
	 * Log4j logger shared by every static method here; the debug lines trace when dialogs are
	 * shown and dismissed.
	 */
	static Logger logger = Logger.getLogger(ShowMessageDialogHellper.class);

	/**
	 * Shows a one-button manager dialog with the startup title and text. The OK listener is empty,
	 * so dismissing it has no side effects.
	 */
	public static void showCrunchActivityManager(Activity activity) {
		if (activity != null && !activity.isFinishing()) {
			String title = activity.getString(R.string.crunch_run_startup_title);
			String text = activity.getString(R.string.crunch_run_startup_text);
			CrunchAlertDialog.showManagerDialog(activity, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}, title, text, activity.getString(R.string.ok));
		}
	}

	/**
	 * Same flow as showLowbatteryDialog but with the body text for the backup case. It uses the
	 * same low-battery tracking calls with the same arguments, so analytics cannot tell the two
	 * apart.
	 */
	public static Dialog showLowbatteryWithBackupDialog(final Activity activity) {
		if (activity != null && !activity.isFinishing()) {
			MixpanelHelper.trackLowBatteryReminder(activity, false);
			FlurryHelper.trackLowBatteryReminder(false);
			return CrunchAlertDialog.showWornDialog(activity, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					MixpanelHelper.trackLowBatteryReminder(activity, true);
					FlurryHelper.trackLowBatteryReminder(true);
					logger.debug("onShoweNoNetwrokMessage: onShowNotCharging dissmissed");
				}
			}, R.string.messaging_no_low_battery_title, R.string.messaging_no_low_battery_body, R.string.ok, true);
		}
		return null;
	}

	/**
	 * Low-battery reminder using the body text without backup. Returns the shown dialog, or null
	 * when the activity is null or finishing.
	 */
	public static Dialog showLowbatteryDialog(final Activity activity) {
		if (activity != null && !activity.isFinishing()) {
			MixpanelHelper.trackLowBatteryReminder(activity, false);
			FlurryHelper.trackLowBatteryReminder(false);
			return CrunchAlertDialog.showWornDialog(activity, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					MixpanelHelper.trackLowBatteryReminder(activity, true);
					FlurryHelper.trackLowBatteryReminder(true);
					logger.debug("onShoweNoNetwrokMessage: onShowNotCharging dissmissed");
				}
			}, R.string.messaging_no_low_battery_title, R.string.messaging_no_low_battery_without_backupbody, R.string.ok, true);
		}

		return null;
	}

	/**
	 * Network-unavailable reminder, tracked under the network backup events.
	 */
	public static Dialog showNoNetworkDialog(final Activity activity) {
		if (activity != null && !activity.isFinishing()) {
			logger.debug("onShoweNoNetwrokMessage: ALL_NETOWRK");
			MixpanelHelper.trackNetworkBackupReminder(activity, false);
			FlurryHelper.trackNetworkBackupReminder(false);
			return CrunchAlertDialog.showWornDialog(activity, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MixpanelHelper.trackNetworkBackupReminder(activity, true);
					FlurryHelper.trackNetworkBackupReminder(true);
					logger.debug("onShoweNoNetwrokMessage: ALL_NETOWRK dissmissed");
				}
			}, R.string.messaging_no_avaible_network_title, R.string.messaging_no_avaible_network_body, R.string.ok, true);
		} 
		return null;
	}

	/**
	 * Wi-Fi-unavailable reminder with the same shape as showNoNetworkDialog, but with Wi-Fi
	 * strings and Wi-Fi tracking events.
	 */
	public static Dialog showNoWIFIDialog(final Activity activity) {
		if (activity != null && !activity.isFinishing()) {
			logger.debug("onShoweNoNetwrokMessage: WI_FI");
			MixpanelHelper.trackWiFiBackupReminder(activity, false);
			FlurryHelper.trackWiFiBackupReminder(false);
			return CrunchAlertDialog.showWornDialog(activity, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					MixpanelHelper.trackWiFiBackupReminder(activity, true);
					FlurryHelper.trackWiFiBackupReminder(true);
					logger.debug("onShoweNoNetwrokMessage: WI_FI dissmissed");
				}
			}, R.string.messaging_no_avaible_wifi_title, R.string.messaging_no_avaible_wifi_body, R.string.ok, true);
		}
		return null;
	}

	/**
	 * Builds the success summary by passing two arguments to the body resource: the "what" phrase
	 * and the human-readable vacated size. Nothing is returned, so callers cannot dismiss this
	 * dialog.
	 */
	public static void showCrunchActivityDialog(Activity activity, int photoCrunched, int videoCrunched, long vacatedSize) {
		if (activity != null && !activity.isFinishing()) {
			logger.debug("onShowSuccessMessage");
			String title = activity.getString(R.string.messaging_succesful_title);

			String bodyWhat = "";

			// A count of zero or less adds nothing. With 3 photos and 2 videos, the phrase is the
			// photo plural, then the localized "and" with spaces, then the video plural. With
			// videos only, no "and" is added. With both counts zero the phrase stays empty and is
			// still formatted into the body.
			if (photoCrunched > 0) {
				bodyWhat += activity.getResources().getQuantityString(R.plurals.stats_photo, photoCrunched, photoCrunched);
			}

			if (videoCrunched > 0) {
				if (!bodyWhat.isEmpty()) {
					bodyWhat += " " + activity.getString(R.string.and) + " ";
				}
				bodyWhat += activity.getResources().getQuantityString(R.plurals.stats_video, videoCrunched, videoCrunched);
			}

			// Byte formatting is delegated to StatsUtils here, while the low-memory dialog uses
			// readableFileSize below.
			String bodyHaw = StatsUtils.humanReadableByteCount(vacatedSize);

			String text = activity.getString(R.string.messaging_succesful_body, bodyWhat, bodyHaw);

			// Passes false as the last flag, while the reminder dialogs pass true.
			CrunchAlertDialog.showWornDialog(activity, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					logger.debug("onShowSuccessMessage: Crunch Status dissmissed");
				}
			}, title, text, activity.getString(R.string.ok), false);
			
			logger.debug("onShowSuccessMessage: succesfull show");
		}
	}

	/**
	 * Reuses the startup body text with a manual-crunch title, shown through showCustomDialog
	 * instead of showManagerDialog.
	 */
	public static void showManualCrunchActivityManager(Activity activity) {
		if (activity != null && !activity.isFinishing()) {
			logger.debug("showManualCrunchActivityManager");
			String title = activity.getString(R.string.manual_crunch_activity_manager_title);
			String text = activity.getString(R.string.crunch_run_startup_text);
			CrunchAlertDialog.showCustomDialog(activity, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}, title, text, activity.getString(R.string.ok));
		}
	}

	/**
	 * Dialog for missing external storage in which every way of closing it ends the process.
	 */
	public static void showExternalStorrageNotAvaibleDialog(final Activity activity) {
		if (activity != null && !activity.isFinishing()) {
			MixpanelHelper.trackNoAvaibleStorage(activity);

			// On cancel, all notifications this app has posted are cleared, then the process exits
			// with code 0. A failure while clearing is swallowed, so the exit still runs.
			DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					try {
						NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
						nm.cancelAll();
					} catch (Exception e) {
					}
					System.exit(0);
				}

			};

			DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The only button calls cancel() rather than dismiss(). That makes the cancel
					// listener run and the process exit; dismiss() would close the dialog without
					// calling it.
					dialog.cancel();
				}

			};

			CrunchDialogBuilder builder = new CrunchDialogBuilder(activity);
			builder.setTitle(R.string.no_external_storage_title)
					.setMessage(R.string.no_external_storage)
					.setNegativeButton(android.R.string.cancel, onClick)
					.setOnCancelListener(onCancel);

			// When ApiHelper reports icon-attribute support, the theme's alert icon is used;
			// otherwise the platform's fixed alert drawable is used.
			if (ApiHelper.HAS_SET_ICON_ATTRIBUTE) {
				builder.setIconAttribute(android.R.attr.alertDialogIcon);
			} else {
				builder.setIcon(android.R.drawable.ic_dialog_alert);
			}
			builder.show();

		}
	}

	/**
	 * Reminder that backups were skipped for lack of network, tracked with its own skipped-network
	 * events.
	 */
	public static Dialog showSkipedSeveralTimesNetwork(final Activity activity) {
		if (activity != null && !activity.isFinishing()) {
			logger.debug("showSkipedSeveralTimesNetwork: Backup skipped due to no network");

			MixpanelHelper.trackSkippedNetworkReminder(activity, false);
			FlurryHelper.trackSkippedNetworkReminder(false);
			return CrunchAlertDialog.showWornDialog(activity, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					MixpanelHelper.trackSkippedNetworkReminder(activity, true);
					FlurryHelper.trackSkippedNetworkReminder(true);
					logger.debug("showSkipedSeveralTimesNetwork: dismissed");
				}
			}, R.string.messaging_skipped_network_title, R.string.messaging_skipped_network_body, R.string.ok, true);
		}
		return null;
	}

	/**
	 * memory is a byte count, formatted by readableFileSize into the body text. Returns null when
	 * the activity is null or finishing.
	 */
	public static Dialog showLowMemoryDialog(final Activity activity, long memory) {
		if (activity != null && !activity.isFinishing()) {
			logger.debug("showLowMemoryDialog: Low Memory");

			MixpanelHelper.trackLowMemoryReminder(activity, false);
			FlurryHelper.trackLowMemoryReminder(false);

			String discSpace = activity.getString(R.string.messaging_low_memory_body, readableFileSize(memory));

			return CrunchAlertDialog.showWornDialog(activity, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					MixpanelHelper.trackLowMemoryReminder(activity, true);
					FlurryHelper.trackLowMemoryReminder(true);
					logger.debug("showLowMemoryDialog: dismissed");
				}
			}, activity.getString(R.string.messaging_low_memory_title), discSpace, activity.getString(R.string.ok), true);
		}
		return null;
	}

	/**
	 * Picks the largest 1024-based unit by taking log base 1024 of size, then truncates the scaled
	 * value to an integer. Example: 1536 gives a log ratio of about 1.06, so one group; 1536/1024
	 * = 1.5 truncates to "1 kB". 500 gives "500 B". Zero or negative sizes return "0" with no
	 * unit, which also keeps log10 away from non-positive input.
	 */
	private static String readableFileSize(long size) {
		if (size <= 0)
			return "0";
		final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
		int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
		return (int) (size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}

	/**
	 * Asks about storage access for numberOfFiles files; the positive button starts
	 * SAFPickerActivity and the negative button gets a null listener. Only one tracking event is
	 * sent, when the dialog is shown; nothing is tracked on click.
	 */
	public static Dialog showSafDialog(final Activity activity,
			int numberOfFiles) {
		if (activity != null && !activity.isFinishing()) {
			logger.debug("showLowMemoryDialog: Low Memory");
			
			MixpanelHelper.trackSafReminder(activity);

			String title = activity.getString(R.string.saf_title);
			String text = activity.getString(R.string.saf_text, numberOfFiles);
			String buttonPosText = activity.getString(R.string.saf_button_possitive);
			String buttonNegText = activity.getString(R.string.saf_button_negative);
			
			return CrunchAlertDialog.showManagerDialog(activity, title, text,
					buttonPosText, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(activity,SAFPickerActivity.class);
							activity.startActivity(intent);							
						}
					}, buttonNegText, null);
		}
		return null;
	}
}
