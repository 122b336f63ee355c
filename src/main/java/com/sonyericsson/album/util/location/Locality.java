package com.sonyericsson.album.util.location;

import android.location.Address;
import android.text.TextUtils;

import com.sonyericsson.album.debug.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Contains information to map a country and city to a Locality ID (where
 * country and city are assumed to cover a geographically small area).
 */
public class Locality {
    /**
     * Pattern used to find a substring inside an address line string with
     * a city name inside.
     */
    private static final String PATTERN_ADDRESS_LINE = "(^[\\d ]*)(.*)";

    /**
     * Group 2 is everything after the leading digits and spaces. For "123 45 Stockholm" it starts
     * at index 7, giving "Stockholm".
     */
    private static final int PATTERN_ADDRESS_LINE_CITY_ID = 2;

    /**
     * City.
     */
    private final String mCity;

    /**
     * Country code.
     */
    private final String mCountryCode;

    /**
     * Country.
     */
    private final String mCountry;

    /**
     * The ID in the database (null if not stored).
     */
    private final Long mId;

    /**
     * Debug helper method to dump all the address fields.
     *
     * @param address the address
     */
    public void logAddress(Address address) {
        Logger.d("--- ADDRESS ---");
        Logger.d("Country name: " + address.getCountryName());
        Logger.d("Country code: " + address.getCountryCode());
        Logger.d("Locality: " + address.getLocality());
        Logger.d("Sub locality: " + address.getSubLocality());
        Logger.d("Admin area: " + address.getAdminArea());
        Logger.d("Sub admin area: " + address.getSubAdminArea());
        Logger.d("Thoroughfare: " + address.getThoroughfare());
        Logger.d("Sub thoroughfare: " + address.getSubThoroughfare());
        Logger.d("Postal code: " + address.getPostalCode());
        Logger.d("Feature name: " + address.getFeatureName());
        Logger.d("Premises: " + address.getPremises());

        // getMaxAddressLineIndex() is -1 when there are no lines, so the loop then logs nothing.
        int maxLines = address.getMaxAddressLineIndex();
        for (int i = 0; i <= maxLines; i++) {
            Logger.d("AddressLine (" + i + "): " + address.getAddressLine(i));
        }
    }

    /**
     * Constructs a Locality based on the provided address.
     *
     * @param address the address (if <code>null</code> an empty/invalid
     *            object will be created instead)
     */
    public Locality(Address address) {
        String country;
        String countryCode;
        String city;

        if (address != null) {
            country = address.getCountryName();
            countryCode = address.getCountryCode();
            city = address.getLocality();
            // Fallback order: locality, then sub-locality, then sub-admin area, then an address
            // line. The first non-empty value wins.
            if (TextUtils.isEmpty(city)) {
                city = address.getSubLocality();
                if (TextUtils.isEmpty(city)) {
                    city = address.getSubAdminArea();
                    if (TextUtils.isEmpty(city)) {
                        // Last resort, look at address line, (almost) all
                        // location provider cities are found there.
                        city = getCityNameFromAddressLine(getAddressLineWithCity(address));
                    }
                }
            }
        } else {
            country = null;
            countryCode = null;
            city = null;
        }

        // Nulls become "" so the getters never return null and isValid() can call length() safely.
        mCountryCode = countryCode == null ? "" : countryCode;
        mCity = city == null ? "" : city;
        mCountry = country == null ? "" : country;
        // Built from an Address, the object is not stored yet, so it has no ID.
        mId = null;
    }

    /**
     * Constructs an empty/invalid Locality.
     *
     * @return the new Locality
     */
    public static Locality newInstance() {
        return new Locality(null);
    }

    /**
     * Constructor.
     *
     * @param city the city name (must not be <code>null</code>)
     * @param country the country name (must not be <code>null</code>)
     * @param countryCode the country code (must not be <code>null</code>)
     * @param id the database ID
     */
    protected Locality(String city, String country, String countryCode, Long id) {
        // Unlike the Address constructor, nulls are rejected here rather than turned into "".
        if (city == null || country == null || countryCode == null) {
            throw new IllegalArgumentException("Illegal arguments");
        }
        mCountryCode = countryCode;
        mCity = city;
        mCountry = country;
        mId = id;
    }

    /**
     * Get the city name.
     *
     * @return the city
     */
    public String getCity() {
        return mCity;
    }

    /**
     * Get the country name.
     *
     * @return the country name
     */
    public String getCountry() {
        return mCountry;
    }

    /**
     * Get the ISO 3166-1 code of the country.
     *
     * @return The country code. "" if not found.
     */
    public String getCountryCode() {
        return mCountryCode;
    }

    /**
     * Check if this Locality is valid, i.e. has a country name set.
     *
     * @return true if this has values set, false otherwise
     */
    public boolean isValid() {
        // Only the country decides validity; an empty city still counts as valid.
        return mCountry.length() > 0;
    }

    /**
     * Check if this Locality has an ID type, i.e. has been stored in the
     * database. This need not be the same as {@link #isValid()}.
     *
     * @return <code>null</code> if invalid, else the ID
     */
    public Long getId() {
        return mId;
    }

    /**
     * Get an address line that contains a city name.
     *
     * @param address The address object.
     * @return A line, or <code>null</code> if no line was found.
     */
    private static String getAddressLineWithCity(Address address) {
        String addressLine = null;
        String country = address.getCountryName();

        // Without a country name there is nothing to skip, so no line is chosen and the city stays
        // null.
        if (!TextUtils.isEmpty(country)) {
            // Scans from the last line backwards and takes the first non-null line that is not the
            // country name. Example: for lines ["Main St 1", "123 45 Stockholm", "Sweden"] with
            // country "Sweden", it returns "123 45 Stockholm".
            for (int i = address.getMaxAddressLineIndex(); i >= 0; i--) {
                String line = address.getAddressLine(i);
                if (line != null && !line.equals(country)) {
                    addressLine = line;
                    break;
                }
            }
        }

        return addressLine;
    }

    /**
     * Extract city from address line.
     *
     * @param addressLine The address line.
     * @return The city name, or <code>null</code> if not found.
     */
    private static String getCityNameFromAddressLine(String addressLine) {
        String city = null;
        if (!TextUtils.isEmpty(addressLine)) {
            Pattern pattern = Pattern.compile(PATTERN_ADDRESS_LINE);
            Matcher matcher = pattern.matcher(addressLine);
            // Both groups may match empty text at the start, so find() succeeds on any non-empty
            // line. A line without leading digits is returned whole, and a line of only digits and
            // spaces gives "".
            if (matcher.find()) {
                city = addressLine.substring(
                        matcher.start(PATTERN_ADDRESS_LINE_CITY_ID), addressLine.length());
            }
        }

        return city;
    }

}
