/*
 * Sends usage analytics events to Flurry. startFlurrySession configures the agent with the key and
 * opens a session, and endFlurrySession closes it. Each track method builds a string-to-string
 * parameter map and passes it to FlurryAgent.logEvent under a fixed event name. Shared private
 * helpers turn byte counts into megabytes rounded to one decimal and format the current time in
 * the device's zone. Parameter building sits inside try/catch, so an exception while gathering
 * data is logged and the event is still sent with whatever keys were added before the failure. The
 * crunched photo and video events each also emit a storage-saved event for the same byte count.
 */
package com.bratero.crunch.iceutil;

import android.content.Context;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import com.android.gallery3d.filtershow.cache.ImageLoader;
import com.flurry.android.FlurryAgent;
import com.bratero.crunch.icemanagement.IceFile;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class FlurryHelper {

    /**
     * Event names are passed verbatim to FlurryAgent.logEvent, so the text itself identifies the
     * event and editing it changes what is recorded.
     */
    private static final String EVENT_FIRST_LAUNCH = "First time App launch";
    private static final String EVENT_FOLLOW_LAUNCH = "Follow on App App launch";
    private static final String EVENT_PHOTO_SELECTED = "Photo selected";
    private static final String EVENT_VIDEO_SELECTED = "Video selected";
    private static final String EVENT_INIT_OPT_SETTINGS = "Initial Optimization settings";
    private static final String EVENT_INIT_AUTOBACKUP_SETTINGS = "Initial Auto backup settings";
    private static final String EVENT_STORAGE_SAVED = "Storage saved";
    private static final String EVENT_CRUNCHED_PHOTO = "Photo crunched";
    private static final String EVENT_CRUNCHED_VIDEO = "Video crunched";
    private static final String EVENT_TRANSCODE_VIDEO_FAILED = "Videos not crunched";
    private static final String EVENT_TRANSCODE_PHOTO_FAILED = "Photos not crunched";
    private static final String EVENT_SHARE_DATA = "Share data";
    private static final String EVENT_SHARE_STATS = "Share stats";
    private static final String EVENT_SHARE_USABILITY = "Share usability";
    private static final String EVENT_SETTINGS = "Settings status";
    private static final String EVENT_WIFI_BACKUP_REMINDER = "WiFi connect for Backup Reminder";
    private static final String EVENT_NETWORK_BACKUP_REMINDER = "Network connect for Backup Reminder";
    private static final String EVENT_LOW_BETTERY_REMINDER = "Low battery reminder";
    private static final String EVENT_INITIAL_SETTING = "Initial settings";
    private static final String EVENT_FLICKR_AUTHORIZATION = "Flickr Authorization";
    private static final String EVENT_SD_CARD_PATH = "SD CARD PATH";
    private static final String EVENT_LOW_MEMORY_REMINDER = "low_memory";
    private static final String EVENT_SKIPPED_NETWORK_REMINDER = "skipped_network";

    private static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
    /**
     * Date and time down to seconds with no zone offset in the text; the zone applied is the
     * device default set in getCurrentTime.
     */
    private static final String DATETIME_FORMAT_STR = "yyyy-MM-dd'T'HH:mm:ss";

    private static Logger logger = Logger.getLogger(FlurryHelper.class);

    public static void startFlurrySession(Context context) {
        // Configures the agent with the key before opening the session on the same context.
        new FlurryAgent.Builder().build(context, FLURRY_API_KEY);
        FlurryAgent.onStartSession(context);
    }

    public static void endFlurrySession(Context context) {
        FlurryAgent.onEndSession(context);
    }

    private static float convertSizeToMB(long size) {
        // Divides bytes by 1024*1024 and then rounds to one decimal by formatting and reparsing:
        // 1572864 bytes gives 1.5, and 100000 bytes gives 0.095 which formats as "0.1".
        float result = (size / (1024.0f * 1024.0f));

        /**
         * Creates pattern for decimal format
         */
        DecimalFormat newFormat = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
        return Float.valueOf(newFormat.format(result));
    }

    private static String getCurrentTime() {
        // A new formatter is built on each call, so concurrent callers share no formatter state.
        DateFormat mDateTimeStampFormat = new SimpleDateFormat(DATETIME_FORMAT_STR, Locale.US);
        mDateTimeStampFormat.setTimeZone(TimeZone.getDefault());
        return mDateTimeStampFormat.format(System.currentTimeMillis());
    }

    public static void trackFirstLaunch() {
        // Time is the only parameter; if formatting throws, the event is still logged with an
        // empty map.
        Map<String, String> params = new HashMap<>();
        try {
            params.put("Time", getCurrentTime());
        } catch (Exception e) {
            logger.error("trackFirstLaunch: Flurry Creation of MSG ERROR: " + e.getMessage());
        }
        FlurryAgent.logEvent(EVENT_FIRST_LAUNCH, params);
    }

    public static void trackFollowAppLaunch() {
        Map<String, String> params = new HashMap<>();
        try {
            params.put("Time", getCurrentTime());
        } catch (Exception e) {
            logger.error("trackFollowAppLaunch: Flurry Creation of MSG ERROR: " + e.getMessage());
        }
        FlurryAgent.logEvent(EVENT_FOLLOW_LAUNCH, params);
    }

    /**
     * isFromHome picks the channel label: true gives "photo channel", false gives "gallery
     * channel".
     */
    public static void trackPhotoSelected(boolean isFromHome) {
        Map<String, String> params = new HashMap<>();
        try {
            String from;
            if (isFromHome) {
                from = "photo channel";
            } else {
                from = "gallery channel";
            }

            params.put("Channel name", from);
            params.put("Time", getCurrentTime());
        } catch (Exception e) {
            logger.error("trackPhotoSelected: Flurry Creation of MSG ERROR: " + e.getMessage());
        }
        FlurryAgent.logEvent(EVENT_PHOTO_SELECTED, params);
    }

    /**
     * Same shape as trackPhotoSelected, with "video channel" for true and "gallery channel" for
     * false.
     */
    public static void trackVideoSelected(boolean isFromHome) {
        Map<String, String> params = new HashMap<>();
        try {
            String from;
            if (isFromHome) {
                from = "video channel";
            } else {
                from = "gallery channel";
            }

            params.put("Channel name", from);
            params.put("Time", getCurrentTime());
        } catch (Exception e) {
            logger.error("trackVideoSelected: Flurry Creation of MSG ERROR: " + e.getMessage());
        }
        FlurryAgent.logEvent(EVENT_VIDEO_SELECTED, params);
    }

    public static void trackInitOptimizSettings(boolean isSkip) {
        Map<String, String> params = new HashMap<>();
        try {
            params.put("Next: ", "true");
        } catch (Exception e) {
            logger.error("trackInitOptimizSettings: Flurry Creation of MSG ERROR: " + e.getMessage());
        }
        FlurryAgent.logEvent(EVENT_INIT_OPT_SETTINGS, params);
    }

    /**
     * isSkip true maps to "Continue" and false to "Cancel", both under one key.
     */
    public static void trackInitAutobackupSettings(boolean isSkip) {
        Map<String, String> params = new HashMap<>();
        try {
            String from;
            if (isSkip) {
                from = "Continue";
            } else {
                from = "Cancel";
            }

            params.put("Continue or Cancel", from);
        } catch (Exception e) {
            logger.error("trackInitAutobackupSettings: Flurry Creation of MSG ERROR: " + e.getMessage());
        }
        FlurryAgent.logEvent(EVENT_INIT_AUTOBACKUP_SETTINGS, params);
    }

    public static void trackStorageSaved(long vacated) {
        Map<String, String> params = new HashMap<>();
        try {
            // Savings go out as the string form of the rounded float, so 5242880 bytes becomes
            // "5.0".
            params.put("Storage savings", String.valueOf(convertSizeToMB(vacated))); //float
        } catch (Exception e) {
            logger.error("trackStorageSaved: Flurry Creation of MSG ERROR: " + e.getMessage());
        }
        FlurryAgent.logEvent(EVENT_STORAGE_SAVED, params);
    }

    public static void trackCrunchedPhoto(Context context, IceFile iceFile, long vacated, boolean isAutomaticMode) {
        // Returns without sending either the crunched-photo or the storage-saved event when
        // context is null, since the bounds lookup below needs it.
        if (context == null) {
            logger.error("trackCrunchedVideo: Flurry Context is NULL");
            return;
        }

        Map<String, String> params = new HashMap<>();
        try {
            // An exception at any step here, such as a null iceFile or a failed bounds read, skips
            // the keys after it; keys already added are still sent.
            params.put("Crunched", String.valueOf(iceFile.isOptimized()));
            params.put("Amount of storage savings", String.valueOf(convertSizeToMB(vacated)));
            params.put("Date and Time", getCurrentTime());
            params.put("Device", Build.MODEL);
            params.put("Android OS version", Build.VERSION.RELEASE);

            // Reads the image dimensions for the file's URI; the label lists height before width,
            // e.g. "height: 3000 width: 4000".
            Rect bounds = ImageLoader.loadBitmapBounds(context, iceFile.getUri());
            StringBuilder resolution = new StringBuilder();
            resolution.append("height: ").append(bounds.height()).append(" ").append("width: ").append(bounds.width());
            params.put("Resolution of original photo", resolution.toString());

            params.put("Size of original photo", String.valueOf(convertSizeToMB(iceFile.getOriginalFileSize())));
            params.put("Uploaded to Cloud", String.valueOf(iceFile.isCloudShared()));

        } catch (Exception e) {
            logger.error("trackCrunchedPhoto: Flurry Creation of MSG ERROR: " + e.getMessage());
        }

        FlurryAgent.logEvent(EVENT_CRUNCHED_PHOTO, params);
        // Sent after the photo event as a separate event carrying the same vacated byte count.
        trackStorageSaved(vacated);
    }

    public static void trackTranscodePhotoError(Context context, IceFile iceFile) {
        // Returns without logging the event when context is null, since the bounds lookup needs
        // it.
        if (context == null) {
            logger.error("trackTranscodePhotoError: Flurry Context is NULL");
            return;
        }

        Map<String, String> params = new HashMap<>();
        try {

            Rect bounds = ImageLoader.loadBitmapBounds(context, iceFile.getUri());
            StringBuilder resolution = new StringBuilder();
            resolution.append("height: ").append(bounds.height()).append(" ").append("width: ").append(bounds.width());
            // If the bounds read fails, neither this key nor the size key below is added, and the
            // event goes out with an empty map.
            params.put("Resolution of original photo", resolution.toString());

            params.put("Size of original photo", String.valueOf(convertSizeToMB(iceFile.getOriginalFileSize())));
        } catch (Exception e) {
            logger.error("trackTranscodePhotoError: Flurry Creation of MSG ERROR: " + e.getMessage());
        }

        FlurryAgent.logEvent(EVENT_TRANSCODE_PHOTO_FAILED, params);
    }

    public static void trackTranscodeVideoError(Context context, IceFile iceFile, int errorCode) {
        // Returns without logging the event when context is null, since the metadata retriever
        // needs it as its data source context.
        if (context == null) {
            logger.error("trackTranscodeVideoError: Flurry Context is NULL");
            return;
        }

        Map<String, String> params = new HashMap<>();
        try {

            // Put before metadata extraction so the error code is reported even when reading the
            // video fails.
            params.put("Error code", String.valueOf(errorCode));

            MediaMetadataRetriever retriever = null;
            // The retriever has its own try so that a metadata failure is logged separately and
            // leaves the error code in the map.
            try{
                logger.debug("trackCrunchedVideo: iceFile Uri: " + iceFile.getUri().toString());
                retriever = new MediaMetadataRetriever();
                retriever.setDataSource(context, iceFile.getUri());

                // extractMetadata returns null for keys the source lacks; values come back as
                // strings, e.g. a height of "1080".
                String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

                // Duration is in milliseconds and is parsed to long and back; a non-numeric value
                // throws NumberFormatException, which is caught below and also leaves the
                // resolution key unset.
                if (duration != null && !duration.isEmpty()) {
                    params.put("Duration of video", String.valueOf(Long.parseLong(duration)));
                }

                // Resolution is added only when both dimensions are present.
                if (height != null && width != null) {
                    StringBuilder resolution = new StringBuilder();
                    resolution.append("height: ").append(height).append(" ").append("width: ").append(width);
                    params.put("Resolution of original video", resolution.toString());
                }

            }catch(Exception e) {
                logger.error("trackTranscodeVideoError: MediaMetadataRetriever ERROR: " + e.getMessage());
            } finally {
                // retriever stays null if construction failed, in which case release is skipped; a
                // failing release is logged, not rethrown.
                if (retriever != null) {
                    try {
                        retriever.release();
                    } catch (Exception e) {
                        logger.error("trackTranscodeVideoError: MediaMetadataRetriever ERROR: " + e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            logger.error("trackCrunchedVideo: Flurry Creation of MSG ERROR: " + e.getMessage());
        }

        FlurryAgent.logEvent(EVENT_TRANSCODE_VIDEO_FAILED, params);
    }

    public static void trackCrunchedVideo(Context context, IceFile iceFile, long vacated, boolean isAutomatic) {
        // Returns without sending either the crunched-video or the storage-saved event when
        // context is null.
        if (context == null) {
            logger.error("trackCrunchedVideo: Flurry Context is NULL");
            return;
        }

        Map<String, String> params = new HashMap<>();
        try {
            params.put("Crunched", String.valueOf(iceFile.isOptimized()));
            params.put("Amount of storage savings", String.valueOf(convertSizeToMB(vacated)));
            params.put("Date and Time", getCurrentTime());
            params.put("Device", Build.MODEL);
            params.put("Android OS version", Build.VERSION.RELEASE);

            // Metadata gathering is nested so its failure still lets the size keys below be added.
            MediaMetadataRetriever retriever = null;
            try{
                logger.debug("trackCrunchedVideo: iceFile Uri: " + iceFile.getUri().toString());
                retriever = new MediaMetadataRetriever();
                retriever.setDataSource(context, iceFile.getUri());

                String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

                if (duration != null && !duration.isEmpty()) {
                    params.put("Duration of video", String.valueOf(Long.parseLong(duration)));
                }

                if (height != null && width != null) {
                    StringBuilder resolution = new StringBuilder();
                    resolution.append("height: ").append(height).append(" ").append("width: ").append(width);
                    params.put("Resolution of original photo", resolution.toString());
                }

            }catch(Exception e) {
                logger.error("trackCrunchedVideo: MediaMetadataRetriever ERROR: " + e.getMessage());
            } finally {
                if (retriever != null) {
                    try {
                        retriever.release();
                    } catch (Exception e) {
                        logger.error("trackCrunchedVideo: MediaMetadataRetriever ERROR: " + e.getMessage());
                    }
                }
            }

            // Crunched size is original minus vacated bytes: 10485760 original with 4194304
            // vacated leaves 6291456, sent as "6.0".
            params.put("Size of crunched video", String.valueOf(convertSizeToMB(iceFile.getOriginalFileSize() - iceFile.getVacatedFileSize())));
            params.put("Size of original video", String.valueOf(convertSizeToMB(iceFile.getOriginalFileSize())));

        } catch (Exception e) {
            logger.error("trackCrunchedVideo: Flurry Creation of MSG ERROR: " + e.getMessage());
        }

        FlurryAgent.logEvent(EVENT_CRUNCHED_VIDEO, params);
        // Sent after the video event as a separate event carrying the same vacated byte count.
        trackStorageSaved(vacated);
    }

    public static void trackSelectedChannel(String chanelName) {
        Map<String, String> params = new HashMap<>();

        try {
            params.put("Date and Time", getCurrentTime());
        } catch (Exception e) {
            logger.error("trackSelectedChannel: Flurry Creation of MSG ERROR: " + e.getMessage());
        }

        // The event name is built from chanelName followed by two spaces and "channel selected",
        // so "Photo" gives "Photo  channel selected" and a null name gives "null  channel
        // selected".
        FlurryAgent.logEvent(chanelName + "  channel selected", params);
    }

    public static void trackShareData(int totalCount, long vacatedSize, String serviceName) {
        Map<String, String> params = new HashMap<>();

        try {
            params.put("Share client used to share", serviceName);
            params.put("No. of photos/videos shared", String.valueOf(totalCount));
            // vacatedSize is in bytes and is converted to megabytes like the other sizes.
            params.put("Amount of data saved", String.valueOf(convertSizeToMB(vacatedSize)));
            params.put("Date and Time", getCurrentTime());
        } catch (Exception e) {
            logger.error("trackShareData: Flurry Creation of MSG ERROR: " + e.getMessage());
        }

        FlurryAgent.logEvent(EVENT_SHARE_DATA, params);
    }

    public static void trackShare(int count, String chanel, String shareClient, String packageName) {
        Map<String, String> params = new HashMap<>();
        try {
            params.put("Date and Time", getCurrentTime());
            params.put("No. of photos/videos shared", String.valueOf(count));
            params.put("Share client used to share", shareClient);
            // Package name is added only when non-null; the other values are put as given, so a
            // null client or channel is stored as a null value in the HashMap.
            if (packageName != null) {
                params.put("Package name", packageName);
            }
            params.put("Channel name", chanel);
        } catch (Exception e) {
            logger.error("trackShare: Flurry Creation of MSG ERROR: " + e.getMessage());
        }
        FlurryAgent.logEvent(EVENT_SHARE_USABILITY, params);
    }

    public static void trackShareStats(MixpanelHelper.StatsType type, String serviceName, String packageName) {
        Map<String, String> params = new HashMap<>();
        try {
            params.put("Date and Time", getCurrentTime());
            // A null type throws here inside the try, so the event is sent with only the time.
            params.put("Type of stats shared", type.getName());
            params.put("Share Client", serviceName);
            if (packageName != null) {
                params.put("Package name", packageName);
            }
        } catch (Exception e) {
            logger.error("trackShareStats: Flurry Creation of MSG ERROR: " + e.getMessage());
        }
        FlurryAgent.logEvent(EVENT_SHARE_STATS, params);
    }

    public static void trackSettings(boolean isCrunchOn, boolean isAutoBackupOn, int connectionType, boolean isManual) {
        Map<String, String> params = new HashMap<>();
        try {
            // Keys carry trailing spaces and colons as written, and those characters are part of
            // the names sent.
            params.put("Crunch ", new Boolean(isCrunchOn).toString());
            params.put("AutoBackup ", new Boolean(isAutoBackupOn).toString());
            params.put("Crunch mode: ", isManual ? "Manual" : "Automatic");
            // Connection type is "NO_CONNECTION" whenever auto backup is off, whatever
            // connectionType holds; with it on, any value other than 1 is reported as cellular.
            if (isAutoBackupOn) {
                // connection type 1 is Wi-Fi
                params.put("Connection type", connectionType == 1 ? "WI_FI_CONNECTION" : "CELULAR_CONNECTION");
            } else
                params.put("Connection type", "NO_CONNECTION");
        } catch (Exception e) {
            logger.error("trackSettings: Flurry Creation of MSG ERROR: " + e.getMessage());
        }
        FlurryAgent.logEvent(EVENT_SETTINGS, params);
    }

    /**
     * Records the user's choice as "clicked" or "not clicked" under the key "Ok " with its
     * trailing space.
     */
    public static void trackWiFiBackupReminder(boolean isOkPress) {
        Map<String, String> params = new HashMap<>();
        try {
            if (isOkPress) {
                params.put("Ok ", "clicked");
            } else params.put("Ok ", "not clicked");
        } catch (Exception e) {
            logger.error("trackWiFiBackupReminder: Flurry Creation of MSG ERROR: " + e.getMessage());
        }
        FlurryAgent.logEvent(EVENT_WIFI_BACKUP_REMINDER, params);
    }

    /**
     * Same key and values as the Wi-Fi reminder, under the network-reminder event name.
     */
    public static void trackNetworkBackupReminder(boolean isOkPress) {
        Map<String, String> params = new HashMap<>();
        try {
            if (isOkPress) {
                params.put("Ok ", "clicked");
            } else params.put("Ok ", "not clicked");
        } catch (Exception e) {
            logger.error("trackNetworkBackupReminder: Flurry Creation of MSG ERROR: " + e.getMessage());
        }
        FlurryAgent.logEvent(EVENT_NETWORK_BACKUP_REMINDER, params);
    }

    /**
     * Same key and values as the other reminders, under the low-battery event name.
     */
    public static void trackLowBatteryReminder(boolean isOkPress) {
        Map<String, String> params = new HashMap<>();
        try {
            if (isOkPress) {
                params.put("Ok ", "clicked");
            } else params.put("Ok ", "not clicked");
        } catch (Exception e) {
            logger.error("trackLowBatteryReminder: Flurry Creation of MSG ERROR: " + e.getMessage());
        }
        FlurryAgent.logEvent(EVENT_LOW_BETTERY_REMINDER, params);
    }

    /**
     * Unlike trackSettings, the connection key is omitted entirely when auto backup is off, and
     * states are sent as ON/OFF rather than true/false.
     */
    public static void trackInitialSettings(boolean isCrunchOn, boolean isAutobackupOn, int connectionType, boolean isManual) {
        Map<String, String> params = new HashMap<>();
        try {
            params.put("Crunch state: ", isCrunchOn ? "ON" : "OFF");
            params.put("Autobackup: ", isAutobackupOn ? "ON" : "OFF");
            if (isAutobackupOn) {
                params.put("ConnectionType: ", connectionType == 1 ? "WI_FI_CONNECTION" : "CELLULAR_CONNECTION");
            }
            params.put("Crunch mode: ", isManual ? "Manual" : "Automatic");
        } catch (Exception e) {
            logger.error("trackInitialSettings: Flurry Creation of MSG ERROR: " + e.getMessage());
        }
        FlurryAgent.logEvent(EVENT_INITIAL_SETTING, params);
    }

    public static void trackFlickrAuthorization(Context context) {
        Map<String, String> params = new HashMap<>();
        try {
            // The current time is the only parameter sent with this event.
            params.put("Time of Flickr error", getCurrentTime());
        } catch (Exception e) {
            logger.error("trackFlickrAuthorization: " + e.getMessage());
        }
        FlurryAgent.logEvent(EVENT_FLICKR_AUTHORIZATION, params);
    }

    /**
     * Same "Ok " clicked/not clicked shape as the other reminders, under the low-memory event
     * name.
     */
    public static void trackLowMemoryReminder(boolean isOkPress) {
        Map<String, String> params = new HashMap<>();
        try {
            if (isOkPress) {
                params.put("Ok ", "clicked");
            } else {
                params.put("Ok ", "not clicked");
            }
        } catch (Exception e) {
            logger.error("trackLowMemorypReminder: Flurry Creation of MSG ERROR: " + e.getMessage());
        }
        FlurryAgent.logEvent(EVENT_LOW_MEMORY_REMINDER, params);
    }

    /**
     * Same "Ok " clicked/not clicked shape as the other reminders, under the skipped-network event
     * name.
     */
    public static void trackSkippedNetworkReminder(boolean isOkPress) {
        Map<String, String> params = new HashMap<>();
        try {
            if (isOkPress) {
                params.put("Ok ", "clicked");
            } else {
                params.put("Ok ", "not clicked");
            }
        } catch (Exception e) {
            logger.error("trackSkippedNetworkReminder: Flurry Creation of MSG ERROR: " + e.getMessage());
        }
        FlurryAgent.logEvent(EVENT_SKIPPED_NETWORK_REMINDER, params);
    }
}
