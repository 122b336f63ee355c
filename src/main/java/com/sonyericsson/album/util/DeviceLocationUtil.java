/*
 * Finds the device's country as a lowercase two-letter code: it reads the SIM country first and,
 * only when that is empty, reverse-geocodes the newest last-known fix across all location
 * providers. The fallback needs the location permission group to be granted; security and I/O
 * failures are logged and end in null, as does finding nothing in either source.
 */
package com.sonyericsson.album.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.util.permission.AlbumPermissions;
import com.sonyericsson.album.util.permission.AlbumRuntimePermissions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Utility for retrieving device location.
 */
public class DeviceLocationUtil {

    /**
     * Get the ISO 3166-1 alpha-2 two letter country code.
     *
     * @param context The application context.
     * @return Country code or null.
     */
    public static String getCountryCode(Context context) {
        // The SIM value wins whenever it is non-empty, so the slower location and geocoder path is
        // skipped.
        String countryCode = getCountryCodeFromSimProvider(context);

        if (TextUtils.isEmpty(countryCode)) {
            countryCode = getCountryCodeFromLastKnownLocation(context);
        }

        // Lowercasing with Locale.US keeps the result independent of the device locale, e.g. "SE"
        // becomes "se"; an empty or null code becomes null.
        return TextUtils.isEmpty(countryCode) ? null : countryCode.toLowerCase(Locale.US);
    }

    private static String getCountryCodeFromSimProvider(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager)context
                .getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getSimCountryIso();
    }

    private static String getCountryCodeFromLastKnownLocation(Context context) {
        String countryCode = null;
        LocationManager mlLocationManager = (LocationManager)context.getSystemService(
                Context.LOCATION_SERVICE);

        try {
            List<String> providers = mlLocationManager.getAllProviders();
            if (providers != null) {
                // Permission group 2 holds the location permissions
                String[] permissionsToCheck = AlbumRuntimePermissions.get(context, 2);
                // Without the permissions, the method returns before asking any provider for a
                // location.
                if (!AlbumPermissions.arePermissionsGranted(context, permissionsToCheck)) {
                    return null;
                }

                Location bestLocation = null;
                for (String provider : providers) {
                    Location location = mlLocationManager.getLastKnownLocation(provider);
                    if (location != null) {
                        // A later provider's fix replaces the current best only if it is strictly
                        // newer, so on equal timestamps the earlier provider's fix is kept.
                        if (bestLocation == null || isStaleLocation(bestLocation, location)) {
                            bestLocation = location;
                        }
                    }
                }

                if (bestLocation != null) {
                    double latitude = bestLocation.getLatitude();
                    double longitude = bestLocation.getLongitude();

                    if (Utils.isValidLocation(latitude, longitude)) {
                        Geocoder myLocation = new Geocoder(context);
                        // Only one address is requested, and only its country code is used; a
                        // geocoder I/O failure is caught below.
                        List<Address> addresses = myLocation.getFromLocation(latitude, longitude, 1);

                        if (addresses != null && !addresses.isEmpty()) {
                            Address address = addresses.get(0);
                            countryCode = address.getCountryCode();
                        }
                    }
                }
            }
        } catch (SecurityException e) {
            Logger.d("Security exception while checking device location", e);
        } catch (IOException e) {
            Logger.d("I/O exception while checking device location", e);
        }

        return countryCode;
    }

    @SuppressLint("NewApi")
    private static boolean isStaleLocation(Location location, Location newLocation) {
        // From API 17, the elapsed-realtime clock is compared because wall-clock changes do not
        // affect it; older releases fall back to the fix's UTC time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return location.getElapsedRealtimeNanos() < newLocation.getElapsedRealtimeNanos();
        }
        return location.getTime() < newLocation.getTime();
    }
}
