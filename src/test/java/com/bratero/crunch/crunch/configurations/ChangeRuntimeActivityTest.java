/*
 * Checks that ticking boxes on ChangeRuntimeActivity and pressing Apply changes how the app judges
 * battery and memory. The results are read through StorageManager, OptimizationHellper and a
 * BatteryLevelReceiver fed the current battery broadcast. The boxes toggle, so the second call to
 * applies taps the three already-ticked ones to clear them, then ticks the other two. The
 * overrides live in static fields of CrunchConfiguration, so the @After method resets all five
 * before the next test.
 */
package com.bratero.crunch.crunch.configurations;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import com.bratero.crunch.User;
import com.bratero.crunch.crunch.optimization.OptimizationHellper;
import com.bratero.crunch.crunch.settings.CrunchSettignsActivityTest;
import com.bratero.crunch.crunch.storage.StorageManager;
import com.bratero.crunch.host.Host;
import com.bratero.crunch.host.StartApp;
import com.bratero.crunch.iceservice.BatteryLevelReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The tester's overrides (ChangeRuntimeActivity) take effect where the app decides its
 * battery and memory state.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangeRuntimeActivityTest {

    @Test
    public void alwaysFlagsOverrideBatteryAndMemory() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Sets a baseline of 80% on battery with no overrides, where memory is not low and 1000
        // fits.
        Host.setBattery(app, 80, BatteryManager.BATTERY_STATUS_DISCHARGING);
        StorageManager storage = StorageManager.from(app);
        assertFalse(storage.isLowMemory());
        assertTrue(storage.hasEnaughtMemoryToCrunch(1000));

        applies("Always charging", "Always low battery", "Always low memory");
        CrunchSettignsActivityTest.assertConfigChangeSent();
        assertTrue(charging(app));
        // 0.8 matches the 80% set above, so it only counts as low because of the override.
        assertTrue(OptimizationHellper.isLowBattery(0.8f));
        assertTrue(storage.isLowMemory());
        assertFalse(storage.hasEnaughtMemoryToCrunch(1000));

        // The screen opens with those three ticked: untick them, tick the other two.
        applies("Always charging", "Always low battery", "Always low memory", "Always low memory for video",
                "Always discharging");
        // Sets the phone to charging, yet the receiver reports not charging because Always
        // discharging is ticked.
        Host.setBattery(app, 80, BatteryManager.BATTERY_STATUS_CHARGING);
        assertFalse(charging(app));
        assertFalse(OptimizationHellper.isLowBattery(0.8f));
        assertFalse(storage.isLowMemory());
        // Low memory is now off, but the video-only low-memory override still refuses the 1000
        // request.
        assertFalse(storage.hasEnaughtMemoryToCrunch(1000));
    }

    @After
    public void newProcess() {
        CrunchConfiguration.alwaysCharging = false;
        CrunchConfiguration.alwaysDischarging = false;
        CrunchConfiguration.alwaysLowBattery = false;
        CrunchConfiguration.alwaysLowMemory = false;
        CrunchConfiguration.alwaysLowMemoryVideosOnly = false;
    }

    /** Opens the screen as a tester does, taps each box and Apply. */
    private static void applies(String... boxes) throws Exception {
        // Starts the screen by class name, as a tester would from outside, and waits for the
        // started activity.
        Activity runtime = StartApp.start(new Intent().setClassName(RuntimeEnvironment.getApplication(),
                ChangeRuntimeActivity.class.getName())).get();
        for (String box : boxes) {
            User.taps(User.find(runtime.getWindow().getDecorView(), box));
        }
        User.taps(User.find(runtime.getWindow().getDecorView(), "Apply"));
        // Apply is expected to finish the screen, which shows the choices were taken.
        assertTrue(runtime.isFinishing());
    }

    /** What the battery receiver of the crunching service reports from the phone's battery. */
    private static boolean charging(Application app) {
        // A one-element array lets the anonymous listener hand back a value, since it cannot
        // assign a local variable.
        final boolean[] charging = new boolean[1];
        new BatteryLevelReceiver(new BatteryLevelReceiver.ChargeLevelReceiverListener() {
            @Override
            public void onCharginglevelChange(float level, boolean isCharging) {
                charging[0] = isCharging;
            }
        }).onReceive(app, app.registerReceiver(null, BatteryLevelReceiver.getIntentFilter()));
        // Read as soon as onReceive returns, so the result relies on the listener being called
        // during onReceive.
        return charging[0];
    }
}
