/*
 * Loads the time of the earliest crunch action (action type 5) and returns it under
 * TIME_OF_FIRST_OPTIMIZATION_DATA, or 0 when there is none.
 */
package com.bratero.crunch.stats;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.bratero.crunch.icedb.IceContentProvider;

public class FirstCrunchActivityLoader extends AsyncTaskLoader<Bundle> {

    public static final String TIME_OF_FIRST_OPTIMIZATION_DATA = "timeOfFirstOptimizationData";
    Bundle mResult = null;

    public FirstCrunchActivityLoader(Context context) {
        super(context);
    }

    @Override
    public Bundle loadInBackground() {
        // earliest crunch action (action type 5)
        Cursor cursor = getContext().getContentResolver().query(
                IceContentProvider.ICE_ACTIONS_CONTENT_URI, new String[] { "IceActions_IceActionTime" },
                "IceActions_IceActionType=?", new String[] { String.valueOf(5) },
                "IceActions_IceActionTime limit 1");
        long time = 0;
        // time stays 0 when the cursor is null or has no row, and callers read 0 as no crunch yet.
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    time = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        mResult = new Bundle();
        mResult.putLong(TIME_OF_FIRST_OPTIMIZATION_DATA, time);
        return mResult;
    }

    @Override
    protected void onForceLoad() {
        // After the first load, every forced load hands back the cached Bundle without querying
        // again. A later first crunch is therefore only seen by a new loader instance.
        if (mResult != null) {
            deliverResult(mResult);
        } else {
            super.onForceLoad();
        }
    }

}
