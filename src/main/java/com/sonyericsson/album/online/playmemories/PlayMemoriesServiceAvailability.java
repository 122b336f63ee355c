package com.sonyericsson.album.online.playmemories;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sonyericsson.album.R;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.http.HttpMethod;
import com.sonyericsson.album.online.http.HttpStack;
import com.sonyericsson.album.online.http.HttpStackFactory;
import com.sonyericsson.album.online.playmemories.common.ProviderUtils;
import com.sonyericsson.album.online.playmemories.provider.syncer.ServiceInformation;
import com.sonyericsson.album.online.playmemories.servercommunication.HttpResponseCreator;
import com.sonyericsson.album.online.playmemories.servercommunication.HttpSimpleResponseCreator;
import com.sonyericsson.album.online.playmemories.servercommunication.RequestException;
import com.sonyericsson.album.online.playmemories.servercommunication.Response;
import com.sonyericsson.album.online.playmemories.servercommunication.reader.ReadableService;
import com.sonyericsson.album.online.playmemories.servercommunication.reader.ServiceReader;
import com.sonyericsson.album.settings.AppPermissionSettings;
import com.sonyericsson.album.settings.Permission;
import com.sonyericsson.album.util.MultiThreadedExecutor;
import com.sonyericsson.album.util.SimUtils;
import com.sonyericsson.album.util.dependency.Dependency;
import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.util.permission.AlbumPermissions;
import com.sonyericsson.album.util.permission.AlbumRuntimePermissions;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Checks and saves the availability of PlayMemories Online service (PMO). Also provides
 * a method to check if PMO is available or not.
 */
public class PlayMemoriesServiceAvailability implements Callable<Boolean> {

    /**
     * 24*60*60*1000 = 86,400,000 ms. The same value is subtracted in saveCheckTime, so the two
     * stay tied.
     */
    private static final long AVAILABILITY_CHECK_INTERVAL = 24*60*60*1000; //one day
    /**
     * How long time to wait before trying again if the request fails.
     */
    private static final long REQUEST_FAILED_INTERVAL = 1000 * 60 * 2; // time in ms //2 minutes

    private final Context mContext;

    /**
     * Private, so instances are created only by launchGetServiceAvailabilityTask, which has
     * already rejected a null context.
     */
    private PlayMemoriesServiceAvailability(Context context) {
        mContext = context;
    }

