/*
 * Carries share requests inside the app as broadcasts. sendCrunchShareIntent maps a share service
 * to one of three action strings, attaches the caller's bundle and the file URIs, and limits
 * delivery to the app's own package. A receiver registered with getIntentFilter rebuilds the URI
 * array and hands the bundle, URIs, service and action to its listener, mapping the action back to
 * the same service. The action strings and the SHARE_URIS key are the contract between the two
 * sides.
 */
package com.bratero.crunch.iceservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import com.bratero.crunch.crunchuploadclients.ShareClientManager;

import org.apache.log4j.Logger;

public class CrunchShareBroadcastReceiver extends BroadcastReceiver {

    public static final String FB_SHARE_ACTION =  "com.bratero.crunch.ice.FbShareAction";
    public static final String TWITTER_SHARE_ACTION =  "com.bratero.crunch.ice.TwitterShareAction";
    public static final String FLICKR_SHARE_ACTION =  "com.bratero.crunch.ice.FlickrShareAction";
    /**
     * Extra key for the URI array; it is written after the caller's bundle extras, so a bundle key
     * with this same name would be overwritten.
     */
    public static final String SHARE_URIS =  "ShareFileUris";

    static Logger logger = Logger.getLogger("CrunchShareBroadcastReceiver");

    public interface CrunchShareListener {
        void onShareBundleReceived(Bundle pBundle, Uri[] pArrayFileUris, ShareClientManager.ShareService pServiceType, String pAction);
    }

    public static void sendCrunchShareIntent(Context context, Uri[] pArrUris, Bundle pBundle, ShareClientManager.ShareService pServiceType) {
        if (context != null) {
            Intent intent = null;
            // Only Facebook, Twitter and Flickr have an action; any other service leaves intent
            // null and nothing is sent.
            switch (pServiceType) {
                case FACEBOOK:
                    intent = new Intent(FB_SHARE_ACTION);
                    break;
                case TWITTER:
                    intent = new Intent(TWITTER_SHARE_ACTION);
                    break;
                case FLICKR:
                    intent = new Intent(FLICKR_SHARE_ACTION);
                    break;
            }
            if (intent != null) {
                // Restricting delivery to the own package keeps the broadcast from reaching other
                // apps.
                intent.setPackage(context.getPackageName());
                intent.putExtras(pBundle);
                intent.putExtra(SHARE_URIS, pArrUris);
                context.sendBroadcast(intent);
            }
        }
    }

    public static IntentFilter getIntentFilter() {
        IntentFilter ret = new IntentFilter();
        ret.addAction(FB_SHARE_ACTION);
        ret.addAction(TWITTER_SHARE_ACTION);
        ret.addAction(FLICKR_SHARE_ACTION);
        return ret;
    }

    private final CrunchShareListener mListener;

    public CrunchShareBroadcastReceiver(CrunchShareListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mListener == null) {
            logger.warn("onReceive: listener is not defined");
        } else {
            String action = intent.getAction();
            // The array comes back typed as Parcelable[], which cannot be cast to Uri[] as a
            // whole, so each element is cast into a new array.
            Parcelable[] arrayParcelables = intent.getParcelableArrayExtra(SHARE_URIS);
            Uri[] arrayUri = new Uri[arrayParcelables.length];
            for (int i = 0; i < arrayUri.length; i++) {
                arrayUri[i] = (Uri) arrayParcelables[i];
            }
            // The bundle holds every extra of the intent, including the SHARE_URIS array.
            Bundle bundle = intent.getExtras();
            // An action outside the three known ones reaches no callback.
            if (FB_SHARE_ACTION.equals(action)) {
                mListener.onShareBundleReceived(bundle, arrayUri, com.bratero.crunch.crunchuploadclients.ShareClientManager.ShareService.FACEBOOK, action);
            } else if (TWITTER_SHARE_ACTION.equals(action)) {
                mListener.onShareBundleReceived(bundle, arrayUri, com.bratero.crunch.crunchuploadclients.ShareClientManager.ShareService.TWITTER, action);
            } else if (FLICKR_SHARE_ACTION.equals(action)) {
                mListener.onShareBundleReceived(bundle, arrayUri, com.bratero.crunch.crunchuploadclients.ShareClientManager.ShareService.FLICKR, action);
            }
        }
    }
}
