/*
 * Builds and posts the status-bar notifications for a share batch: start posts an indeterminate
 * bar under a fresh id, updateProgress replaces it with a determinate count, and finish or one of
 * the failed overloads replaces it with the final result under the same id. getWhatString supplies
 * the photo, video or both wording at every stage. The failure overload that takes error groups
 * adds an expanded list of reasons and a Try Again action that rebroadcasts the original share
 * request for files that failed with internet problems.
 */
package com.bratero.crunch.iceshare;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import com.bratero.crunch.R;
import com.bratero.crunch.app.GalleryActivity;
import com.bratero.crunch.crunchuploadclients.CrunchShareClient;
import com.bratero.crunch.icemanagement.IceFile;
import com.bratero.crunch.iceutil.UriHelper;
import com.bratero.crunch.stats.StatsUtils;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

@SuppressLint("NewApi")
public class ShareNotificationManager {
    static Logger logger = Logger.getLogger("MyNotificationManager");
    private NotificationManager mNotificationManager;
    private Context mContext;
    /**
     * Incremented before each start, so the first batch gets id 11 and each later batch a new id,
     * which keeps batches in separate notifications.
     */
    private int mCurrentNotificationId = DEFAULT_NOTIFICATION_ID;
    private static final int DEFAULT_NOTIFICATION_ID = 10;
    /**
     * Formats the speed-up ratio with at most one decimal, e.g. 5.0f as 5 and 2.46f as 2.5.
     */
    private final DecimalFormat format = new DecimalFormat("#.#");

