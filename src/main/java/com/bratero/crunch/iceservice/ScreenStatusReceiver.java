/*
 * Turns screen broadcasts into calls on one listener. A caller registers an instance with the
 * filter from getIntentFilter, and each screen-on or screen-off broadcast is logged and passed on
 * as true or false.
 */
package com.bratero.crunch.iceservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bratero.crunch.crashlitics.Logger;

/**
 * Turns screen-on and screen-off broadcasts into a single flag, for a single listener. The two
 * broadcasts reach only receivers registered in code.
 */
public class ScreenStatusReceiver extends BroadcastReceiver {

    static Logger logger = Logger.getLogger("ScreenStatusReceiver");

    private ScreenStatusReceiverListener mListener;

    public static IntentFilter getIntentFilter() {
        IntentFilter ret = new IntentFilter(Intent.ACTION_SCREEN_ON);
        ret.addAction(Intent.ACTION_SCREEN_OFF);
        return ret;
    }

    public interface ScreenStatusReceiverListener {
        void onScreenStatusChange(boolean isScreenOn);
    }

    public ScreenStatusReceiver(ScreenStatusReceiverListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Any action other than the two screen actions is dropped at the next check, so a filter
        // with extra actions causes no screen-off calls.
        boolean isScreenOn = Intent.ACTION_SCREEN_ON.equals(action);
        if (!isScreenOn && !Intent.ACTION_SCREEN_OFF.equals(action)) {
            return;
        }
        logger.debug("onReceive(): screen on = " + isScreenOn);
        // A null listener is allowed; the broadcast is then only logged.
        if (mListener != null) {
            mListener.onScreenStatusChange(isScreenOn);
        }
    }
}
