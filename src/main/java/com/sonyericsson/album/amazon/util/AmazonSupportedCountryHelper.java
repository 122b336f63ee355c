/*
 * Downloads a JSON list of supported countries over HTTP through a process-wide response cache and
 * answers lookups from it: the list of country codes, and per-country "learn more" and apps page
 * URLs chosen from the signed-in location, falling back to US entries. Each public lookup fetches
 * and parses the document again, and parseJsonForUrl fetches twice, once more inside
 * getPrimaryCountry, so the installed HttpResponseCache may answer repeats within the max-age. The
 * "version" field decides the layout: below 1.1 the older layout is read, otherwise arrays of
 * single-key objects. The class also reads and writes the sign-in location and location check
 * flags in AmazonSettings.
 */
package com.sonyericsson.album.amazon.util;

import android.content.Context;
import android.net.http.HttpResponseCache;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.sonyericsson.album.amazon.debug.logging.Logger;
import com.sonyericsson.album.amazon.settings.AmazonSettings;
import com.sonyericsson.album.settings.BooleanValue;
import com.sonyericsson.album.settings.StringValue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for loading and extracting list of supported countries.
 */
public class AmazonSupportedCountryHelper {

    private static final String GET_COUNTRIES_LIST_URL =
            "https://countries.example/clouddrive-supported-countries-v1-1.json";

    /**
     * System property that, when set, names the URL of the list used instead of
     * GET_COUNTRIES_LIST_URL, e.g. that of a replacement of the list's host on this machine.
     */
    public static final String COUNTRIES_LIST_PROPERTY = "album.amazon.countries.url";

    private static final String DEFAULT_COUNTRY_CODE = "US";
    private static final String COUNTRIES_LIST_KEY = "cloudDriveSupportedCountries";
    private static final String VERSION_KEY = "version";
    private static final String LEARN_MORE_KEY = "learnMore";
    private static final String APPS_PAGE_KEY = "appsPage";

    private static final String WEB_LINK = "links";
    private static final String CACHE_DIR_NAME = "amazonCountryList";
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes; the L suffix makes the product a long.
     */
    private static final long CACHE_SIZE = 10L * 1024 * 1024; // Bytes, => 10MB
    /**
     * 24 * 60 * 60 = 86400, so the header value is "max-age=86400".
     */
    private static final String MAX_AGE = "max-age=" + 24 * 60 * 60; // seconds, => 24h
    private static final String PRIMARY_COUNTRY_KEY = "primaryCountry";

    /**
     * Creates a URL connection for retrieving the amazon supported country list.
     */
    private static HttpURLConnection createConnection() throws IOException {
        // The system property is read on every connection, so a change takes effect on the next
        // fetch.
        URL url = new URL(System.getProperty(COUNTRIES_LIST_PROPERTY, GET_COUNTRIES_LIST_URL));
        HttpURLConnection connect = (HttpURLConnection)url.openConnection();
        connect.setUseCaches(true);
        connect.setRequestMethod("GET");
        // Sends the one-day max-age as a request header, so a cached response up to 86400 seconds
        // old may be accepted without a new download.
        connect.addRequestProperty("Cache-Control", MAX_AGE);
        return connect;
    }

    /**
     * Returns the whole response body as one string. The cache is installed before the connection
     * is created so this request can use it. The finally block flushes the cache and disconnects
     * even when reading fails. Any IOException goes to the caller, which logs it and returns an
     * empty or null result.
     */
    private static String fetch(Context context) throws IOException {
        final String response;

        final HttpResponseCache cache = installCache(context);
        final HttpURLConnection connection = createConnection();

        connection.connect();
        try {
            try (InputStream in = connection.getInputStream()) {
                response = readInputStream(in);
            }
        } finally {
            // installCache returns null when installing failed, and then there is nothing to
            // flush.
            if (cache != null) {
                cache.flush();
            }
            connection.disconnect();
        }

        return response;
    }

    /**
     * Returns app url.
     * @param context Context.
     * @return url.
     */
    @WorkerThread
    public static String getAppPageUrl(Context context) {
        return parseJsonForUrl(context, APPS_PAGE_KEY);
    }

