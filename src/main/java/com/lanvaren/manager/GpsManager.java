package com.lanvaren.manager;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

/**
 * Single holder of the user's position, fed by Android's LocationManager from the GPS and network
 * providers that are enabled. Each getGpsManager call (re)arms the updates, so fetching it again
 * after stopUsingGPS starts listening again.
 */
public class GpsManager implements LocationListener {

    private static GpsManager gpsManager;

    // Minimum time (ms) and distance (m) between two updates
    private static final long MIN_TIME_BW_UPDATES = 60 * 1000;
    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

    private LocationManager locationManager;
    private Location location;
    private boolean canGetLocation = false;
    private boolean listening = false;

    private GpsManager(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized GpsManager getGpsManager(Context context) {
        if (gpsManager == null) {
            gpsManager = new GpsManager(context);
        }
        gpsManager.startUsingGPS();
        return gpsManager;
    }

    /**
     * canGetLocation is true when at least one of the two providers is enabled. The updates are
     * requested only once until stopUsingGPS.
     */
    private synchronized void startUsingGPS() {
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        canGetLocation = isGPSEnabled || isNetworkEnabled;
        if (!listening && canGetLocation) {
            try {
                if (isNetworkEnabled) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                            MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this, Looper.getMainLooper());
                }
                if (isGPSEnabled) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this, Looper.getMainLooper());
                }
                listening = true;
            } catch (SecurityException e) {
                Log.e(getClass().getSimpleName(), "startUsingGPS: " + e.toString());
                canGetLocation = false;
            }
        }
        if (location == null) {
            location = getLastKnownLocation();
        }
    }

    // The GPS fix is preferred to the network one.
    private Location getLastKnownLocation() {
        Location lastKnown = null;
        try {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                lastKnown = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (lastKnown == null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                lastKnown = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException e) {
            Log.e(getClass().getSimpleName(), "getLastKnownLocation: " + e.toString());
        }
        return lastKnown;
    }

    public synchronized void stopUsingGPS() {
        locationManager.removeUpdates(this);
        listening = false;
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    /**
     * 0 while no position is known.
     */
    public synchronized double getLatitude() {
        return location != null ? location.getLatitude() : 0;
    }

    public synchronized double getLongitude() {
        return location != null ? location.getLongitude() : 0;
    }

    /**
     * The last fix, looked up again from the providers while none has arrived.
     */
    public synchronized Location getLocation() {
        if (location == null) {
            location = getLastKnownLocation();
        }
        return location;
    }

    /**
     * The last fix as held, without any lookup; null while none is known.
     */
    public synchronized Location getLocationVar() {
        return location;
    }

    @Override
    public synchronized void onLocationChanged(Location newLocation) {
        location = newLocation;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
