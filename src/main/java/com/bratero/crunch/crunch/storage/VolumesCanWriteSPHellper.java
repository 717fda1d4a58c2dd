/*
 * Remembers, per volume root path, whether a write probe succeeded, storing it in private shared
 * preferences so the answer outlives the process.
 */
package com.bratero.crunch.crunch.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class VolumesCanWriteSPHellper {
    private static final String SHARED_PREF = "VolumesCanWriteSharedPref";

    public static void setCanWrite(Context context, String path, boolean canWrite) {
        if(context == null) {
            return;
        }
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(path, canWrite);
        // commit writes synchronously before returning.
        editor.commit();
    }

    /**
     * Returns null rather than false when nothing is stored or the context is null, letting
     * callers tell an unprobed root from one that failed.
     */
    public static Boolean getCanWrite(Context context, String path) {
        if(context == null) {
            return null;
        }
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
        if(sp.contains(path)) {
            return sp.getBoolean(path, false);
        }

        return null;
    }
}
