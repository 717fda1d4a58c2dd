/*
 * Builds and sends analytics events through the Mixpanel client for app launches, media selection,
 * onboarding and settings choices, crunch results, transcoding failures, sharing and reminder
 * dialogs. Every public track method follows the same path: return early when DEBUG is set or the
 * context is null, obtain a client from getInstanceMixpanel, fill a JSONObject inside a try whose
 * failures are only logged, then call track even if the properties are incomplete. The private
 * helpers convertSizeToMB and getCurrentTime, plus getFileExtention, turn raw bytes, the clock and
 * file paths into property values. The two crunch methods chain into trackStorageSaved, so each
 * crunch yields two events. The only shared state is the static constants, DEBUG and the logger.
 */
package com.bratero.crunch.iceutil;

import android.content.Context;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import com.android.gallery3d.filtershow.cache.ImageLoader;
import com.bratero.crunch.icemanagement.IceFile;
import com.bratero.happ.jiffy.TranscodingException;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class MixpanelHelper {

    /**
     * Every tracking call goes through here, so each event is sent with the same context and
     * MIXPANEL_TOKEN pair.
     */
    public static MixpanelAPI getInstanceMixpanel(Context context) {
        return MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
    }


    /**
     * Each constant carries the label that trackShareStats sends as "Type of stats shared".
     * Renaming a label changes the value analytics receive, while renaming the constant does not.
     */
    public enum StatsType {
        SAVINGS_ALL("Total Savings All"),
        SAVINGS_PHOTO("Total Savings Photo"),
        SAVINGS_VIDEO("Total Savings Video"),
        MONTHLY_ALL("Monthly All"),
        MONTHLY_PHOTO("Monthly Photo"),
        MONTHLY_VIDEO("Monthly Video");

        private final String mName;

        StatsType(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }
    }

    /**
     * The project token passed to MixpanelAPI.getInstance on each call.
     */
    private static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";
    /**
     * When true, every track method returns before touching the context or the client, so nothing
     * is logged or sent. It is read on each call, so flipping it takes effect at once.
     */
    private static boolean DEBUG = false;
    private static Logger logger = Logger.getLogger(MixpanelHelper.class);

    /**
     * These strings are sent as event names exactly as written, spaces and spelling included.
     * Editing one changes which event the dashboard receives rather than relabelling the old one.
     */
    private static final String EVENT_PHOTO_SELECTED = "Photo selected";
    private static final String EVENT_VIDEO_SELECTED = "Video selected";
    private static final String EVENT_INIT_OPT_SETTINGS = "Initial Optimization settings";
    private static final String EVENT_INIT_AUTOBACKUP_SETTINGS = "Initial Auto backup settings";
    private static final String EVENT_FLICKR_AUTHORIZATION = "Flickr authorization";
    private static final String EVENT_INIT_AUTOBACKUP_CONFIRM = "Confirm initial auto backup skip";
    private static final String EVENT_CRUNCHED_PHOTO = "Photo crunched";
    private static final String EVENT_CRUNCHED_VIDEO = "Video crunched";
    private static final String EVENT_STORAGE_SAVED = "Storage saved";
    private static final String EVENT_SETTINGS = "Settings status";
    private static final String EVENT_FOLLOW_LAUNCH = "Follow on App App launch";
    private static final String EVENT_NETWORK_BACKUP_REMINDER = "Network connect for Backup Reminder";
    private static final String EVENT_WIFI_BACKUP_REMINDER = "WiFi connect for Backup Reminder";
    private static final String EVENT_LOW_BETTERY_REMINDER = "Low battery reminder";
    private static final String EVENT_SHARE_USABILITY = "Share usability";
    private static final String EVENT_FIRST_LAUNCH = "First time App launch";
    private static final String EVENT_SHARE_STATS = "Share stats";
    private static final String EVENT_INITIAL_SETTING = "Initial settings";
    private static final String EVENT_SHARE_DATA = "Share data";
    private static final String NO_STORAGE_AVAIBLE = "No storage avaible";
    private static final String EVENT_LOW_MEMORY_REMINDER = "low_memory";
    private static final String EVENT_SKIPPED_NETWORK_REMINDER = "skipped_network";
    private static final String EVENT_ACCESS_SD_CARD_DIALOG = "access sd card dialog";
    private static final String EVENT_TRANSCODE_PHOTO_FAILED = "Photos not crunched";
    private static final String EVENT_TRANSCODE_VIDEO_FAILED = "Videos not crunched";



    /**
     * Local wall-clock time to the second, with a literal T separator and no zone offset in the
     * output.
     */
    private static final String DATETIME_FORMAT_STR = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Turns a byte count into megabytes rounded to one decimal. For example, 1572864 bytes gives
     * 1.5, and 1000000 bytes gives 0.9536… which formats as "1.0". Zero gives 0.0, and a negative
     * count, as when vacated exceeds the original, stays negative.
     */
    private static float convertSizeToMB(long size) {
        //size in bytes returned by os
        float result = size / (1024f * 1024f);
        // US symbols so the formatted value always parses back with Float.valueOf
        DecimalFormat newFormat = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
        // Formatting and parsing back is what does the rounding, so the JSON value is a float with
        // at most one decimal digit.
        return Float.valueOf(newFormat.format(result));
    }

    /**
     * A new formatter is built on each call rather than shared, so concurrent trackers never touch
     * the same SimpleDateFormat instance.
     */
    private static String getCurrentTime() {
        DateFormat mDateTimeStampFormat = new SimpleDateFormat(DATETIME_FORMAT_STR, Locale.US);
        // The zone is set explicitly to the device default, so the string is the user's local
        // time, and the output carries no zone marker to tell readers which zone that was.
        mDateTimeStampFormat.setTimeZone(TimeZone.getDefault());
        return mDateTimeStampFormat.format(System.currentTimeMillis());
    }


    /**
     * The opening pattern here is shared by every tracker: the DEBUG and null-context checks come
     * before getInstanceMixpanel, because the client cannot be obtained without a context.
     */
    public static void trackFirstLaunch(Context context) {
        if (DEBUG) return;
        if (context == null) {
            logger.error("trackFirstLaunch: MixPanel Context is NULL");
            return;
        }

        MixpanelAPI mixpanel = getInstanceMixpanel(context);
        JSONObject props = new JSONObject();
        // If building a property throws, the error is only logged and the event below is still
        // tracked with whatever was added before the failure.
        try {
            props.put("Time", getCurrentTime());
        } catch (Exception e) {
            logger.error("trackFirstLaunch: MixPanel Creation of MSG JSON ERROR: " + e.getMessage());
        }
        mixpanel.track(EVENT_FIRST_LAUNCH, props);

    }

    /**
     * Same shape as trackFirstLaunch, with only the timestamp as a property, under a different
     * event name.
     */
    public static void trackFollowAppLaunch(Context context) {
        if (DEBUG) return;
        if (context == null) {
            logger.error("trackFollowAppLaunch: MixPanel Context is NULL");
            return;
        }

        MixpanelAPI mixpanel = getInstanceMixpanel(context);
        JSONObject props = new JSONObject();
        try {
            props.put("Time", getCurrentTime());
        } catch (Exception e) {
            logger.error("trackFollowAppLaunch: MixPanel Creation of MSG JSON ERROR: " + e.getMessage());
        }
        mixpanel.track(EVENT_FOLLOW_LAUNCH, props);

    }

    /**
     * Records where a photo was picked from. Passing true sends "photo channel" and false sends
     * "gallery channel".
     */
    public static void trackPhotoSelected(Context context, boolean isFromHome) {
        if (DEBUG) return;
        if (context == null) {
            logger.error("trackPhotoSelected: MixPanel Context is NULL");
            return;
        }

        MixpanelAPI mixpanel = getInstanceMixpanel(context);
        JSONObject props = new JSONObject();
        try {
            final String chanel = isFromHome ? "photo channel" : "gallery channel";
            props.put("Channel name", chanel);
            props.put("Time", getCurrentTime());
        } catch (Exception e) {
            logger.error("trackPhotoSelected: MixPanel Creation of MSG JSON ERROR: " + e.getMessage());
        }

        mixpanel.track(EVENT_PHOTO_SELECTED, props);

    }

    /**
     * Mirrors trackPhotoSelected with "video channel" for true. The "gallery channel" value is
     * shared with photos, so only the event name tells the two gallery selections apart.
     */
    public static void trackVideoSelected(Context context, boolean isFromHome) {
        if (DEBUG) return;
        if (context == null) {
            logger.error("trackVideoSelected: MixPanel Context is NULL");
            return;
        }

        MixpanelAPI mixpanel = getInstanceMixpanel(context);
        JSONObject props = new JSONObject();
        try {
            final String chanel = isFromHome ? "video channel" : "gallery channel";
            props.put("Channel name", chanel);
            props.put("Time", getCurrentTime());
        } catch (Exception e) {
            logger.error("trackVideoSelected: MixPanel Creation of MSG JSON ERROR: " + e.getMessage());
        }
        mixpanel.track(EVENT_VIDEO_SELECTED, props);

    }

    /**
     * Sends the event with a single property, whatever isSkip holds.
     */
    public static void trackInitOptimizSettings(Context context, boolean isSkip) {
        if (DEBUG) return;
        if (context == null) {
            logger.error("trackInitOptimizSettings: MixPanel Context is NULL");
            return;
        }

        MixpanelAPI mixpanel = getInstanceMixpanel(context);
        JSONObject props = new JSONObject();
        try {
            // The value is the string "true", not a JSON boolean, and the key keeps its trailing
            // colon and space.
            props.put("Next: ", "true");
        } catch (Exception e) {
            logger.error("trackInitOptimizSettings: MixPanel Creation of MSG JSON ERROR: " + e.getMessage());
        }
        mixpanel.track(EVENT_INIT_OPT_SETTINGS, props);

    }

    public static void trackInitAutobackupSettings(Context context, boolean isSkip) {
        if (DEBUG) return;
        if (context == null) {
            logger.error("trackInitAutobackupSettings: MixPanel Context is NULL");
            return;
        }

        MixpanelAPI mixpanel = getInstanceMixpanel(context);
        JSONObject props = new JSONObject();

        try {
            // Passing true sends "SKIP" and false sends "DONE" under one key, so the dashboard
            // sees a two-valued string property.
            final String isAction = isSkip ? "SKIP" : "DONE";
            props.put("SKIP or Done", isAction);
        } catch (Exception e) {
            logger.error("trackInitAutobackupSettings: MixPanel Creation of MSG JSON ERROR: " + e.getMessage());
        }
        mixpanel.track(EVENT_INIT_AUTOBACKUP_SETTINGS, props);

    }

    public static void trackInitAutobackupConfirm(Context context, boolean isConfirm) {
        if (DEBUG) return;
        if (context == null) {
            logger.error("trackInitAutobackupConfirm: MixPanel Context is NULL");
            return;
        }

        MixpanelAPI mixpanel = getInstanceMixpanel(context);
        JSONObject props = new JSONObject();

        try {
            // Passing true maps to "Continue" and false to "Cancel".
            final String action = isConfirm ? "Continue" : "Cancel";
            props.put("Continue or Cancel", action);
        } catch (Exception e) {
            logger.error("trackInitAutobackupConfirm: MixPanel Creation of MSG JSON ERROR: " + e.getMessage());
        }

        mixpanel.track(EVENT_INIT_AUTOBACKUP_CONFIRM, props);

    }

    /**
     * Sends vacated bytes as megabytes, for example 4194304 becomes 4.0. The crunch trackers call
     * this after their own event, so it also fires once per crunched item.
     */
    public static void trackStorageSaved(Context context, long vacated) {
        if (DEBUG) return;
        if (context == null) {
            logger.error("trackStorageSaved: MixPanel Context is NULL");
            return;
        }

        MixpanelAPI mixpanel = getInstanceMixpanel(context);
        JSONObject props = new JSONObject();

        try {
            props.put("Storage savings", convertSizeToMB(vacated));
        } catch (Exception e) {
            logger.error("trackStorageSaved: MixPanel Creation of MSG JSON ERROR: " + e.getMessage());
        }

        mixpanel.track(EVENT_STORAGE_SAVED, props);

    }


    /**
     * Sends one "Photo crunched" event with the crunch outcome, then a separate "Storage saved"
     * event for the same vacated amount. A null iceFile throws on the first put, and that
     * exception is caught, so the event goes out with no properties.
     */
    public static void trackCrunchedPhoto(Context context, IceFile iceFile, long vacated, boolean isManual) {
        if (DEBUG) return;
        if (context == null) {
            logger.error("trackCrunchedPhoto: MixPanel Context is NULL");
            return;
        }

        MixpanelAPI mixpanel = getInstanceMixpanel(context);
        JSONObject props = new JSONObject();
        JSONObject resolution = new JSONObject();
        try {
            // The keys are put one by one, so a failure partway, such as in loadBitmapBounds,
            // leaves only the keys added before it. If the bounds lookup throws, the event still
            // carries Crunched, savings, time, device and OS version, but no resolution, size,
            // cloud flag or mode.
            props.put("Crunched", iceFile.isOptimized());
            props.put("Amount of storage savings", convertSizeToMB(vacated));
            props.put("Date and Time", getCurrentTime());
            props.put("Device", android.os.Build.MODEL);
            props.put("Android OS version", android.os.Build.VERSION.RELEASE);

            // Reads the image bounds from the file's URI. Width and height go into a nested JSON
            // object rather than two top-level keys.
            Rect bounds = ImageLoader.loadBitmapBounds(context, iceFile.getUri());
            resolution.put("height", bounds.height());
            resolution.put("width", bounds.width());
            props.put("Resolution of original photo", resolution);

            // Original size is converted the same way as the savings, so both share the
            // one-decimal megabyte scale.
            props.put("Size of original photo", convertSizeToMB(iceFile.getOriginalFileSize()));
            props.put("Uploaded to Cloud", iceFile.isCloudShared());
            String mode = isManual ? "Manual" : "Automatic";
            props.put("Crunch mode: ", mode);

        } catch (Exception e) {
            logger.error("trackCrunchedPhoto: MixPanel Creation of MSG JSON ERROR: " + e.getMessage());
        }

        // Tracking comes after the try, so the event is sent even when building properties failed.
        mixpanel.track(EVENT_CRUNCHED_PHOTO, props);

        // This second call repeats the DEBUG and context checks itself. Moving it above the track
        // call would only change the order in which the two events reach the client.
        trackStorageSaved(context, vacated);

    }

    /**
     * Reports a photo that failed to transcode with the original's bounds and size only. If
     * loading the bounds throws, the size is skipped too, because it comes after the bounds in the
     * same try.
     */
    public static void trackTranscodePhotoError(Context context, IceFile iceFile) {
        if (DEBUG) return;
        if (context == null) {
            logger.error("trackTranscodePhotoError: MixPanel Context is NULL");
            return;
        }

        MixpanelAPI mixpanel = getInstanceMixpanel(context);
        JSONObject props = new JSONObject();
        JSONObject resolution = new JSONObject();
        try {
            Rect bounds = ImageLoader.loadBitmapBounds(context, iceFile.getUri());
            resolution.put("height", bounds.height());
            resolution.put("width", bounds.width());
            props.put("Resolution of original photo", resolution);
            props.put("Size of original photo", convertSizeToMB(iceFile.getOriginalFileSize()));
        } catch (Exception e) {
            logger.error("trackTranscodePhotoError: MixPanel Creation of MSG JSON ERROR: " + e.getMessage());
        }
        mixpanel.track(EVENT_TRANSCODE_PHOTO_FAILED, props);
    }

    /**
     * Reports a failed video transcode with the exception's error code and type, the extension and
     * whatever metadata can be read. The log lines inside are labelled trackCrunchedVideo, so
     * search both names when tracing this event.
     */
    public static void trackTranscodeVideoError(Context context, IceFile iceFile, TranscodingException transcodingException) {
        if (DEBUG) return;
        if (context == null) {
            logger.error("trackTranscodeVideoError: MixPanel Context is NULL");
            return;
        }
        MixpanelAPI mixpanel = getInstanceMixpanel(context);
        JSONObject props = new JSONObject();
        JSONObject resolution = new JSONObject();

        try {
            // A null transcodingException throws here, which jumps to the outer catch and skips
            // every later key, including the metadata.
            props.put("Error code", transcodingException.getType().getErrorCode());
            props.put("Detailed message", transcodingException.getType());
            // The extension comes from the original path, not the URI, for example ".mp4" for a
            // path ending in "clip.MP4".
            props.put("Video Extension", getFileExtention(iceFile.getOriginalFilepath()));

            MediaMetadataRetriever retriever = null;
            // The metadata read has its own try, so a bad or unreadable source only drops duration
            // and resolution and does not abort the outer properties.
            try {
                logger.debug("trackCrunchedVideo: iceFile Uri: " + iceFile.getUri().toString());
                retriever = new MediaMetadataRetriever();
                retriever.setDataSource(context, iceFile.getUri());
                String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

                // Duration arrives as a string of milliseconds. A value that fails Long.parseLong
                // jumps to the inner catch and also skips the resolution block below.
                if ((time != null) && !time.isEmpty()) {
                    long timeInmillisec = Long.parseLong(time);
                    props.put("Duration of video", timeInmillisec);
                }

                // Height and width are kept as the strings the retriever returned. This event
                // stores them under the "photo" resolution key, while trackCrunchedVideo uses the
                // "video" key.
                if ((height != null) && (width != null)) {
                    resolution.put("height", height);
                    resolution.put("width", width);
                    props.put("Resolution of original photo", resolution);
                }

            } catch (Exception e) {
                logger.error("trackTranscodeVideoError: MediaMetadataRetriever ERROR: " + e.getMessage());
            } finally {
                if (retriever != null) {
                    try {
                        retriever.release();
                    } catch (Exception e) {
                        logger.error("trackTranscodeVideoError: MediaMetadataRetriever release ERROR: " + e.getMessage());
                    }
                }
            }

        } catch (Exception e) {
            logger.error("trackCrunchedVideo: MixPanel Creation of MSG JSON ERROR: " + e.getMessage());
        }
        mixpanel.track(EVENT_TRANSCODE_VIDEO_FAILED, props);

    }

    /**
     * Returns the text from the last dot to the end, dot included and lowercased, so "IMG.JPG"
     * gives ".jpg". A null name or one with no dot gives "unknown".
     */
    public static String getFileExtention(String name) {
        String ext = "unknown";
        if (name != null) {
            if (name.lastIndexOf('.') >= 0) {
                // Only the last dot counts, so a dot in a directory name with none in the file
                // name yields everything after it, as "/a.b/clip" gives ".b/clip". A name ending
                // in a dot gives ".".
                ext = name.substring(name.lastIndexOf('.'));
                ext = ext.toLowerCase();
            }
        }
        return ext;
    }

    /**
     * Like trackCrunchedPhoto, this sends the crunch event and then "Storage saved". It also adds
     * the extension, optional duration and resolution, and both the crunched and original sizes.
     */
    public static void trackCrunchedVideo(Context context, IceFile iceFile, long vacated, boolean isManual) {
        if (DEBUG) return;
        if (context == null) {
            logger.error("trackCrunchedVideo: MixPanel Context is NULL");
            return;
        }

        MixpanelAPI mixpanel = getInstanceMixpanel(context);
        JSONObject props = new JSONObject();
        JSONObject resolution = new JSONObject();

        // Any failure before the metadata block, such as a null iceFile, skips everything after
        // it. The event is still sent with the keys already added.
        try {
            props.put("Crunched", iceFile.isOptimized());
            props.put("Amount of storage savings", convertSizeToMB(vacated));
            props.put("Date and Time", getCurrentTime());
            props.put("Device", android.os.Build.MODEL);
            props.put("Android OS version", android.os.Build.VERSION.RELEASE);
            props.put("Video Extension", getFileExtention(iceFile.getOriginalFilepath()));

            MediaMetadataRetriever retriever = null;
            // The inner try keeps a metadata failure from skipping the size and mode properties
            // that follow it.
            try {
                logger.debug("trackCrunchedVideo: iceFile Uri: " + iceFile.getUri().toString());
                retriever = new MediaMetadataRetriever();
                retriever.setDataSource(context, iceFile.getUri());
                String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

                // Duration is added only when the retriever reports a non-empty value. A
                // non-numeric value stops the inner block here, before resolution.
                if ((time != null) && !time.isEmpty()) {
                    long timeInmillisec = Long.parseLong(time);
                    props.put("Duration of video", timeInmillisec);
                }

                // Both dimensions must be present before the nested resolution object is attached.
                // If only one is reported, neither is sent.
                if ((height != null) && (width != null)) {
                    resolution.put("height", height);
                    resolution.put("width", width);
                    props.put("Resolution of original video", resolution);
                }

            } catch (Exception e) {
                logger.error("trackCrunchedVideo: MediaMetadataRetriever ERROR: " + e.getMessage());
            } finally {
                if (retriever != null) {
                    try {
                        retriever.release();
                    } catch (Exception e) {
                        logger.error("trackCrunchedVideo: MediaMetadataRetriever release ERROR: " + e.getMessage());
                    }
                }
            }


            // The crunched size is original minus vacated, each in bytes, before conversion. For
            // example, 10485760 minus 4194304 is 6291456, sent as 6.0.
            props.put("Size of crunched video", convertSizeToMB(iceFile.getOriginalFileSize() - iceFile.getVacatedFileSize()));
            props.put("Size of original video", convertSizeToMB(iceFile.getOriginalFileSize()));

            String mode = isManual ? "Manual" : "Automatic";
            props.put("Crunch mode: ", mode);

        } catch (Exception e) {
            logger.error("trackCrunchedVideo: MixPanel Creation of MSG JSON ERROR: " + e.getMessage());
        }
        mixpanel.track(EVENT_CRUNCHED_VIDEO, props);
        // Storage saved reuses the caller's vacated argument, not iceFile.getVacatedFileSize, so
        // the two can differ if the caller passes another value.
        trackStorageSaved(context, vacated);
    }

    /**
     * The event name itself carries the channel, with no channel property. Each distinct
     * chanelName becomes its own event in analytics.
     */
    public static void trackSelectedChannel(Context context, String chanelName) {
        if (DEBUG) return;
        if (context == null) {
            logger.error("trackSelectedChannel: MixPanel Context is NULL");
            return;
        }

        MixpanelAPI mixpanel = getInstanceMixpanel(context);
        JSONObject props = new JSONObject();

        try {
            props.put("Date and Time", getCurrentTime());
        } catch (Exception e) {
            logger.error("trackSelectedChannel: MixPanel Creation of MSG JSON ERROR: " + e.getMessage());
        }

        // Two spaces separate the name from the suffix, so "photo" becomes "photo  channel
        // selected". A null name is concatenated as "null".
        mixpanel.track(chanelName + "  channel selected", props);

    }

    /**
     * Sends the share target, item count and data saved in megabytes. The count is sent as given,
     * with no check for zero or negative values.
     */
    public static void trackShareData(Context context, int totalCount, long vacatedSize, String serviceName) {
        if (DEBUG) return;
        if (context == null) {
            logger.error("trackShareData: MixPanel Context is NULL");
            return;
        }

        MixpanelAPI mixpanel = getInstanceMixpanel(context);
        JSONObject props = new JSONObject();

        try {
            props.put("Share client used to share", serviceName);
            props.put("No. of photos/videos shared", totalCount);
            // vacatedSize is bytes, converted on the same one-decimal megabyte scale as the other
            // savings properties.
            props.put("Amount of data saved", convertSizeToMB(vacatedSize));
            props.put("Date and Time", getCurrentTime());
        } catch (Exception e) {
            logger.error("trackShareData: MixPanel Creation of MSG JSON ERROR: " + e.getMessage());
        }
        mixpanel.track(EVENT_SHARE_DATA, props);

    }

    /**
     * Records one share action. The channel is added last, so a failure earlier in the try drops
     * it.
     */
    public static void trackShare(Context context, int count, String chanel, String shareClient, String packageName) {
        if (DEBUG) return;
        if (context == null) {
            logger.error("trackShare: MixPanel Context is NULL");
            return;
        }

        MixpanelAPI mixpanel = getInstanceMixpanel(context);
        JSONObject props = new JSONObject();

        try {
            props.put("Date and Time", getCurrentTime());
            props.put("No. of photos/videos shared", count);
            props.put("Share client used to share", shareClient);

            // The package name is optional and its key is added only when a value is supplied, so
            // events without one simply lack the key.
            if (packageName != null) {
                props.put("Package name", packageName);
            }

            props.put("Channel name", chanel);


        } catch (Exception e) {
            logger.error("trackShare: MixPanel Creation of MSG JSON ERROR: " + e.getMessage());
        }
        mixpanel.track(EVENT_SHARE_USABILITY, props);

    }

    /**
     * Same optional package-name rule as trackShare. A null type throws at getName, leaving only
     * the timestamp in the sent event.
     */
    public static void trackShareStats(Context context, StatsType type, String serviceName, String packageName) {
        if (DEBUG) return;
        if (context == null) {
            logger.error("trackShareStats: MixPanel Context is NULL");
            return;
        }

        MixpanelAPI mixpanel = getInstanceMixpanel(context);
        JSONObject props = new JSONObject();
        try {
            props.put("Date and Time", getCurrentTime());
            props.put("Type of stats shared", type.getName());
            props.put("Share Client", serviceName);

            if (packageName != null) {
                props.put("Package name", packageName);
            }

        } catch (Exception e) {
            logger.error("trackShareStats: MixPanel Creation of MSG JSON ERROR: " + e.getMessage());
        }
        mixpanel.track(EVENT_SHARE_STATS, props);
    }

    /**
     * Sends the current settings. The booleans are turned into the strings "true" and "false", and
     * the mode into "Manual" or "Automatic".
     */
    public static void trackSettings(Context context, boolean isCrunchOn, boolean isAutoBackupOn, int connectionType, boolean isManual) {
        if (DEBUG) return;
        if (context == null) {
            logger.error("trackSettings: MixPanel Context is NULL");
            return;
        }

        MixpanelAPI mixpanel = getInstanceMixpanel(context);
        JSONObject props = new JSONObject();

        try {
            // The keys "Crunch " and "AutoBackup " end in a space, and analytics match them
            // character for character.
            props.put("Crunch ", new Boolean(isCrunchOn).toString());
            props.put("AutoBackup ", new Boolean(isAutoBackupOn).toString());
            String mode = isManual ? "Manual" : "Automatic";
            props.put("Crunch mode: ", mode);
            // Connection type is sent only when auto backup is on. The value 1 maps to
            // WI_FI_CONNECTION and any other int, 0 or 2 alike, to CELLULAR_CONNECTION.
            if (isAutoBackupOn) {
                final String connType = (connectionType == 1) ?
                        "WI_FI_CONNECTION" :
                        "CELLULAR_CONNECTION";
                props.put("Connection type", connType);
            }
        } catch (Exception e) {
            logger.error("trackSettings: MixPanel Creation of MSG JSON ERROR: " + e.getMessage());
        }
        mixpanel.track(EVENT_SETTINGS, props);

    }

    /**
     * The reminder trackers share one shape: key "Ok ", with a trailing space, set to "clicked" or
     * "not clicked", under their own event name.
     */
    public static void trackWiFiBackupReminder(Context context, boolean isOkPress) {
        if (DEBUG) return;
        if (context == null) {
            logger.error("trackWiFiBackupReminder: MixPanel Context is NULL");
            return;
        }

        MixpanelAPI mixpanel = getInstanceMixpanel(context);
        JSONObject props = new JSONObject();

        try {
            if (isOkPress) {
                props.put("Ok ", "clicked");
            } else {
                props.put("Ok ", "not clicked");
            }
        } catch (Exception e) {
            logger.error("trackWiFiBackupReminder: MixPanel Creation of MSG ERROR: " + e.getMessage());
        }

        mixpanel.track(EVENT_WIFI_BACKUP_REMINDER, props);

    }

    /**
     * Unlike the other trackers, the whole body, checks included, sits in a try that catches
     * Throwable and records nothing. A null context or any failure returns silently with no log
     * line.
     */
    public static void trackNoAvaibleStorage(Context context) {

        try {
            if (DEBUG) return ;
            if (context == null) {
                return ;
            }

            MixpanelAPI mixpanel = getInstanceMixpanel(context);
            JSONObject props = new JSONObject();

            props.put("Date and Time", getCurrentTime());

            // The event name here is the constant NO_STORAGE_AVAIBLE, which has no EVENT_ prefix.
            mixpanel.track(NO_STORAGE_AVAIBLE, props);
        } catch (Throwable e) {

        }
    }

    /**
     * Same "Ok " clicked or not-clicked shape as trackWiFiBackupReminder, sent under the network
     * backup reminder event.
     */
    public static void trackNetworkBackupReminder(Context context, boolean isOkPress) {
        if (DEBUG) return;
        if (context == null) {
            logger.error("trackNetworkBackupReminder: MixPanel Context is NULL");
            return;
        }

        MixpanelAPI mixpanel = getInstanceMixpanel(context);
        JSONObject props = new JSONObject();

        try {
            if (isOkPress) {
                props.put("Ok ", "clicked");
            } else {
                props.put("Ok ", "not clicked");
            }
        } catch (Exception e) {
            logger.error("trackNetworkBackupReminder: MixPanel Creation of MSG ERROR: " + e.getMessage());
        }

        mixpanel.track(EVENT_NETWORK_BACKUP_REMINDER, props);

    }

    /**
     * Same "Ok " shape, sent under the low battery reminder event.
     */
    public static void trackLowBatteryReminder(Context context, boolean isOkPress) {
        if (DEBUG) return;
        if (context == null) {
            logger.error("trackLowBatteryReminder: MixPanel Context is NULL");
            return;
        }

        MixpanelAPI mixpanel = getInstanceMixpanel(context);
        JSONObject props = new JSONObject();

        try {
            if (isOkPress) {
                props.put("Ok ", "clicked");
            } else {
                props.put("Ok ", "not clicked");
            }
        } catch (Exception e) {
            logger.error("trackLowBatteryReminder: MixPanel Creation of MSG ERROR: " + e.getMessage());
        }

        mixpanel.track(EVENT_LOW_BETTERY_REMINDER, props);

    }

    /**
     * Settings chosen during onboarding, with "On" or "Off" strings. These keys end in a colon and
     * space and differ from trackSettings, so the two events cannot share property names.
     */
    public static void trackInitialSettings(Context context, boolean IsCrunchOn, boolean isAutobackupOn, int connectionType, boolean isManual) {
        if (DEBUG) return;
        if (context == null) {
            logger.error("trackInitialSettings: MixPanel Context is NULL");
            return;
        }

        MixpanelAPI mixpanel = getInstanceMixpanel(context);
        JSONObject props = new JSONObject();
        try {
            String value = IsCrunchOn ? "On" : "Off";
            props.put("Crunch state: ", value);

            String value1 = isAutobackupOn ? "On" : "Off";
            props.put("Autobackup: ", value1);

            // Same rule as trackSettings: connection type only with auto backup on, 1 for Wi-Fi
            // and anything else cellular.
            if (isAutobackupOn) {
                String connectionTypeValue = (connectionType == 1) ?
                        "WI_FI_CONNECTION" :
                        "CELLULAR_CONNECTION";
                props.put("ConnectionType: ", connectionTypeValue);
            }
            String mode = isManual ? "Manual" : "Automatic";
            props.put("Crunch mode: ", mode);
        } catch (Exception e) {
            logger.error("trackInitialSettings: MixPanel Creation of MSG ERROR: " + e.getMessage());
        }
        mixpanel.track(EVENT_INITIAL_SETTING, props);

    }

    /**
     * Sends only the time the authorization problem was recorded, under the error-time key.
     */
    public static void trackFlickrAuthorization(Context context) {
        if (DEBUG) return;
        if (context == null) {
            logger.error("trackFlickrAuthorization: MixPanel Context is NULL");
            return;
        }

        MixpanelAPI mixpanel = getInstanceMixpanel(context);
        JSONObject props = new JSONObject();

        try {
            props.put("Time of Flickr error", getCurrentTime());
        } catch (Exception e) {
            logger.error("trackFlickrAuthorization error: " + e.getMessage());
        }

        mixpanel.track(EVENT_FLICKR_AUTHORIZATION, props);

    }


    /**
     * Same "Ok " shape, under the low_memory event name.
     */
    public static void trackLowMemoryReminder(Context context, boolean isOkPress) {
        if (DEBUG) return;
        if (context == null) {
            logger.error("trackLowMemoryReminder: MixPanel Context is NULL");
            return;
        }

        MixpanelAPI mixpanel = getInstanceMixpanel(context);
        JSONObject props = new JSONObject();

        try {
            if (isOkPress) {
                props.put("Ok ", "clicked");
            } else {
                props.put("Ok ", "not clicked");
            }
        } catch (Exception e) {
            logger.error("trackLowMemoryReminder: MixPanel Creation of MSG ERROR: " + e.getMessage());
        }

        mixpanel.track(EVENT_LOW_MEMORY_REMINDER, props);

    }

    /**
     * No properties are added, so there is no try block. The event is sent with an empty JSON
     * object.
     */
    public static void trackSafReminder(Context context) {
        if (DEBUG) return;
        if (context == null) {
            logger.error("trackSAFReminder: MixPanel Context is NULL");
            return;
        }

        MixpanelAPI mixpanel = getInstanceMixpanel(context);
        JSONObject props = new JSONObject();

        mixpanel.track(EVENT_ACCESS_SD_CARD_DIALOG, props);

    }

    /**
     * Same "Ok " shape, under the skipped_network event name.
     */
    public static void trackSkippedNetworkReminder(Context context, boolean isOkPress) {
        if (DEBUG) return;
        if (context == null) {
            logger.error("trackSkippedNetworkReminderr: MixPanel Context is NULL");
            return;
        }

        MixpanelAPI mixpanel = getInstanceMixpanel(context);
        JSONObject props = new JSONObject();

        try {
            if (isOkPress) {
                props.put("Ok ", "clicked");
            } else {
                props.put("Ok ", "not clicked");
            }
        } catch (Exception e) {
            logger.error("trackSkippedNetworkReminder: MixPanel Creation of MSG ERROR: " + e.getMessage());
        }

        mixpanel.track(EVENT_SKIPPED_NETWORK_REMINDER, props);

    }
}
