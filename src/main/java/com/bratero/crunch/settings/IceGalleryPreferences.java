/*
 * Persists four boolean flags in one private SharedPreferences file: first start, manual mode
 * shown, database consistency, and storage-access prompt shown. Setters write with commit(), which
 * blocks until the value is written, and do nothing for a null context. Getters return their
 * default when the key was never stored.
 */
package com.bratero.crunch.settings;

import android.content.Context;
import android.content.SharedPreferences;

public class IceGalleryPreferences {
    /**
     * Name of the preferences file that holds every key below; renaming it loses all stored flags.
     */
    private static final String BRATERO_GALLERY_SHARED_PREF = "brateRoGallerySharedPref";
    private static final String IS_FIRST_START_PREF_KEY = "IsFirstStart";
    private static final String WAS_MANUAL_MODE_SHOWN_PREF_KEY = "WasManualModeShownPrefKey";
    private static final String DATABSE_CONSISTANCE_KEY = "DataBaseNotConsistanecPrefKey";
    private static final String WAS_SAF_SHOWN_PREF_KEY = "WasSAFShownPrefKey";

    public static void setFirstStart(Context context, boolean isFirstStart) {
	if(context != null) {
		SharedPreferences settings = context.getSharedPreferences(BRATERO_GALLERY_SHARED_PREF, Context.MODE_PRIVATE);
	     SharedPreferences.Editor editor = settings.edit();
	     editor.putBoolean(IS_FIRST_START_PREF_KEY, isFirstStart);
	     editor.commit();
	 }
    }

    /**
     * Returns true both for a null context and before any setFirstStart call, so a fresh install
     * counts as a first start.
     */
    public static boolean isFirstStart(Context context) {
	boolean isFirstStarted = true;
	if(context != null) {
	    isFirstStarted = context.getSharedPreferences(BRATERO_GALLERY_SHARED_PREF, Context.MODE_PRIVATE).getBoolean(IS_FIRST_START_PREF_KEY, true);   
	}
	return isFirstStarted;
    }
    
    /**
     * Returns false until setManualModeWasShown stores true, and also for a null context.
     */
    public static boolean wasManualModeShown(Context context) {
	boolean wasManualModeShown = false;
	if(context != null) {
	    wasManualModeShown = context.getSharedPreferences(BRATERO_GALLERY_SHARED_PREF, Context.MODE_PRIVATE).getBoolean(WAS_MANUAL_MODE_SHOWN_PREF_KEY, wasManualModeShown);   
	}
	return wasManualModeShown;
    }
    
    public static void setManualModeWasShown(Context context, boolean wasShown) {
	if(context != null) {
	    SharedPreferences sp = context.getSharedPreferences(BRATERO_GALLERY_SHARED_PREF, Context.MODE_PRIVATE);
	     SharedPreferences.Editor editor = sp.edit();
	     editor.putBoolean(WAS_MANUAL_MODE_SHOWN_PREF_KEY, wasShown);
	     editor.commit();
	}
    }

    public static void setDatabaseConsistance(Context context, boolean isConsistance) {
	if(context != null) {
	    SharedPreferences sp = context.getSharedPreferences(BRATERO_GALLERY_SHARED_PREF, Context.MODE_PRIVATE);
	     SharedPreferences.Editor editor = sp.edit();
	     editor.putBoolean(DATABSE_CONSISTANCE_KEY, isConsistance);
	     editor.commit();
	}		
    }

    /**
     * Defaults to true, so the database counts as consistent until setDatabaseConsistance stores
     * false.
     */
    public static boolean isDatabaseConsistance(Context context) {
	return context.getSharedPreferences(BRATERO_GALLERY_SHARED_PREF, Context.MODE_PRIVATE).getBoolean(DATABSE_CONSISTANCE_KEY, true);
    }

    /**
     * Returns false until setSafWasShown stores true, and also for a null context.
     */
    public static boolean wasSAFShown(Context context) {
	boolean wasSAFShown = false;
	if(context != null) {
	    wasSAFShown = context.getSharedPreferences(BRATERO_GALLERY_SHARED_PREF, Context.MODE_PRIVATE).getBoolean(WAS_SAF_SHOWN_PREF_KEY, wasSAFShown);   
	}
	return wasSAFShown;
    }
    
    public static void setSafWasShown(Context context, boolean wasShown) {
	if(context != null) {
	    SharedPreferences sp = context.getSharedPreferences(BRATERO_GALLERY_SHARED_PREF, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sp.edit();
	    editor.putBoolean(WAS_SAF_SHOWN_PREF_KEY, wasShown);
	    editor.commit();
	}
    }
}