    /**
     * Returns supported countries list.
     * @param context Context.
     * @return countries list.
     */
    @WorkerThread
    public static ArrayList<String> getCountries(Context context) {
        // Never returns null: any fetch or JSON error is logged and the list built so far is
        // returned, which is empty if the error came before the loop.
        ArrayList<String> countries = new ArrayList<>();
        try {
            int i;
            String response = fetch(context);
            float version = getJsonVersion(response);
            // A missing or unreadable version counts as 1.0, the old layout, where the array holds
            // plain strings such as "US". From 1.1 on, each element is an object whose first key
            // is the code, e.g. [{"SE":{...}}] gives "SE".
            if (version < 1.1f) {
                JSONObject jsonObject = new JSONObject(response);
                JSONArray supportedCountries = jsonObject.getJSONArray(COUNTRIES_LIST_KEY);
                for (i = 0; i < supportedCountries.length(); ++i) {
                    countries.add(supportedCountries.getString(i));
                }
            } else {
                JSONObject jsonObject = new JSONObject(response);
                JSONArray supportedCountries = jsonObject.getJSONArray(COUNTRIES_LIST_KEY);
                for (i = 0; i < supportedCountries.length(); ++i) {
                    // Only the first key of each element is used as the country code.
                    countries.add(supportedCountries.getJSONObject(i).keys().next());
                }
            }
        } catch (JSONException|IOException e) {
            Logger.e(e.getMessage());
        }
        return countries;
    }

    /**
     * Parses the full response a second time just to read the version. The value is a string
     * parsed as a float, e.g. "1.1" gives 1.1f, which is not below 1.1f and so selects the new
     * layout; a missing key or bad number leaves the 1.0 default.
     */
    private static float getJsonVersion(String inputStream) {
        float version = 1.0f;
        try {
            JSONObject jsonObject = new JSONObject(inputStream);
            String stringVersion = jsonObject.getString(VERSION_KEY);
            version = Float.valueOf(stringVersion);
        } catch (NumberFormatException|JSONException e) {
            Logger.e(e.getMessage());
        }
        return version;
    }

    /**
     * Returns learn more url.
     * @param context Context.
     * @return url.
     */
    @WorkerThread
    public static String getLearnMoreUrl(Context context) {
        return parseJsonForUrl(context, LEARN_MORE_KEY);
    }

    /**
     * Resolves the primary country of the sign in location. Returns null if the location is not
     * in the list or the list could not be read.
     */
    private static String getPrimaryCountry(Context context) {
        // The stored sign-in location defaults to "US" here, unlike getSignInLocation, which
        // defaults to an empty string.
        AmazonSettings settings = new AmazonSettings(context);
        final String country_ = settings.get("sign_in_location",
                new StringValue(DEFAULT_COUNTRY_CODE)).get();
        String country = null;
        try {
            String response = fetch(context);
            float version = getJsonVersion(response);
            // The old layout has no primary country mapping, so the stored location is returned
            // unchanged.
            if (version < 1.1f) {
                return country_;
            }
            JSONObject jsonObject = new JSONObject(response);
            JSONArray supportedCountries = jsonObject.getJSONArray(COUNTRIES_LIST_KEY);

            // The loop does not stop at a match, so if several entries carry the same code the
            // last one wins. A location absent from the list leaves country null. Example:
            // {"AT":{"primaryCountry":"DE"}} with location "AT" yields "DE".
            for (int i = 0; i < supportedCountries.length(); ++i) {
                JSONObject cou = supportedCountries.getJSONObject(i);
                if (cou.keys().next().equals(country_)) {
                    // isNull is true both when primaryCountry is absent and when it is JSON null;
                    // either way the location is its own primary country.
                    if (cou.getJSONObject(country_).isNull(PRIMARY_COUNTRY_KEY)) {
                        return country_;
                    }
                    country = cou.getJSONObject(country_).getString(PRIMARY_COUNTRY_KEY);
                }
            }
        } catch (IOException|JSONException e) {
            Logger.e(e.getMessage());
        }
        return country;
    }

    /**
     * Returns user selected Location during Sign in.
     * @param context Context.
     * @return selected location.
     */
    public static String getSignInLocation(final Context context) {
        AmazonSettings settings = new AmazonSettings(context);
        return settings.get("sign_in_location", new StringValue("")).get();
    }

    /**
     * Reuses a cache already installed in the process, even one with another directory or size;
     * otherwise installs one under the app cache directory. Returns null if installing throws.
     */
    private static HttpResponseCache installCache(Context context) {
        HttpResponseCache response = HttpResponseCache.getInstalled();
        if (response != null) {
            return response;
        }
        try {
            response = HttpResponseCache.install(new File(context.getCacheDir(),
                    CACHE_DIR_NAME), CACHE_SIZE);
        } catch (IOException e) {
            Logger.e(e.getMessage());
        }
        return response;
    }

