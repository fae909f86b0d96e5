package com.j2.fax.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.j2.fax.Main;

import java.util.List;
import java.util.Locale;

/**
 * Where the device is: the last known location (when the app may read it) and the country derived
 * from it, from the mobile network, or from the locale.
 */
public class GoogleApiClientHelper {

    private static final String LOG_TAG = "GoogleApiClientHelper";
    private static Location lastLocation;

    /**
     * Remembers the last location the platform knows, if location permission was given.
     */
    public static void getLastLocation(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }
        try {
            Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            }
            if (location != null) {
                lastLocation = location;
            }
        } catch (SecurityException | IllegalArgumentException e) {
            Log.d(LOG_TAG, "no last location: " + e);
        }
    }

    /**
     * Upper-case ISO country of the device: from the last location, else the mobile network,
     * else the locale.
     */
    public static String getCountryCode(Activity activity) {
        if (lastLocation != null && Geocoder.isPresent()) {
            try {
                List<Address> addresses = new Geocoder(activity, Locale.getDefault())
                        .getFromLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty() && addresses.get(0).getCountryCode() != null) {
                    return addresses.get(0).getCountryCode().toUpperCase(Locale.US);
                }
            } catch (Exception e) {
                Log.d(LOG_TAG, "geocoder: " + e);
            }
        }
        TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getNetworkCountryIso() != null
                && telephonyManager.getNetworkCountryIso().length() == 2) {
            return telephonyManager.getNetworkCountryIso().toUpperCase(Locale.US);
        }
        return Main.getCountryCode();
    }

    /**
     * The app-indexing service is not part of this build: the start of viewing the page goes to
     * the log.
     */
    public static void startAppIndexApi(Activity activity, String actionType, String title, Uri appUri) {
        Log.i(LOG_TAG, "app index start " + actionType + " " + title + " " + appUri);
    }

    /**
     * Counterpart of startAppIndexApi; goes to the log.
     */
    public static void endAppIndexApi(Activity activity, String actionType, String title, Uri appUri) {
        Log.i(LOG_TAG, "app index end " + actionType + " " + title + " " + appUri);
    }
}