    /**
     * Checks whether the service availability check may be started.
     * Retrieves result from PlayMemories Online server and updates preferences with the result.
     *
     * @param context the context.
     * @return a future containing availability result. The result is:
     *         <ul>
     *         <li> TRUE if PlayMemories Online service is available.
     *         <li> FALSE if it is not available or the check could not be made.
     *         </ul>
     * @throws IllegalArgumentException if context is null.
     */
    public static Future<Boolean> launchGetServiceAvailabilityTask(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context may not be null.");
        }
        // call() runs on the shared executor. Callers read the result from the returned future,
        // not on the calling thread.
        return MultiThreadedExecutor.INSTANCE.submit(new PlayMemoriesServiceAvailability(context));
    }

    /**
     * Checks whether PlayMemories Online service is available or not.
     *
     * @param context the context.
     * @return TRUE if PlayMemories Online service is available, FALSE if not.
     */
    public static boolean isAvailableInPref(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String prefsServiceAvailableKey = getServiceAvailableKey(context);
        // Defaults to false when no check has ever stored a value. This class only ever writes
        // true to this key.
        return prefs.getBoolean(prefsServiceAvailableKey, false);
    }

    /**
     * Checks if it is time to check service availability.
     *
     * @param context the context.
     * @return TRUE if it is time to check or the last check was > 1 day ago.
     *         FALSE if it is not time to check or the last check was < 1 day ago.
     */
    public static boolean isTimeToGetServiceAvailability(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String prefsAvailabilityCheckKey = getAvailabilityCheckKey(context);
        // A stored 0 means no check has been recorded, so the difference below is huge and a check
        // is due.
        long lastAvailabilityCheck = prefs.getLong(prefsAvailabilityCheckKey, 0);

        long now = System.currentTimeMillis();
        // abs() means a stored time in the future, for example after the clock is set back, still
        // counts by its distance from now.
        long timeDifference = Math.abs(now - lastAvailabilityCheck);

        return timeDifference > AVAILABILITY_CHECK_INTERVAL;
    }

    @Override
    public Boolean call() {
        // Returns before any preference is written, so a refused check leaves the stored check
        // time unchanged.
        if (!AppPermissionSettings.isAuthorized(mContext, Permission.WIFI_MOBILE_DATA, Permission.LOCATION)) {
            return (false);
        }
        if (!shouldStartAvailabilityCheck(mContext)) {
            return (false);
        }

        long now = System.currentTimeMillis();

        final String prefsAvailabilityCheckKey = getAvailabilityCheckKey(mContext);
        // Written before the request so that a failed or null result makes a check due again after
        // about 2 minutes, not a day.
        saveCheckTime(now, prefsAvailabilityCheckKey);

        ServiceInformation service = getServiceInfo(mContext);
        boolean available = false;

        // A null service (no URL, non-200 status or exception) keeps the backdated time from
        // saveCheckTime and returns false.
        if (service != null) {
            available = service.isAvailable();
            if (available) {
                // PMO is available.
                // Save the available value in preferences
                enableInPrefs(getServiceAvailableKey(mContext));
            } else {
                // PMO is not available yet but set the newest check time.
                saveTimeToPrefs(now, prefsAvailabilityCheckKey);
            }
        }

        return available;
    }

    private boolean shouldStartAvailabilityCheck(Context context) {
        boolean shouldStart = false;
        if (!PlayMemoriesUtils.isForcePmoFunctionTerminated(context)
                && DependencyManager.isAvailable(context, Dependency.PLAYMEMORIES_AVAILABILITY)) {
            // With no SIM, the runtime permissions from AlbumRuntimePermissions must all be
            // granted instead.
            if (SimUtils.isSimAvailable(context)) {
                shouldStart = true;
            } else {
                final String[] permissions =
                        AlbumRuntimePermissions.get(mContext, 2);

                if (AlbumPermissions.arePermissionsGranted(context, permissions)) {
                    shouldStart = true;
                }
            }
        }
        return shouldStart;
    }

    private ServiceInformation getServiceInfo(Context context) {
        HttpStack httpStack = HttpStackFactory.newStack(context);
        HttpResponseCreator creator = new HttpSimpleResponseCreator(context, httpStack, HttpMethod.GET);

        String url = ProviderUtils.getServiceUrl(context);

        // No request is made without a URL. Callers treat null the same as a failed request.
        if (url == null) {
            return null;
        }

        try {
            Response response = creator.getResponse(url);
            int statusCode = response.getStatusCode();
            // Only 200 is parsed. Any other status falls through to return null.
            switch (statusCode) {
                case HttpURLConnection.HTTP_OK:
                    ReadableService serviceReader = new ServiceReader();
                    return serviceReader.read(response.getReader());
            }
        } catch (IOException e) {
            Logger.w("Got exception while getting service info", e);
        } catch (RequestException e) {
            Logger.w("Got exception while getting service info", e);
        }
        return null;
    }

    private static String getServiceAvailableKey(Context context) {
        return context.getResources().getString(R.string.prefs_playmemories_service_available);
    }

    private static String getAvailabilityCheckKey(Context context) {
        return context.getResources().getString(R.string.prefs_playmemories_availability_check);
    }

    /**
     * Example: now = T gives T - 86,400,000 + 120,000. isTimeToGetServiceAvailability turns true
     * once now exceeds T + 120,000.
     */
    private void saveCheckTime(long currentTime, final String availabilityCheckKey) {
        // If the request fails, the next check time will be in 2 minutes
        // by saving the correct time to an internal prefs.
        // Take the current time and subtract the interval. Add 2 minutes instead.
        long newTimeToBeSaved = currentTime - (AVAILABILITY_CHECK_INTERVAL) +
                REQUEST_FAILED_INTERVAL;
        saveTimeToPrefs(newTimeToBeSaved, availabilityCheckKey);
    }

    private void enableInPrefs(final String prefsKey){
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean(prefsKey,true).apply();
    }

    private void saveTimeToPrefs(long time, final String prefsKey) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putLong(prefsKey , time).apply();
    }
}
