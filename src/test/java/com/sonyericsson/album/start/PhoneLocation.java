package com.sonyericsson.album.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Where the phone is: {@code --location LAT,LON,CC} gives the phone a GPS fix at that place, its
 * geocoder names the country CC for it, and the user has granted the app the location access it
 * asks for. The GPS answers a request for an update with the fix, as a phone with a fix does.
 */
public final class PhoneLocation {

    private static Location sFix;

    private static String sCountry;

    private PhoneLocation() {
    }

    /**
     * Takes the {@code --location} option out of the driver's arguments and puts the phone there.
     *
     * @param args the driver's arguments; the option read here is removed
     */
    public static void setUp(List<String> args) {
        int i = args.indexOf("--location");
        if (i < 0 || i == args.size() - 1) {
            return;
        }
        String[] place = args.get(i + 1).split(",");
        args.subList(i, i + 2).clear();
        at(Double.parseDouble(place[0]), Double.parseDouble(place[1]), place[2]);
        System.out.println("== phone at " + place[0] + "," + place[1] + " in " + place[2]);
    }

    /**
     * Puts the phone at a place of a country, with its GPS on and the location access granted.
     *
     * @param latitude the latitude
     * @param longitude the longitude
     * @param country the country's ISO code the geocoder names for the place
     */
    public static void at(double latitude, double longitude, String country) {
        sFix = new Location(LocationManager.GPS_PROVIDER);
        sFix.setLatitude(latitude);
        sFix.setLongitude(longitude);
        sFix.setTime(System.currentTimeMillis());
        sCountry = country;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** The phone's GPS: a request for one update is answered with the fix it has. */
    @Implements(LocationManager.class)
    public static class Gps extends ShadowLocationManager {

        /** Registers the request and, with a fix, delivers it. */
        @Implementation
        @Override
        protected void requestSingleUpdate(String provider, LocationListener listener, Looper looper) {
            super.requestSingleUpdate(provider, listener, looper);
            if (sFix != null && sFix.getProvider().equals(provider) && isProviderEnabled(provider)) {
                simulateLocation(new Location(sFix));
            }
        }
    }

    /** The phone's geocoder: names the country of the place of the fix. */
    @Implements(Geocoder.class)
    public static class Geocoding {

        /** The address of the fix's place, or none for another place. */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            List<Address> addresses = new ArrayList<Address>();
            if (sFix != null && sFix.getLatitude() == latitude && sFix.getLongitude() == longitude) {
                Address address = new Address(Locale.ROOT);
                address.setCountryCode(sCountry);
                addresses.add(address);
            }
            return addresses;
        }
    }
}
