package com.sonyericsson.album.online.playmemories.status;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sonyericsson.album.R;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.http.HttpMethod;
import com.sonyericsson.album.online.http.HttpStack;
import com.sonyericsson.album.online.http.HttpStackFactory;
import com.sonyericsson.album.online.playmemories.common.ProviderUtils;
import com.sonyericsson.album.online.playmemories.servercommunication.HttpResponseCreator;
import com.sonyericsson.album.online.playmemories.servercommunication.HttpSimpleResponseCreator;
import com.sonyericsson.album.online.playmemories.servercommunication.RequestException;
import com.sonyericsson.album.online.playmemories.servercommunication.Response;
import com.sonyericsson.album.util.MultiThreadedExecutor;
import com.sonyericsson.album.util.PlayMemoriesAvailability;

import java.net.HttpURLConnection;

/**
 * A class that checks and persists the status of the PlayMemories
 * server. It must be called periodically to
 * check for changes. If a call fails, the persisted server status
 * is left unchanged and a new check is allowed after a shorter interval.
 *
 * To check for changes, use {@link #isTimeToGetServiceStatus(Context)} to
 * see if it is possible to try again.
 */
public class PlayMemoriesServiceStatus implements Runnable {

    /**
     * Both products are computed in int arithmetic: 86,400,000 and 600,000 ms fit. A much larger
     * interval would overflow before widening to long.
     */
    private static final long STATUS_CHECK_INTERVAL = 1000 * 60 * 60 * 24;  // 24 hours
    private static final long STATUS_OFFLINE_CHECK_INTERVAL = 1000 * 60 * 10; // 10 mins

    private final Context mContext;

    private PlayMemoriesServiceStatus(final Context context) {
        mContext = context;
    }

    /**
     * Starts the task to to persist the PlayMemories service status.
     *
     * @param context the context to use for accessing resources
     */
    public static void launchPersistStatusTask(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context may not be null.");
        }
        // The check runs on the shared executor, so the network request never blocks the caller.
        MultiThreadedExecutor.INSTANCE.execute(new PlayMemoriesServiceStatus(context));
    }

    /**
     * Utility method used to check a cached PMO status. This method will not
     * perform any network requests itself.
     *
     * If it is time to check the status again, a request
     * to persist the status will be launched
     * using {@link #launchPersistStatusTask(android.content.Context)}
     *
     * @param context The context to use for accessing resources.
     * @return true, if server is known to be online (default is the PlayMemories availability)
     */
    public static boolean isOnline(final Context context) {
        boolean availability = PlayMemoriesAvailability.isAvailable(context);

        // If it is time to check the status again, launch a new check
        if (availability && isTimeToGetServiceStatus(context)) {
            launchPersistStatusTask(context);
        }

        final SharedPreferences sharedsPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String key = getServiceStatusKey(context);

        // Status is persisted, return that status but uses internal status as default.
        return sharedsPrefs.getBoolean(key, availability);
    }

    /**
     * @param context - the context to use
     * @return  true if the service is offline
     * false if the service is online
     */
    public static boolean isOffline(Context context) {
        return !isOnline(context);
    }

    /**
     * Returns true if it is time to get a new status
     * from the server.
     * @param context - the context to use
     * @return true if it is time to make another request
     */
    public static boolean isTimeToGetServiceStatus(final Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String prefsStatusCheckKey = getStatusCheckKey(context);
        final long lastCheck = prefs.getLong(prefsStatusCheckKey, 0);

        final long currentTime = System.currentTimeMillis();
        // A missing check time reads as 0, so the first call is always due. Math.abs also makes a
        // clock moved back by more than a day trigger a check.
        return Math.abs(currentTime - lastCheck) > STATUS_CHECK_INTERVAL;
    }

    @Override
    public void run() {
        final long currentTime = System.currentTimeMillis();

        final String prefsStatusCheckKey = getStatusCheckKey(mContext);
        // The check time is stored before the request so that isOnline callers do not launch more
        // tasks while it runs. If the request fails or no URL exists, this shortened time still
        // allows a retry about 10 minutes later.
        saveCheckTime(currentTime, prefsStatusCheckKey);

        persistServiceStatus(mContext);
    }

    private void persistServiceStatus(final Context context) {

        HttpStack httpStack = HttpStackFactory.newStack(context);
        HttpResponseCreator creator = new HttpSimpleResponseCreator(context, httpStack, HttpMethod.GET);

        final String url = ProviderUtils.getServiceUrl(context);

        // With no URL, nothing is persisted except the shortened check time from run().
        if (url != null) {
            try {
                final Response response = creator.getResponse(url);

                switch (response.getStatusCode()) {
                    case HttpURLConnection.HTTP_OK:
                        onResult(Status.ONLINE);
                        break;
                    case HttpURLConnection.HTTP_NOT_FOUND:
                        onResult(Status.OFFLINE);
                        break;
                    default:
                        onResult(Status.ERROR);
                        break;
                }
            } catch (final RequestException e) {
                Logger.w("Got exception while getting service status", e);
            }
        }
    }

    private void onResult(final Status result) {
        //For displaying status during usage
        final String key = getServiceStatusKey(mContext);
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext)
                .edit();
        // Persist the state of the server; only a "not found" answer marks it offline.
        if (result == Status.OFFLINE) {
            editor.putBoolean(key, false);
        } else {
            editor.putBoolean(key, true);
        }
        editor.apply();

        // This runs after the status write, so the check time only moves forward once a result is
        // stored.
        persistSyncTime(result);
    }

    private void persistSyncTime(final Status result) {
        long currentTime = System.currentTimeMillis();
        // Only ONLINE pushes the next check a full day out. OFFLINE and ERROR keep the shortened
        // time from run(), so they are retried after about 10 minutes.
        if (Status.ONLINE == result) {
            saveTimeToPrefs(currentTime, getStatusCheckKey(mContext));
        }
    }

    // Stores a check time that allows a new check after the offline interval.
    private void saveCheckTime(final long currentTime, final String prefsStatusCheckKey) {
        // This backdates the check so it looks 23 h 50 min old. For example, saving at time T
        // makes isTimeToGetServiceStatus true once the clock passes T + 600,000 ms.
        long time = currentTime - (STATUS_CHECK_INTERVAL - STATUS_OFFLINE_CHECK_INTERVAL);
        saveTimeToPrefs(time, prefsStatusCheckKey);
    }

    private void saveTimeToPrefs(final long time, final String key) {
        PreferenceManager.getDefaultSharedPreferences(mContext)
                .edit()
                .putLong(key, time)
                .apply();
    }

    private static String getStatusCheckKey(final Context context) {
        return context.getResources().getString(
                R.string.prefs_pmo_service_status_check);
    }

    private static String getServiceStatusKey(final Context context) {
        return context.getString(R.string.prefs_pmo_service_status);
    }
}
