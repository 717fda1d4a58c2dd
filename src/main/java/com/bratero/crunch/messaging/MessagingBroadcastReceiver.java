/*
 * Sends and receives app-local broadcasts that show or clear a fixed set of notices: backup
 * failed, low battery, low memory, repeated upload failure and SAF. Each static send or remove
 * helper builds an Intent with one of five action strings and publishes it through
 * LocalBroadcastManager. The remove helpers also set REMOVE_KEY to true. A receiver instance maps
 * each incoming action to a ReceivedMessage and passes it, with the intent's extras, to its
 * listener's onRemove or onReceive. A listener has to be set before broadcasts arrive, because
 * anything received while it is null is dropped.
 */
package com.bratero.crunch.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.bratero.crunch.crashlitics.Logger;

public class MessagingBroadcastReceiver extends BroadcastReceiver {

    /**
     * These are the extra keys attached by the send helpers; only REMOVE_KEY is read in this
     * class, and the rest are left for the listener to read from the forwarded Bundle.
     */
    static final String MANUAL_KEY = "manualKey";
    static final String MEMORY_NEEDED_KEY = "memoryNeeded";
    static final String REMOVE_KEY = "remove";
    static final String EXTRA_DATA_KEY = "extra_data";

    static Logger logger = Logger.getLogger(MessagingBroadcastReceiver.class);

    static final String BACKUP_FAILED_ACTION = "com.bratero.crunch.BackupFailed";
    static final String LOW_BATTERY_ACTION = "com.bratero.crunch.LowBattery";
    static final String LOW_MEMORY_ACTION = "com.bratero.crunch.LowMemoryAction";
    static final String CAN_NOT_UPLOAD_SEVERAL_TIMES = "com.bratero.crunch.CanNotUpload";
    static final String ENABLE_SAF_ACTION = "com.bratero.crunch.EnableSafAction";

    /**
     * While this stays null, onReceive discards every broadcast, and nothing is queued for later
     * delivery.
     */
    private MessagingBroadcastReceiverListener mListener;

    interface MessagingBroadcastReceiverListener {
        void onReceive(ReceivedMessage message, Bundle extras);
        void onRemove(ReceivedMessage message, Bundle extras);
    }

    public enum ReceivedMessage {
        AUTOMATIC_BACKUP_FAILED, LOW_BATTERY, SKIPED_BACKUP_SEVERAL_TIMES, LOW_MEMORY, SAF
    }

    /**
     * The filter holds exactly the five actions that getType maps, so an action added here without
     * a matching branch in getType would be delivered and then ignored.
     */
    public static IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BACKUP_FAILED_ACTION);
        intentFilter.addAction(LOW_MEMORY_ACTION);
        intentFilter.addAction(LOW_BATTERY_ACTION);
        intentFilter.addAction(CAN_NOT_UPLOAD_SEVERAL_TIMES);
        intentFilter.addAction(ENABLE_SAF_ACTION);
        return intentFilter;
    }

    public void setmListener(MessagingBroadcastReceiverListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(mListener != null) {
            String action = intent.getAction();
            // The Bundle is forwarded as is; for intents built without extras, such as
            // sendLowBatteryIntent, Intent.getExtras returns null, so the listener must handle a
            // null Bundle.
            Bundle extra = intent.getExtras();
            ReceivedMessage messageType = getType(action);
            if(messageType != null) {
                // A missing flag defaults to false, so every plain send intent is treated as a
                // show, and only the remove helpers trigger onRemove.
                boolean isRemove = intent.getBooleanExtra(REMOVE_KEY, false);
                if(isRemove)
                    mListener.onRemove(messageType, extra);
                else
                    mListener.onReceive(messageType, extra);
            }
        }
    }

    /**
     * Compares the action against each constant with equals called on the constant, so a null
     * action falls through to null instead of throwing.
     */
    private static ReceivedMessage getType(String action) {
        if(BACKUP_FAILED_ACTION.equals(action))
            return ReceivedMessage.AUTOMATIC_BACKUP_FAILED;
        else if(LOW_BATTERY_ACTION.equals(action))
            return ReceivedMessage.LOW_BATTERY;
        else if(CAN_NOT_UPLOAD_SEVERAL_TIMES.equals(action))
            return ReceivedMessage.SKIPED_BACKUP_SEVERAL_TIMES;
        else if(LOW_MEMORY_ACTION.equals(action))
            return ReceivedMessage.LOW_MEMORY;
        else if(ENABLE_SAF_ACTION.equals(action))
            return ReceivedMessage.SAF;
        else
            return null;
    }

    /**
     * freeSpace is stored as a long under MEMORY_NEEDED_KEY, so the listener must read it with
     * getLong; manual is stored as a boolean under MANUAL_KEY.
     */
    public static void sendLowMemoryIntent(final Context context, final long freeSpace, final boolean manual) {
        Intent intent = new Intent(LOW_MEMORY_ACTION);
        intent.putExtra(MEMORY_NEEDED_KEY, freeSpace);
        intent.putExtra(MANUAL_KEY, manual);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Remove intents carry only the remove flag and no payload, so the listener's onRemove cannot
     * rely on other extras.
     */
    public static void removelowMemoryIntent(final Context context) {
        Intent intent = new Intent(LOW_MEMORY_ACTION);
        intent.putExtra(REMOVE_KEY, true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendLowBatteryIntent(final Context context) {
        Intent intent = new Intent(LOW_BATTERY_ACTION);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void removeLowBatteryIntent(final Context context) {
        Intent intent = new Intent(LOW_BATTERY_ACTION);
        intent.putExtra(REMOVE_KEY, true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void removeBackupFailedIntent(final Context context) {
        final Intent intent = new Intent(BACKUP_FAILED_ACTION);
        intent.putExtra(REMOVE_KEY, true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendBackupFailedIntent(final Context context) {
        final Intent intent = new Intent(BACKUP_FAILED_ACTION);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The count is stored as an int under EXTRA_DATA_KEY, so reading it as any other type from the
     * Bundle yields the default value instead.
     */
    public static void sendEnableSAFIntent(final Context context, final int canBeCrunchedCount) {
        final Intent intent = new Intent(ENABLE_SAF_ACTION);
        intent.putExtra(EXTRA_DATA_KEY, canBeCrunchedCount);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void removeEnableSAFIntent(final Context context) {
        final Intent intent = new Intent(ENABLE_SAF_ACTION);
        intent.putExtra(REMOVE_KEY, true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * This intent has no extras, so the Bundle passed to onReceive for SKIPED_BACKUP_SEVERAL_TIMES
     * is null.
     */
    public static void sendCanNotUploadSeveralTimesIntent(final Context context) {
        final Intent intent = new Intent(CAN_NOT_UPLOAD_SEVERAL_TIMES);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void removeCanNotUploadSeveralTimesIntent(final Context context) {
        final Intent intent = new Intent(CAN_NOT_UPLOAD_SEVERAL_TIMES);
        intent.putExtra(REMOVE_KEY, true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
