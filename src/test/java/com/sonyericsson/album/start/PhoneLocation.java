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
 * Where the phone is: {@code --location LAT,LON} gives the phone a GPS fix at that place, and the
 * user has granted the app the location access it asks for. The GPS answers a request for an
 * update with the fix, as a phone with a fix does; the geocoder names the town and country of a
 * point from the places it knows.
 */
public final class PhoneLocation {

    /** The places the geocoder knows: name, latitude, longitude and country code. */
    private static final String[] PLACES = {
        "Stockholm,59.33,18.07,SE", "Gothenburg,57.71,11.97,SE", "Malmö,55.60,13.00,SE",
        "Lund,55.70,13.19,SE", "Oslo,59.91,10.75,NO", "Copenhagen,55.68,12.57,DK",
        "Helsinki,60.17,24.94,FI", "London,51.51,-0.13,GB", "Paris,48.86,2.35,FR",
        "Berlin,52.52,13.40,DE", "Munich,48.14,11.58,DE", "Amsterdam,52.37,4.90,NL",
        "Brussels,50.85,4.35,BE", "Zurich,47.38,8.54,CH", "Vienna,48.21,16.37,AT",
        "Prague,50.08,14.44,CZ", "Warsaw,52.23,21.01,PL", "Madrid,40.42,-3.70,ES",
        "Barcelona,41.39,2.17,ES", "Lisbon,38.72,-9.14,PT", "Rome,41.90,12.50,IT",
        "Milan,45.46,9.19,IT", "Athens,37.98,23.73,GR", "Istanbul,41.01,28.98,TR",
        "Moscow,55.76,37.62,RU", "Cairo,30.04,31.24,EG", "Nairobi,-1.29,36.82,KE",
        "Cape Town,-33.92,18.42,ZA", "Dubai,25.20,55.27,AE", "Mumbai,19.08,72.88,IN",
        "Delhi,28.61,77.21,IN", "Bangkok,13.76,100.50,TH", "Singapore,1.35,103.82,SG",
        "Beijing,39.90,116.41,CN", "Shanghai,31.23,121.47,CN", "Seoul,37.57,126.98,KR",
        "Tokyo,35.68,139.69,JP", "Osaka,34.69,135.50,JP", "Kyoto,35.01,135.77,JP",
        "Sydney,-33.87,151.21,AU", "Melbourne,-37.81,144.96,AU", "Auckland,-36.85,174.76,NZ",
        "New York,40.71,-74.01,US", "Chicago,41.88,-87.63,US", "San Francisco,37.77,-122.42,US",
        "Los Angeles,34.05,-118.24,US", "Toronto,43.65,-79.38,CA", "Vancouver,49.28,-123.12,CA",
        "Mexico City,19.43,-99.13,MX", "São Paulo,-23.55,-46.63,BR", "Buenos Aires,-34.60,-58.38,AR",
    };

    /** How far from a known place a point is still named after it, in metres. */
    private static final float PLACE_RADIUS = 50000;

    private static Location sFix;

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
        at(Double.parseDouble(place[0]), Double.parseDouble(place[1]));
        System.out.println("== phone at " + place[0] + "," + place[1]);
    }

    /**
     * Puts the phone at a place, with its GPS on and the location access granted.
     *
     * @param latitude the latitude
     * @param longitude the longitude
     */
    public static void at(double latitude, double longitude) {
        sFix = new Location(LocationManager.GPS_PROVIDER);
        sFix.setLatitude(latitude);
        sFix.setLongitude(longitude);
        sFix.setTime(System.currentTimeMillis());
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

    /** The phone's geocoder: names the known place nearest to a point, in the phone's language. */
    @Implements(Geocoder.class)
    public static class Geocoding {

        /** The phone has a geocoder. */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /** The address of the known place nearest to the point, or none when no place is near. */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            List<Address> addresses = new ArrayList<Address>();
            String[] nearest = null;
            float nearestDistance = PLACE_RADIUS;
            float[] distance = new float[1];
            for (String place : PLACES) {
                String[] p = place.split(",");
                Location.distanceBetween(latitude, longitude, Double.parseDouble(p[1]),
                        Double.parseDouble(p[2]), distance);
                if (distance[0] <= nearestDistance) {
                    nearest = p;
                    nearestDistance = distance[0];
                }
            }
            if (nearest != null && maxResults > 0) {
                Address address = new Address(Locale.getDefault());
                address.setLocality(nearest[0]);
                address.setCountryCode(nearest[3]);
                address.setCountryName(new Locale("", nearest[3]).getDisplayCountry());
                addresses.add(address);
            }
            return addresses;
        }
    }
}
