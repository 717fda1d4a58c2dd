/*
 * Classifies share targets by package name and rewrites share intents so they carry smaller light
 * copies of files. Package sets sort targets into social, cloud and social-needing-optimization.
 * For ACTION_SEND or ACTION_SEND_MULTIPLE intents, optimizeIntentForSocialShare swaps each stream
 * URI for the light file IceManager reports when crunching is enabled, and keeps the originals
 * under a separate extra. A single static slot lets one share intent be parked with
 * putPendingShareIntent and taken back once with popPendingShareIntent.
 */
package com.bratero.crunch.iceshare;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.bratero.crunch.crashlitics.Logger;
import com.bratero.crunch.crunch.configurations.CrunchConfiguration;
import com.bratero.crunch.icemanagement.IceFile;
import com.bratero.crunch.icemanagement.IceManager;
import com.bratero.crunch.iceutil.UriHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class IceShareHelper {

    /**
     * Extra key under which the rewritten intent keeps the URIs it had before substitution.
     */
    final private static String Intent_EXTRA_STREAM_ORIGINAL = "bratero.intent.extra.STREAM";

    public static final String OWN_PACKAGE_NAME = "com.bratero.crunch";
    public static final String GOOGLE_PLUS_PACKAGE_NAME = "com.google.android.apps.plus";
    public static final String FACEBOOK_PACKAGE_NAME = "com.facebook.katana";
    public static final String TWITTER_PACKAGE_NAME = "com.twitter.android";
    public static final String TIMBLR_PACKAGE_NAME = "com.tumblr";
    public static final String PINTEREST_PACKAGE_NAME = "com.pinterest";

    public static final String GOOGLE_PLUS = "Google Plus";
    public static final String FACEBOOK = "Facebook";
    public static final String TWITTER = "Twitter";
    public static final String TIMBLR = "Tumblr";
    public static final String PINTEREST = "Pinterest";

    public static final String DROPBOX_PACKAGE_NAME = "com.dropbox.android";
    public static final String GOOGLE_DRIVE_PACKAGE_NAME = "com.google.android.apps.docs";

    public static final String DROPBOX = "Dropbox";
    public static final String GOOGLE_DRIVE = "Google Drive";


    static Logger logger = Logger.getLogger(IceShareHelper.class);

    public static final int REQUEST_SOCIAL_SHARE = 1001;
    public static final int REQUEST_CLOUD_SHARE = 1002;
    public static final int REQUEST_SHARE = 1003;

    /**
     * One process-wide slot; a second put replaces the first intent without notice.
     */
    private static Intent mPendingShareIntent;

    public static void putPendingShareIntent(Intent pIntent) {
        mPendingShareIntent = pIntent;
    }

    public static Intent popPendingShareIntent() {
        // Take-once behavior: the slot is cleared, so a second pop before another put returns
        // null.
        Intent ret = mPendingShareIntent;
        mPendingShareIntent = null;
        return ret;
    }


    public static boolean isBrateroApplication(String pPackageName) {
        return OWN_PACKAGE_NAME.equals(pPackageName);
    }

    /**
     * Unlike isSocial, this set leaves out the app's own package, so com.bratero.crunch is social
     * but never optimized. A null name gives false, because HashSet.contains accepts null.
     */
    public static boolean isSocialNeedToBeOptimized(String pPackageName) {
        return mOptimizedSocialProvides.contains(pPackageName);
    }

    private static final Set<String> mListSocialProvides = new HashSet<String>(Arrays.asList(
            OWN_PACKAGE_NAME,
            GOOGLE_PLUS_PACKAGE_NAME,
            FACEBOOK_PACKAGE_NAME,
            TWITTER_PACKAGE_NAME,
            TIMBLR_PACKAGE_NAME,
            PINTEREST_PACKAGE_NAME));

    private static final Set<String> mListCloudProvides = new HashSet<String>(Arrays.asList(
            DROPBOX_PACKAGE_NAME,
            GOOGLE_DRIVE_PACKAGE_NAME));

    private static final Set<String> mOptimizedSocialProvides = new HashSet<String>(Arrays.asList(
            GOOGLE_PLUS_PACKAGE_NAME,
            FACEBOOK_PACKAGE_NAME,
            TWITTER_PACKAGE_NAME,
            TIMBLR_PACKAGE_NAME,
            PINTEREST_PACKAGE_NAME));

    /**
     * Only explicit intents have a component; an implicit or null intent gives null.
     */
    public static String getPackageName(Intent pIntent) {
        return (pIntent != null && pIntent.getComponent() != null) ? pIntent.getComponent().getPackageName() : null;
    }

    public static boolean isSocial(String pPackageName) {
        return pPackageName != null ? mListSocialProvides.contains(pPackageName) : false;
    }

    public static boolean isCloud(String pPackageName) {
        return pPackageName != null ? mListCloudProvides.contains(pPackageName) : false;
    }


    /**
     * Display name for each known package; the app's own package maps to the Facebook name.
     */
    private static final Map<String, String> mShareServiceNames = new HashMap<String, String>() {
        {
            put(OWN_PACKAGE_NAME, FACEBOOK);
            put(GOOGLE_PLUS_PACKAGE_NAME, GOOGLE_PLUS);
            put(FACEBOOK_PACKAGE_NAME, FACEBOOK);
            put(TWITTER_PACKAGE_NAME, TWITTER);
            put(TIMBLR_PACKAGE_NAME, TIMBLR);
            put(PINTEREST_PACKAGE_NAME, PINTEREST);
            put(DROPBOX_PACKAGE_NAME, DROPBOX);
            put(GOOGLE_DRIVE_PACKAGE_NAME, GOOGLE_DRIVE);
        }
    };

    public static void optimizeIntentForSocialShare(Context pContext, IceManager pIceManager, Intent pShareIntent) {
        if (pContext != null && pShareIntent != null && pIceManager != null) {
            CrunchConfiguration conf = CrunchConfiguration.from(pContext);

            // Single-file share: the stream is replaced only when crunching is on, IceManager
            // knows the file, and its light copy exists with a nonzero size; otherwise the intent
            // is left as it was.
            if (Intent.ACTION_SEND.equals(pShareIntent.getAction())) {
                Uri uriOriginal = pShareIntent.getParcelableExtra(Intent.EXTRA_STREAM);
                // Any exception while resolving or looking up the file leaves the intent
                // unchanged, since both extras are written only at the last step.
                try {
                    String filePath = UriHelper.getRealPathFromUri(pContext, uriOriginal);
                    IceFile iceFile = pIceManager.getIceFile(filePath);
                    if (filePath != null) {
                        if (conf.getCrunchState() && iceFile != null) {
                            if (iceFile.getLightFilesize() != 0 && iceFile.haveLightFile()) {
                                File f = new File(iceFile.getLightFilepath());
                                Uri uriNew = Uri.fromFile(f);
                                pShareIntent.putExtra(Intent.EXTRA_STREAM, uriNew);
                                // Here the original URI is stored only when a substitution
                                // happens.
                                pShareIntent.putExtra(Intent_EXTRA_STREAM_ORIGINAL, uriOriginal);
                            }
                        }
                    } else {
                        logger.warn("optimizeIntentForSocialShare: filePath is NULL for uri = " + uriOriginal);
                    }
                } catch (Exception ignore) {
                }
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(pShareIntent.getAction())) {
                ArrayList<Uri> arrayUrisOriginal = pShareIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (arrayUrisOriginal != null) {
                    // Built in the same order as the original list, with each entry either the
                    // light copy or the original URI.
                    ArrayList<Uri> arrayUrisNew = new ArrayList<Uri>();
                    for (Uri uriOriginal : arrayUrisOriginal) {
                        String filePath = UriHelper.getRealPathFromUri(pContext, uriOriginal);
                        try {
                            IceFile iceFile = pIceManager.getIceFile(filePath);
                            // Example: for three URIs where only the second has a light copy, the
                            // new list is original, light, original.
                            if (iceFile != null && conf.getCrunchState() && iceFile != null) {
                                if (iceFile.getLightFilesize() != 0 && iceFile.haveLightFile()) {
                                    File f = new File(iceFile.getLightFilepath());
                                    Uri uriNew = Uri.fromFile(f);
                                    arrayUrisNew.add(uriNew);
                                } else {
                                    arrayUrisNew.add(uriOriginal);
                                }
                            } else {
                                arrayUrisNew.add(uriOriginal);
                            }
                        } catch (Exception ignore) {
                            // A failure on one entry keeps its original URI and does not stop the
                            // rest of the list.
                            arrayUrisNew.add(uriOriginal);
                        }
                    }
                    pShareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayUrisNew);
                    // Unlike the single case, the original list is stored whenever the stream list
                    // is present, even if nothing was replaced.
                    pShareIntent.putParcelableArrayListExtra(Intent_EXTRA_STREAM_ORIGINAL, arrayUrisOriginal);
                }
            }
        }
    }

}
