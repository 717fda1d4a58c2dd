/*
 * Feeds location fixes to a LocationChangedListener as a presenter module. On construction it
 * pushes the first last-known location it finds. It then listens for passive updates only between
 * onResume and onPause, so updates follow the presenter's resume and pause calls. Each new fix is
 * stored in mLastKnownLocation before being forwarded, and provider enable or disable events are
 * forwarded as a boolean.
 */
package com.bratero.crunch.crunch.mvp;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.bratero.crunch.crashlitics.Logger;

import java.util.List;

public class LocationPresenterModule extends PresentersModule {
    /**
     * Defaults used by the two-argument constructor: at least 30 s (30 * 1000 ms) and 500 m
     * between passive updates.
     */
    private static final long DEFAULT_MIN_LOCATION_UPDATES_TIME_MIL = 30 * 1000;//half minute
    private static final float DEFAULT_MIN_LOCATION_UDPATES_DISTANCE_M = 500; //half kilometer
    private static Logger logger = Logger.getLogger(LocationPresenterModule.class);

    private final LocationManager mLocationManager;
    private LocationChangedListener mListener;
    private Location mLastKnownLocation;
    private long mLocationUpdatesTimeMil;
    private float mLocationUpdatesDistanceM;

    public LocationPresenterModule(Context applicationContext, LocationChangedListener listener) {
        this(applicationContext, listener, DEFAULT_MIN_LOCATION_UPDATES_TIME_MIL,
                DEFAULT_MIN_LOCATION_UDPATES_DISTANCE_M);
    }

    public LocationPresenterModule(Context aplicationContext, LocationChangedListener listener,
                                    long locationUpdatesTimeMil, float locationUpdatesDistanceM) {
        super();
        mLocationManager = (LocationManager) aplicationContext.
                getSystemService(Context.LOCATION_SERVICE);
        mLocationUpdatesTimeMil = locationUpdatesTimeMil;
        mLocationUpdatesDistanceM = locationUpdatesDistanceM;
        mListener = listener;
        // Any exception while reading the last known location is logged, and the module is still
        // built, just without an initial fix.
        try {
            if (mLastKnownLocation == null) {
                mLastKnownLocation = getLastKnowLocation();
                if (mLastKnownLocation != null) {
                    mListener.onLocationChanged(mLastKnownLocation);
                }
            }
        } catch (Exception ex) {
            logger.error("cant load location "+ex);
        }
    }

    /**
     * Returns the first non-null fix in the order getAllProviders lists providers, not the newest
     * or most accurate one; returns null if no provider has a fix.
     */
    protected Location getLastKnowLocation() {
        List<String> providers = mLocationManager.getAllProviders();

        for (String provider: providers) {
            Location tmpLocation = mLocationManager.getLastKnownLocation(provider);
            if (tmpLocation != null) {
                return tmpLocation;
            }
        }

        return null;
    }

    private LocationListener mLocationListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        // Enable and disable events are forwarded for any provider, without saying which one.
        @Override
        public void onProviderEnabled(String provider) {
            mListener.onLocationProviderStatusChanged(true);

        }

        @Override
        public void onProviderDisabled(String provider) {
            mListener.onLocationProviderStatusChanged(false);

        }

        @Override
        public void onLocationChanged(Location location) {
            mLastKnownLocation = location;
            mListener.onLocationChanged(mLastKnownLocation);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The passive provider only delivers fixes that other requests produce, and callbacks
            // run on the main looper whatever thread calls onResume.
            mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
                    mLocationUpdatesTimeMil, mLocationUpdatesDistanceM,
                    mLocationListener, Looper.getMainLooper());
        } catch (Exception ex) {
            logger.error("cant requestLocationUpdates"+ex);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Unregisters the same listener object that onResume registered, so no callbacks
            // arrive while paused.
            mLocationManager.removeUpdates(mLocationListener);
        } catch (Exception ex) {
            logger.error("cant removeUpdates "+ex);
        }
    }

    public interface LocationChangedListener {
        void onLocationProviderStatusChanged(boolean enabled);
        void onLocationChanged(Location location);
    }
}
