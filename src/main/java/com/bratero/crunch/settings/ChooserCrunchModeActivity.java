package com.bratero.crunch.settings;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RadioGroup;

import com.bratero.crunch.R;
import com.bratero.crunch.crunch.configurations.CrunchConfiguration;

/**
 * Lets the user choose between automatic and manual crunch mode. The choice is stored at once;
 * the settings screen that started this one picks it up when it is resumed or left.
 */
public class ChooserCrunchModeActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chooser_crunch_mode_layout);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_up);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		final CrunchConfiguration configuration = CrunchConfiguration.from(this);
		RadioGroup modes = (RadioGroup) findViewById(R.id.crunch_mode_group);
		// Checked before the listener is set, so showing the stored mode does not store it again.
		modes.check(configuration.isAutomaticMode() ? R.id.crunch_mode_automatic : R.id.crunch_mode_manual);
		modes.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				configuration.setAutomaticMode(checkedId == R.id.crunch_mode_automatic);
			}
		});
	}
}
