/*
 * Turns battery-changed broadcasts into one callback. onReceive reads status, level and scale from
 * the battery intent, converts level to a fraction of scale, and asks OptimizationHellper whether
 * the status means charging. It then passes both values to the listener given at construction.
 * getIntentFilter supplies the matching filter to register with.
 */
package com.bratero.crunch.iceservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.bratero.crunch.crashlitics.Logger;
import com.bratero.crunch.crunch.optimization.OptimizationHellper;

public class BatteryLevelReceiver extends BroadcastReceiver {

    static Logger logger = Logger.getLogger("BatteryLevelReceiver");

    private ChargeLevelReceiverListener mListener;

    public static IntentFilter getIntentFilter() {
        return new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    }

    public interface ChargeLevelReceiverListener {
        void onCharginglevelChange(float pChargingCapacity, boolean isCharging);
    }

    public BatteryLevelReceiver(ChargeLevelReceiverListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Declared outside the try so the catch block can log whichever values were read before
        // the failure.
        int status = 0;
        int level = 0;
        int scale = 0;

        try {
            status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean isCharging = OptimizationHellper.isCharging(status);

            level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            // Gives a fraction, not a percentage: level 45 with scale 100 yields 0.45.
            float pctBatteryLevel = level/(float)scale;

            if (mListener != null) {
                mListener.onCharginglevelChange(pctBatteryLevel, isCharging);
            }
        } catch (RuntimeException ex) {
            logger.debug("onReceive(): status: " + status + " level: " + level + " scale: " + scale);
        }
    }
}
