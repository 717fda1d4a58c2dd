/*
 * Lets the user change the in-memory test flags in CrunchConfiguration. onCreate sets each
 * checkbox from the current flag value. The apply button writes all five values back, starts
 * OptimizationService with a settings-change action so that it can react, and then closes the
 * activity. The flags are plain static fields, so they last only as long as the process.
 */
package com.bratero.crunch.crunch.configurations;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.bratero.crunch.R;
import com.bratero.crunch.crunch.optimization.OptimizationService;

public class ChangeRuntimeActivity extends Activity implements View.OnClickListener {
    private CheckBox cbCharge;
    private CheckBox cbDischarge;
    private CheckBox cbLowBattery;
    private CheckBox cbLowMemory;
    private CheckBox cbLowMemoryVideo;
    private Button bSetup;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_runtime);
        cbCharge = (CheckBox) findViewById(R.id.cb_always_charge);
        cbCharge.setChecked(CrunchConfiguration.alwaysCharging);
        cbDischarge = (CheckBox) findViewById(R.id.cb_always_discharge);
        cbDischarge.setChecked(CrunchConfiguration.alwaysDischarging);
        cbLowBattery = (CheckBox) findViewById(R.id.cb_always_low_battery);
        cbLowBattery.setChecked(CrunchConfiguration.alwaysLowBattery);
        cbLowMemory = (CheckBox) findViewById(R.id.cb_always_low_memory);
        cbLowMemory.setChecked(CrunchConfiguration.alwaysLowMemory);
        cbLowMemoryVideo = (CheckBox) findViewById(R.id.cb_always_low_memory_video);
        cbLowMemoryVideo.setChecked(CrunchConfiguration.alwaysLowMemoryVideosOnly);
        bSetup = (Button) findViewById(R.id.cb_apply);
        bSetup.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Every flag is overwritten, including any whose checkbox was not changed.
        CrunchConfiguration.alwaysCharging = cbCharge.isChecked();
        CrunchConfiguration.alwaysDischarging = cbDischarge.isChecked();
        CrunchConfiguration.alwaysLowBattery = cbLowBattery.isChecked();
        CrunchConfiguration.alwaysLowMemory = cbLowMemory.isChecked();
        CrunchConfiguration.alwaysLowMemoryVideosOnly = cbLowMemoryVideo.isChecked();
        Intent intent = new Intent("com.bratero.crunch.crunch.SettingsConfigurationChange");
        // setClass makes the intent explicit, so only OptimizationService receives it; the action
        // string tells it what changed.
        intent.setClass(this, OptimizationService.class);
        startService(intent);
        finish();
    }
}
