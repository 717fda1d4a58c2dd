/*
 * Settings screen for automatic backup. A switch stores the autobackup state in
 * CrunchConfiguration, a spinner stores the connection type, and flickrCheck enables the switch
 * only for an authorized Flickr session. onCreate must initialize the Flickr session and look up
 * all views before flickrCheck runs. flickrCheck runs again on every resume, so the switch
 * reflects the current authorization. Turning the switch off while authorized asks for
 * confirmation before the stored state changes.
 */
package com.bratero.crunch.settings;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.bratero.crunch.R;
import com.bratero.crunch.crunch.configurations.CrunchConfiguration;
import com.bratero.crunch.crunchuploadclients.flickr.FlickrSession;
import com.bratero.crunch.iceoptimization.BackUpActivityInterface;
import com.bratero.crunch.iceoptimization.BackupConnectionFragment;
import com.bratero.crunch.iceoptimization.NoNetworkActivity;
import com.bratero.crunch.widget.CrunchDialogBuilder;

public class BackupSettingsActivity extends ActionBarActivity
		implements
		AdapterView.OnItemSelectedListener,
		BackUpActivityInterface {

	/**
	 * Embedded connection fragment; every activity result is forwarded to it.
	 */
	private BackupConnectionFragment backUpFragment;
	/**
	 * Section holding the connection-type choice, visible only while the switch is on.
	 */
	private View backupWhen;
	private Spinner spinner;
	private SwitchCompat switchBackupEnabled;
	private TextView textInfo;
	private CrunchConfiguration mConfiguration;

	@Override
	protected void onResume() {
		super.onResume();
		flickrCheck();
	}

	/**
	 * When unauthorized, unchecking fires the switch listener, which hides the section but leaves
	 * the stored autobackup state untouched, because confirmation is only asked when authorized.
	 * When authorized with autobackup stored off, the switch is not unchecked here; only the info
	 * text changes.
	 */
	private void flickrCheck() {
		if (FlickrSession.getActiveSession().isAuthorized()) {
			switchBackupEnabled.setEnabled(true);
			if (mConfiguration.getAutobackupState()) {
				textInfo.setText(R.string.autobackup_info_on);
				switchBackupEnabled.setChecked(true);
			} else {
				textInfo.setText(R.string.autobackup_info_off);
			}
			switchBackupEnabled.setEnabled(true);
		} else {
			switchBackupEnabled.setEnabled(false);
			switchBackupEnabled.setChecked(false);
			backupWhen.setVisibility(View.GONE);
			textInfo.setText(R.string.autobackup_info_nc);
			switchBackupEnabled.setEnabled(false);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.backup_settings_layout);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		toolbar.setNavigationIcon(R.drawable.ic_up);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Configuration and session must be ready before the view setup below reads them.
		mConfiguration = CrunchConfiguration.from(this);
		FlickrSession.getActiveSession().init(getApplicationContext());

		backUpFragment = (BackupConnectionFragment) getFragmentManager()
				.findFragmentById(R.id.backup_connection_fragment);

		backupWhen = findViewById(R.id.pref_network_settings);

		spinner = (Spinner) findViewById(R.id.connection_spinner);
		// Stored connection types are 1-based and spinner positions are 0-based, so type 2 selects
		// position 1; onItemSelected adds the 1 back.
		spinner.setSelection(mConfiguration.getConnectionType() - 1);
		spinner.setOnItemSelectedListener(this);

		switchBackupEnabled = (SwitchCompat) findViewById(R.id.backup_togglebutton);

		textInfo = (TextView) findViewById(R.id.connection_text_info);

		// Checking the switch writes true at once. Unchecking writes false only through the
		// confirmation dialog's continue button, and not at all when Flickr is unauthorized.
		switchBackupEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					mConfiguration.setAutobackupState(isChecked);
					backupWhen
							.setVisibility(View.VISIBLE);
					textInfo.setText(R.string.autobackup_info_on);
				} else {
					// disable
					if (FlickrSession.getActiveSession().isAuthorized()) {
						showWornBackupDialog();
					}
					backupWhen.setVisibility(View.GONE);
					textInfo.setText(R.string.autobackup_info_off);
				}
			}
		});

		// The listener is attached first, so restoring a stored true here fires it and shows the
		// connection section.
		switchBackupEnabled
				.setChecked(mConfiguration.getAutobackupState());

		flickrCheck();

		// Visibility is set from the stored state directly, because setChecked does not fire the
		// listener when the value is unchanged.
		if (mConfiguration.getAutobackupState()) {
			backupWhen.setVisibility(View.VISIBLE);
		} else {
			backupWhen.setVisibility(View.GONE);
		}
	}

	@SuppressLint("NewApi")
	private void showWornBackupDialog() {
		String body = getResources().getString(R.string.alert_dailog_bc_msg);
		CrunchDialogBuilder alertDialogBuilder = new CrunchDialogBuilder(this);
		alertDialogBuilder.setTitle(R.string.alert_dailog_bc_title);
		alertDialogBuilder.setIcon(R.drawable.alert_dialog_icon);

		alertDialogBuilder
				.setMessage(
						body)
				.setPositiveButton(R.string.alert_dailog_bc_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								switchBackupEnabled.setChecked(true);
							}
						})
				.setNegativeButton(R.string.alert_dailog_bc_continue,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								mConfiguration
										.setAutobackupState(false);
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Dismissing without a choice keeps backup on, like cancel.
								switchBackupEnabled.setChecked(true);
							}
						}).create();

		alertDialogBuilder.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards every result to the fragment, including the one from NoNetworkActivity started
		// with request code 0. super is not called.
		backUpFragment.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void updateSkipDoneButtons(boolean isConnected) {
		flickrCheck();
	}

	@Override
	public void showNoNetworkFragment() {
		Intent intent = new Intent(this, NoNetworkActivity.class);
		startActivityForResult(intent, 0);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Stores the 1-based connection type, matching the position offset used in onCreate.
		mConfiguration.setConnectionType(position + 1);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