    public ShareNotificationManager(Context context) {
        mContext = context;
        mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @SuppressLint("NewApi")
    public int start(int totalCount, String serviceName, boolean havePhotos, boolean haveVideos) {
        mCurrentNotificationId++;
        Notification.Builder ntfBuilder = new Notification.Builder(mContext);
        // setColor exists only from API 21; older versions keep the default colour.
        if (Build.VERSION.SDK_INT >= 21) {
            ntfBuilder.setColor(mContext.getResources().getColor(R.color.main_black));
        }

        String what = getWhatString(mContext, totalCount, havePhotos, haveVideos);
        String title = String.format(mContext.getString(R.string.cs_upload_to), what, serviceName);
        // The first text reads as item 1 of totalCount, since the first upload is in progress when
        // the batch starts.
        String message = String.format(mContext.getString(R.string.cs_upload_count), 1, totalCount);

        ntfBuilder
                .setContentTitle(title)
                .setProgress(totalCount, 0, true)
                .setSmallIcon(R.drawable.ic_stat_notify_small)
                .setContentText(message);

        mNotificationManager.notify(mCurrentNotificationId, ntfBuilder.build());

        return mCurrentNotificationId;
    }

    public static String getWhatString(Context context, int totalCount, boolean havePhotos, boolean haveVideos) {
        String what;
        // Mixed batches use the plain count plus a shared string; single-type batches use a
        // plurals resource so the quantity selects the grammatical form. With neither flag set,
        // the photo wording is used.
        if (havePhotos && haveVideos) {
            what = "" + totalCount + " " + context.getString(R.string.cs_both);
        } else if (haveVideos) {
            what = context.getResources().getQuantityString(R.plurals.cs_video, totalCount, totalCount);
        } else {
            what = context.getResources().getQuantityString(R.plurals.cs_photo, totalCount, totalCount);
        }
        return what;
    }

    public void updateProgress(int notificationId, int sendedCount, int totalCount, String serviceName, boolean havePhotos, boolean haveVideos) {
        Notification.Builder ntfBuilder = new Notification.Builder(mContext);
        if (Build.VERSION.SDK_INT >= 21) {
            ntfBuilder.setColor(mContext.getResources().getColor(R.color.main_black));
        }

        String what = getWhatString(mContext, totalCount, havePhotos, haveVideos);
        String title = String.format(mContext.getString(R.string.cs_upload_to), what, serviceName);
        // Shows the item being uploaded, one past the finished count and capped at totalCount;
        // e.g. 2 of 5 done reads 3 of 5, and 5 of 5 reads 5 of 5.
        String message = String.format(mContext.getString(R.string.cs_upload_count), (sendedCount < totalCount ? sendedCount + 1 : sendedCount), totalCount);
        ntfBuilder
                .setContentTitle(title)
                .setProgress(totalCount, sendedCount, false)
                .setSmallIcon(R.drawable.ic_stat_notify_small)
                .setContentText(message);

        mNotificationManager.notify(notificationId, ntfBuilder.build());
    }

    public void finish(int notificationId, int totalCount, String serviceName, long saving, float speedUp, boolean havePhotos, boolean haveVideos, String albumPath) {
        Notification.Builder ntfBuilder = new Notification.Builder(mContext);
        if (Build.VERSION.SDK_INT >= 21) {
            ntfBuilder.setColor(mContext.getResources().getColor(R.color.main_black));
        }

        String what = getWhatString(mContext, totalCount, havePhotos, haveVideos);
        String title = String.format(mContext.getString(R.string.cs_upload_to_completed), what, serviceName);
        String significantNumbers = StatsUtils.humanReadableByteCount(saving);
        String speedupStr = format.format(speedUp);
        String message = String.format(mContext.getString(R.string.cs_upload_success_body), significantNumbers, speedupStr);

        ntfBuilder
                .setContentTitle(title)
                .setSmallIcon(R.drawable.ic_stat_notify_small);
        // The savings text appears only when bytes were saved; otherwise the notification shows
        // just the title.
        if (saving > 0) {
            ntfBuilder.setContentText(message);
        }
        ntfBuilder.setTicker(title);

        // With an album path, tapping opens GalleryActivity on that combo album;
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so the
        // newest album is used.
        if (albumPath != null) {
            Intent resultIntent = new Intent(mContext, GalleryActivity.class);
            resultIntent.setAction(Intent.ACTION_VIEW);
            resultIntent.putExtra("key_crunch_share_notification", true);
            resultIntent.putExtra("album-path", albumPath);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            ntfBuilder.setContentIntent(resultPendingIntent);
        }

        ntfBuilder.setAutoCancel(true);
        mNotificationManager.notify(notificationId, ntfBuilder.build());
    }

    public void failed(int notificationId, String serviceName, int failedCount, boolean havePhotos, boolean haveVideos) {
        Notification.Builder ntfBuilder = new Notification.Builder(mContext);
        if (Build.VERSION.SDK_INT >= 21) {
            ntfBuilder.setColor(mContext.getResources().getColor(R.color.main_black));
        }

        // The wording counts only the failed files, e.g. 2 failures in a batch of 5 photos read as
        // 2 photos.
        String what = getWhatString(mContext, failedCount, havePhotos, haveVideos);
        String title = String.format(mContext.getString(R.string.cs_upload_to_failed), serviceName);
        String message;
        if (failedCount == 1) {
            message = String.format(mContext.getString(R.string.cs_upload_failed_count), what);
        } else {
            message = String.format(mContext.getString(R.string.cs_upload_failed_count_other), what);
        }

        ntfBuilder
                .setContentTitle(title)
                .setSmallIcon(R.drawable.ic_stat_notify_small)
                .setContentText(message);
        mNotificationManager.notify(notificationId, ntfBuilder.build());
    }

    public void failed(int notificationId, String serviceName, int failedCount, boolean havePhotos, boolean haveVideos, HashMap<CrunchShareClient.ErrorType, List<IceFile>> failedIceFiles, Bundle args, String action) {
        Notification.Builder ntfBuilder = new Notification.Builder(mContext);
        if (Build.VERSION.SDK_INT >= 21) {
            ntfBuilder.setColor(mContext.getResources().getColor(R.color.main_black));
        }

        String what = getWhatString(mContext, failedCount, havePhotos, haveVideos);
        String title = String.format(mContext.getString(R.string.cs_upload_to_failed), serviceName);
        String message;
        if (failedCount == 1) {
            message = String.format(mContext.getString(R.string.cs_upload_failed_count), what);
        } else {
            message = String.format(mContext.getString(R.string.cs_upload_failed_count_other), what);
        }

        ntfBuilder = ntfBuilder
                .setContentTitle(title)
                .setSmallIcon(R.drawable.ic_stat_notify_small)
                .setContentText(message);

        // The expanded view adds each distinct error reason once, joined by commas.
        if (failedIceFiles.keySet().size() > 0) {
            String errorCodesHR = prepareExpandedFailedText(failedIceFiles.keySet());
            errorCodesHR += ".";
            ntfBuilder.setStyle(new Notification.BigTextStyle()
                    .bigText(message + ". " + errorCodesHR));
        }

        // Only internet failures get a retry: the original action and extras are rebroadcast with
        // fresh content URIs for those files. Request code notificationId keeps each batch's retry
        // intent distinct, and FLAG_ONE_SHOT lets it fire once.
        if (failedIceFiles.containsKey(CrunchShareClient.ErrorType.INTERNET_PROBLEMS)) {
            Intent intent = new Intent(action);

            intent.putExtras(args);
            List<IceFile> iceFileList = failedIceFiles.get(CrunchShareClient.ErrorType.INTERNET_PROBLEMS);
            Uri[] uriFiles = new Uri[iceFileList.size()];
            int id = 0;
            for (IceFile iceFile : iceFileList) {
                Uri filePath = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                if (iceFile.isVideo()) {
                    filePath = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                }
                // The lookup uses the image or video MediaStore table according to the file's
                // type.
                uriFiles[id++] = UriHelper.getContentUriByPath(mContext, iceFile.getOriginalFilepath(), filePath);
            }
            intent.putExtra("ShareFileUris", uriFiles);
            PendingIntent resultPendingIntent = PendingIntent.getBroadcast(mContext, notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            ntfBuilder.addAction(android.R.drawable.ic_menu_upload, "Try Again", resultPendingIntent);
        }

        mNotificationManager.notify(notificationId, ntfBuilder.build());
    }

    /**
     * Joins reasons in the set's iteration order, comma-separated after the first.
     */
    public String prepareExpandedFailedText(Set<CrunchShareClient.ErrorType> errorTypeSet) {
        boolean notFirst = false;
        String errorCodesReasons = "";
        for (CrunchShareClient.ErrorType errorType : errorTypeSet) {
            if (notFirst) {
                errorCodesReasons += ", " + errorCodeToHR(errorType);
                continue;
            }
            errorCodesReasons += errorCodeToHR(errorType);
            notFirst = true;
        }
        return errorCodesReasons;
    }

    /**
     * Error types outside the four cases map to an empty string.
     */
    public String errorCodeToHR(CrunchShareClient.ErrorType errorType) {
        String ret = "";
        switch (errorType) {
            case AUTHORIZATION_PROBLEMS:
                ret = mContext.getString(R.string.cs_authorization_problem);
                break;
            case INTERNET_PROBLEMS:
                ret = mContext.getString(R.string.cs_bad_internet);
                break;
            case FILE_NOT_FOUND:
                ret = mContext.getString(R.string.cs_file_not_found);
                break;
            case LIMIT_OVER_EXTENDED:
                ret = mContext.getString(R.string.cs_limit);
                break;
        }
        return ret;
    }

    /**
     * Returns the text after the last slash, or the whole path when there is no slash, since
     * lastIndexOf then returns -1.
     */
    public static String getFileName(String filePath) {
        return filePath.substring(filePath.lastIndexOf("/") + 1);
    }

    public void cancelAll() {
        // Exceptions are only logged, so clearing notifications cannot interrupt the caller.
        try {
            mNotificationManager.cancelAll();
        } catch (Exception ex) {
            logger.warn("cancelAll error: " + ex);
        }
    }
}