    /**
     * Check if location check is completed.
     * @param context Context.
     * @return boolean.
     */
    public static boolean isLocationCheckCompleted(Context context) {
        AmazonSettings settings = new AmazonSettings(context);

        return settings.get("location_check_ok", new BooleanValue(false)).get();
    }

    /**
     * Check if location check is done for the first time.
     * @param context Context.
     * @return boolean.
     */
    public static boolean isLocationCheckUnknown(Context context) {
        AmazonSettings settings = new AmazonSettings(context);

        return settings.get("key_location_unknown", new BooleanValue(false)).get();
    }

    /**
     * Resolves a URL of the given kind for the primary country, using US when that is null or
     * empty. Any fetch or JSON error is logged and leaves url as set so far, null if nothing was
     * read.
     */
    private static String parseJsonForUrl(Context context, String type) {
        String url = null;
        String country = getPrimaryCountry(context);
        if (TextUtils.isEmpty(country)) {
            country = DEFAULT_COUNTRY_CODE;
        }
        try {
            String response = fetch(context);
            JSONObject jsonObject = new JSONObject(response);
            float version = getJsonVersion(response);
            if (version < 1.1f) {
                if (jsonObject.isNull(country)) {
                    // If the US entry is also missing, getJSONObject throws and the method returns
                    // null.
                    url = jsonObject.getJSONObject(DEFAULT_COUNTRY_CODE).getString(type);
                } else if (jsonObject.getJSONObject(country).isNull(type)) {
                    url = jsonObject.getJSONObject(DEFAULT_COUNTRY_CODE).getString(type);
                } else {
                    url = jsonObject.getJSONObject(country).getString(type);
                }
            } else {
                // In the new layout, links is an array of single-key objects keyed by country
                // code, and only the first entry whose key matches is used.
                JSONArray links = jsonObject.getJSONArray(WEB_LINK);
                for (int i = 0; i < links.length(); i++) {
                    JSONObject child = links.getJSONObject(i);
                    if (!child.keys().next().equals(country)) {
                        continue;
                    }
                    url = child.getJSONObject(country).getString(type);
                    if (!URLUtil.isNetworkUrl(url)) {
                        // Element 0 of links is read as the US entry.
                        url = links.getJSONObject(0).getJSONObject(DEFAULT_COUNTRY_CODE)
                                .getString(type);
                    }
                    break;
                }
                // Reached with url still empty when no entry matched the country.
                if (TextUtils.isEmpty(url)) {
                    url = links.getJSONObject(0).getJSONObject(DEFAULT_COUNTRY_CODE).getString(type);
                }
            }
        } catch (JSONException|IOException e) {
            Logger.e(e.getMessage());
        }
        return url;
    }

    /**
     * readLine drops line terminators, so lines are joined without newlines; JSON stays valid
     * because raw newlines may only appear between tokens.
     */
    private static String readInputStream(InputStream inputStream) throws IOException {
        StringBuilder response = new StringBuilder();
        BufferedReader responseReader = new BufferedReader(
                new InputStreamReader(inputStream, "UTF-8"));
        String tempResponse;
        while ((tempResponse = responseReader.readLine()) != null) {
            response.append(tempResponse);
        }
        return response.toString();
    }

    /**
     * Set location check completed.
     * @param context Context.
     */
    public static void setLocationCheckCompleted(Context context) {
        AmazonSettings settings = new AmazonSettings(context);

        settings.set("location_check_ok", new BooleanValue(true), true);
    }

    /**
     * Set location check unknown.
     * @param context Context.
     * @param unknown boolean.
     */
    public static void setLocationCheckUnknown(Context context, final boolean unknown) {
        AmazonSettings settings = new AmazonSettings(context);
        settings.set("key_location_unknown", new BooleanValue(unknown), true);
    }

    /**
     * Set User selected Location during Sign in.
     * @param context Context.
     * @param location Location string.
     */
    public static void setSignInLocation(Context context, String location) {
        AmazonSettings settings = new AmazonSettings(context);
        // getPrimaryCountry and getSignInLocation read this same key.
        settings.set("sign_in_location", new StringValue(location), true);

    }
}
