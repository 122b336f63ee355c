package com.sonyericsson.album.tracker;

import android.content.Context;

import com.google.android.gms.tagmanager.DataLayer;
import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.playmemories.PlayMemoriesState;
import com.sonyericsson.album.online.playmemories.login.PlayMemoriesAuthManager;
import com.velnenor.gagtmhelper.GaGtmUtils;

/**
 * Handles GA/GTM User Type statistics.
 */
final class UserType {

    private static final String ALBUM_USER = "album user";

    private static final String GTM_KEY_USER_TYPE = "gagtm-usertype";

    private static final String ACTIVE_PMO_USER = "active pmo user";

    private static final String INACTIVE_PMO_USER = "inactive pmo user";

    private static final String POTENTIAL_PMO_USER = "potential pmo user";

    private static final String POTENTIAL_SEN_PMO_USER = "potential sen pmo user";

    private UserType() {
        //No instances
    }

    /**
     * Sends the GTM value for User Type based on PMO state. If Automatic Upload has been
     * uploading images it is an active PMO user.
     * @param context Application context
     * @param tracker Usage info.
     */
    static void sendUserTypeToGtm(Context context, UsageTracker tracker) {
        // Without a context nothing is pushed.
        if (context == null) {
            return;
        }
        // Other states push no user type at all.
        switch (PlayMemoriesState.getState(context)) {
            case UNAVAILABLE:
                pushValue(context, ALBUM_USER);
                break;
            case SIGNED_OUT:
                // Signed out from PMO
                String userType = PlayMemoriesAuthManager.isAccountAvailable(context) ?
                        POTENTIAL_SEN_PMO_USER : POTENTIAL_PMO_USER;
                pushValue(context, userType);
                break;
            case SIGNED_IN:
            case SIGNED_IN_UNAUTHORIZED:
                // Signed in to PMO
                sendSignedInUserTypeToGtm(context, tracker);
                break;
            default:
                break;
        }
    }

    /**
     * The count is read by this exact name, so it only reflects uploads tracked under the same
     * counter name and usage type.
     */
    private static void sendSignedInUserTypeToGtm(final Context context, final UsageTracker tracker) {
        // Look for Automatic Upload statistics for the PMO content provider.
        tracker.getCounter(Usage.AUTOMATIC_UPLOAD,
                "com.sonyericsson.album.online.playmemories.provider.playmemoriesprovider",
                new UsageTracker.CounterLoadedCallback() {
                    @Override
                    public void onCounterLoaded(int uploaded) {
                        // Any upload count above zero makes the user active. This may run
                        // immediately or only after the stored value has loaded.
                        String type = uploaded > 0 ? UserType.ACTIVE_PMO_USER : UserType.INACTIVE_PMO_USER;
                        pushValue(context, type);
                    }
                });
    }

    private static void pushValue(Context context, String type) {
        // When network use is not allowed the value is dropped, not queued.
        if (AlbumGaHelper.isNetworkAllowed()) {
            Logger.d(LogCat.GOOGLE_ANALYTICS, "Pushing to data layer UserType:" + type);
            GaGtmUtils.getInstance().pushToDataLayer(DataLayer.mapOf(
                    GTM_KEY_USER_TYPE, type));
        }
    }
}
