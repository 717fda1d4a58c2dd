package com.bratero.crunch.crunch.optimization;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.bratero.crunch.R;
import com.bratero.crunch.crashlitics.Logger;
import com.bratero.crunch.messaging.MessagingBroadcastReceiver.ReceivedMessage;
import com.bratero.crunch.messaging.MessagingManagerImpl;
import com.bratero.crunch.stats.StatsUtils;

/**
 * Posts the crunch notifications: one for the space a crunch session freed, and one per
 * ReceivedMessage for the problems that need the user (failed backup, low battery, low memory,
 * SAF access). Tapping one opens the app.
 */
@SuppressLint("NewApi")
public class OptimizationNotificationManager {

    static Logger logger = Logger.getLogger(OptimizationNotificationManager.class);

    private static final int COMPLETED_NOTIFICATION_ID = 1;
    /**
     * A failed notification's id is this plus its message's ordinal, so each message has one.
     */
    private static final int FAILED_NOTIFICATION_ID_BASE = 100;

    private final Context mContext;
    private final NotificationManager mNotificationManager;

    public OptimizationNotificationManager(Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * E.g. "Crunch freed 12.5 MB".
     */
    public String getCrunchedText(long savedBytes) {
        return mContext.getString(R.string.crunch_completed_notification, StatsUtils.humanReadableByteCount(savedBytes));
    }

    public void showCompletedNotification(long savedBytes) {
        Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        notify(COMPLETED_NOTIFICATION_ID, mContext.getString(R.string.app_name), getCrunchedText(savedBytes), intent);
    }

    /**
     * Opens the app, which shows the message's dialog (MessagingManagerImpl.dispatchIntent), with
     * the extras, if any.
     */
    public void showFailedNotification(String title, ReceivedMessage message, Bundle extra) {
        Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        if (intent != null) {
            intent.setAction(MessagingManagerImpl.ACTION_FAILED_NOTIFICATION_SHOW_DIALOG);
            intent.putExtra(message.name(), true);
            if (extra != null) {
                intent.putExtras(extra);
            }
        }
        notify(FAILED_NOTIFICATION_ID_BASE + message.ordinal(), title,
                mContext.getString(R.string.crunch_failed_notification_text), intent);
    }

    /**
     * Opens the given activity.
     */
    public void showFailedNotification(String title, String body, ReceivedMessage message, Class<?> activity) {
        notify(FAILED_NOTIFICATION_ID_BASE + message.ordinal(), title, body, new Intent(mContext, activity));
    }

    public void hideFailedNotification(ReceivedMessage message) {
        mNotificationManager.cancel(FAILED_NOTIFICATION_ID_BASE + message.ordinal());
    }

    private void notify(int id, String title, String text, Intent intent) {
        Notification.Builder builder = new Notification.Builder(mContext)
                .setSmallIcon(R.drawable.ic_stat_notify_small)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true);
        if (Build.VERSION.SDK_INT >= 21) {
            builder.setColor(mContext.getResources().getColor(R.color.main_black));
        }
        if (intent != null) {
            // The id is the request code, so each notification keeps its own intent and extras.
            builder.setContentIntent(PendingIntent.getActivity(mContext, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        mNotificationManager.notify(id, builder.build());
        logger.debug("notify: " + id + " " + title + ": " + text);
    }
}
