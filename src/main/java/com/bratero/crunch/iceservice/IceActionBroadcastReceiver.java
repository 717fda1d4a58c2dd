/*
 * Records when a file was last viewed, using an in-app broadcast. sendViewAction packs the URI,
 * file path and time into a view intent limited to the app's own package. A receiver registered
 * with getIntentFilter reads them back and passes the path and time to the IceManager given at
 * construction. The URI is only logged.
 */
package com.bratero.crunch.iceservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.bratero.crunch.icemanagement.IceManager;

import org.apache.log4j.Logger;

public class IceActionBroadcastReceiver extends BroadcastReceiver {

    private final static String VIEW_ACTION =  "com.bratero.crunch.ice.ViewIceAction";
    /**
     * Extra keys shared by sender and receiver; changing only one side makes the receiver read
     * default values.
     */
    private static final String TIME_EXTRA = "TimeExtra";
    private static final String FILE_PATH_EXTRA = "FilePathExtra";
    static Logger logger = Logger.getLogger("IceActionBroadcastReceiver");

    public static void sendViewAction(Context context, Uri pUri, String pFilePath, long pTime) {
        if (context != null) {
            Intent intent = new Intent(VIEW_ACTION);
            intent.setPackage(context.getPackageName());
            intent.putExtra(android.content.Intent.EXTRA_STREAM, pUri);
            intent.putExtra(TIME_EXTRA, pTime);
            intent.putExtra(FILE_PATH_EXTRA, pFilePath);
            context.sendBroadcast(intent);
        }
    }

    public static IntentFilter getIntentFilter() {
        IntentFilter ret = new IntentFilter();
        ret.addAction(VIEW_ACTION);
        return ret;
    }

    private IceManager mIceManager;
    public IceActionBroadcastReceiver(IceManager pIceManager) {
        mIceManager = pIceManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        Uri uri =  intent.getParcelableExtra(android.content.Intent.EXTRA_STREAM);
        // A missing time extra reads as 0 and a missing path as null; both are passed to
        // setLastTimeViewed unchanged.
        long time = intent.getLongExtra(TIME_EXTRA, 0);
        String path = intent.getStringExtra(FILE_PATH_EXTRA);

        logger.debug("onReceive: action=" + action + "; Uri=" + uri + " FIlePath = " + path);
        if (VIEW_ACTION.equals(action)) {
            mIceManager.setLastTimeViewed(path, time);
        }
    }
}
