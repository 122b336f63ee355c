/*
 * Checks how GeoNameSearch turns a photo's coordinates into a city and country. Each test builds a
 * search whose Geocoder shadow holds fixed addresses, runs it, then drains the main looper so the
 * posted result reaches the callback fields. setUp makes AsyncTask work run inline, so the
 * background lookup finishes inside search() and only the callback delivery waits for the looper.
 * The tests also ask LocationProviderFacade whether a found place was written to the provider;
 * writing follows the boolean passed to search().
 */
package com.sonyericsson.album.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Looper;

import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.album.util.location.LocationProviderFacade;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

/**
 * The place name of a photo: looked up in the location provider the manifest declares, else
 * through the Geocoder, and stored for the next lookup.
 */
@RunWith(RobolectricTestRunner.class)
// The album application class is not in the build yet; the manifest's providers are still
// installed. Drop this once AlbumApplication compiles.
public class GeoNameSearchTest {

    /**
     * Coordinates of the place the Geocoder is primed to know; the same pair, with the default
     * locale string, is passed to isLocationInProvider to look for the stored entry.
     */
    private static final double LATITUDE = 55.7047;
    private static final double LONGITUDE = 13.191;

    private Context mContext;
    /**
     * JUnit makes a new instance for each test, so these start as null and false in every test;
     * the first test clears mCity by hand to tell its two results apart.
     */
    private String mCity;
    private String mCountry;
    private Uri mFailedUri;
    private boolean mFailed;

    /**
     * Passed to every search built here; it only records what it receives, so the tests assert
     * after idling the looper.
     */
    private final GeoNameSearch.Callback mCallback = new GeoNameSearch.Callback() {
        @Override
        public void onSearchSuccessful(String city, String country) {
            mCity = city;
            mCountry = country;
        }

        @Override
        public void onSearchFailed(Uri uri) {
            mFailed = true;
            mFailedUri = uri;
        }
    };

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // The background half of the search runs at once; its result is posted to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
    }

    @After
    public void tearDown() {
        // Puts back the default executor so the inline one does not carry over into later tests.
        ShadowPausedAsyncTask.reset();
    }

    /**
     * The content URI is set because a failed search reports the item's URI, which the failure
     * test compares.
     */
    private static AlbumItem photoAt(double latitude, double longitude) {
        AlbumItem item = AlbumItem.newLocalInstance("/sdcard/DCIM/100ANDRO/DSC_0001.JPG",
                "image/jpeg", 1000L, 640, 480, 0, MediaType.IMAGE);
        item.setLatitude(latitude);
        item.setLongitude(longitude);
        item.setContentUri(Uri.parse("content://media/external/images/media/7"));
        return item;
    }

    /** A search whose Geocoder answers the given addresses. */
    private GeoNameSearch searchWithGeocoder(List<Address> addresses) {
        GeoNameSearch search = new GeoNameSearch(mContext, mCallback);
        // The search makes its own Geocoder, so the test reads the private mGeocoder field to
        // prime its shadow; an empty list means fromLocation returns no address.
        Geocoder geocoder = ReflectionHelpers.getField(search, "mGeocoder");
        shadowOf(geocoder).setFromLocation(addresses);
        return search;
    }

    /**
     * Only locality, country name and country code are filled in; the tests assert on the first
     * two.
     */
    private static Address address(String city, String country, String code) {
        Address address = new Address(Locale.getDefault());
        address.setLocality(city);
        address.setCountryName(country);
        address.setCountryCode(code);
        return address;
    }

    @Test
    public void geocodedPlaceIsReportedStoredAndFoundAgainWithoutGeocoder() {
        ContentResolver resolver = mContext.getContentResolver();
        // Precondition: nothing is stored for these coordinates yet, so a later true can only come
        // from this search.
        assertFalse(LocationProviderFacade.isLocationInProvider(resolver, LATITUDE, LONGITUDE,
                Locale.getDefault().toString()));

        searchWithGeocoder(Collections.singletonList(address("Lund", "Sweden", "SE")))
                .search(photoAt(LATITUDE, LONGITUDE), true);
        // Runs the posted result on the main looper; without it the callback fields would still be
        // empty.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Lund", mCity);
        assertEquals("Sweden", mCountry);
        assertTrue(LocationProviderFacade.isLocationInProvider(resolver, LATITUDE, LONGITUDE,
                Locale.getDefault().toString()));

        // The Geocoder now knows nothing; the stored place answers.
        mCity = null;
        searchWithGeocoder(Collections.<Address>emptyList())
                .search(photoAt(LATITUDE, LONGITUDE), false);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Lund", mCity);
        assertFalse(mFailed);
    }

    @Test
    public void unknownPlaceFailsWithTheItemUriAndStoresNothing() {
        // Coordinates the empty Geocoder cannot name and that nothing stored, so both lookups
        // miss.
        AlbumItem photo = photoAt(-33.9, 18.4);
        searchWithGeocoder(Collections.<Address>emptyList()).search(photo, true);
        shadowOf(Looper.getMainLooper()).idle();

        // The failure reports the item's own content URI, and although storing was asked for,
        // nothing was written.
        assertTrue(mFailed);
        assertEquals(photo.getContentUri(), mFailedUri);
        assertNull(mCity);
        assertFalse(LocationProviderFacade.isLocationInProvider(mContext.getContentResolver(),
                -33.9, 18.4, Locale.getDefault().toString()));
    }

    @Test
    public void placeFoundWithoutStoringIsNotWrittenToProvider() {
        // With false as the second argument the Geocoder's answer reaches the callback, but the
        // provider gets no entry for this place.
        searchWithGeocoder(Collections.singletonList(address("Lund", "Sweden", "SE")))
                .search(photoAt(LATITUDE, LONGITUDE), false);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Lund", mCity);
        assertFalse(LocationProviderFacade.isLocationInProvider(mContext.getContentResolver(),
                LATITUDE, LONGITUDE, Locale.getDefault().toString()));
    }
}
