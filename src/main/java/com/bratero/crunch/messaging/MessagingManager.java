package com.bratero.crunch.messaging;

import android.app.Activity;
import android.content.Intent;

public interface MessagingManager {
    /**
     * This enum is separate from MessagingBroadcastReceiver.ReceivedMessage, and the shown code
     * maps no value between the two.
     */
    public enum MessageType {
        CrunchActivityManager, ManualCrunchActivityManager, CrunchStatus, LowBattery, NoAvaibleWIFI, NoAvaibleNetwork
    }

    void onApplicationStart();
    void onActivityResumed(Activity activity);

    /**
     * Sends a message to the activity.
     *
     * @param activity destination activity.
     * @param intent message to dispatch.
     */
    boolean dispatchIntent(Activity activity, Intent intent);
    void onActivityPaused(Activity activity);
    void onAplicationStops();

    void setLastTimeCrunchActivity();
    long getLastTimeVisit();
}
