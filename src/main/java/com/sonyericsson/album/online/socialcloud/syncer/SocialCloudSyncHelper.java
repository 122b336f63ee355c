package com.sonyericsson.album.online.socialcloud.syncer;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sonyericsson.album.online.common.ServiceTokenHandler;
import com.sonyericsson.album.online.common.ServiceTokenHandlerFactory;
import com.sonyericsson.album.online.common.TimerLoader;
import com.sonyericsson.album.online.socialcloud.syncer.composer.SocialCloudServicesTimerLoader;
import com.sonyericsson.album.util.InternalServiceLauncher;

/**
 * This class is used to interact with the SocialCloudSyncService. It helps launching services
 * synchronization, content synchronization and manages the time logic.
 */
public final class SocialCloudSyncHelper {

    /**
     * Every launch goes to this service; the intent action decides what it does.
     */
    private static final Class<? extends android.app.Service> CLZ = SocialCloudSyncService.class;

    private SocialCloudSyncHelper() {
    }

    /**
     * This method starts a new service in order to run services synchronization without forcing
     * it.
     * Synchronization might be denied if the synchronization timer has not passed yet.
     *
     * @param context The context within which the launch is performed.
     * @return Whether or not the synchronization may be initiated or not.
     * @see #launchServicesSync
     */
    public static boolean launchServicesSync(Context context) {
        return launchServicesSync(context, false);
    }

    /**
     * This method starts a new service in order to run services synchronization.
     * Synchronization might be denied if the synchronization timer has not passed yet.
     *
     * @param context The context within which the launch is performed.
     * @param force   Whether forced synchronization is desired which ignores time limitations.
     * @return Whether or not the synchronization may be initiated or not.
     */
    public static boolean launchServicesSync(Context context, boolean force) {
        //calculate if we should able to do sync before even launch intentService
        if (doSync(force, new SocialCloudServicesTimerLoader(context))) {
            // The timer is checked before any service start, so a sync that would be refused does
            // not start the service. The service checks the same timer again when it runs, so the
            // state at execution time decides.
            launchIntent(context, SocialCloudSyncService.ACTION_SYNC_SERVICES, force);
            return true;
        }

        return false;
    }

    /**
     * This method starts a new service in order to run sync for the supplied data. This method also
     * assumes, that you have made sure of the validity of your arguments and that we're ready to do
     * the sync operation.
     *
     * @param context   The context within which the launch is performed.
     * @param authority The authority which identifies the service.
     * @param token     The access token for the authority.
     * @param force     Whether or not time limitations should be overridden.
     */
    public static void launchContentSync(Context context, String authority, String token,
                                         boolean force) {
        // No timer check here; the service applies the per-authority timer itself, so a launch can
        // still end without syncing.
        Intent intent = new Intent(SocialCloudSyncService.ACTION_SYNC_CONTENT);
        intent.putExtra(SocialCloudSyncService.EXTRA_AUTHORITY, authority);
        intent.putExtra(SocialCloudSyncService.EXTRA_ACCESS_TOKEN, token);
        launchIntent(context, intent, force);
    }

    /**
     * Check if the token for the supplied social media service is valid, and synchronize (via
     * {@link #launchContentSync(android.content.Context, String, String, boolean)}) if it is,
     * otherwise prompt request (via {@link ServiceTokenHandler#renewToken()}) for a valid access
     * token.
     *
     * @param authority The service authority.
     * @param context   The application context.
     * @param force     Whether or not time limitations should be overridden when synchronizing.
     * @return <code>true</code> if data synchronization was initiated, <code>false</code> otherwise
     */
    public static boolean syncServiceOrLaunchLogin(String authority, Context context, boolean
            force) {
        boolean synced;
        ServiceTokenHandler handler = ServiceTokenHandlerFactory.create(authority, context);
        String accessToken = handler.getToken();
        // Requires both an unexpired token at the current time and a non-empty token string.
        // Otherwise renewToken is called and no sync intent is sent.
        if (!handler.hasExpired(System.currentTimeMillis()) && !TextUtils.isEmpty(accessToken)) {
            launchContentSync(context, authority, accessToken, force);
            synced = true;
        } else {
            handler.renewToken();
            synced = false;
        }

        return synced;
    }

    /**
     * Checks if the synchronization should be performed or not. This is decided by the timer of
     * the supplied loader and the forced parameter.
     *
     * @param force   If the synchronization should be performed even if its timer has not run yet.
     * @param builder The timer loader used to determine if the sync may run.
     * @return Whether or not the synchronization should begin.
     */
    public static boolean doSync(boolean force, TimerLoader builder) {
        // force short-circuits the check, so no timer is created when forcing.
        return force || builder.createTimer().hasPassed(System.currentTimeMillis());
    }

    /**
     * Convenience method for creating and launching an intent that starts the service.
     *
     * @param context The context within which the launch will be performed
     * @param action  The action that will be associated with the intent
     * @param force   Whether or not the synchronization should be performed even if timers have not
     *                passed
     */
    private static void launchIntent(Context context, String action, boolean force) {
        launchIntent(context, new Intent(action), force);
    }

    /**
     * Convenience method for launching an intent that starts the service.
     *
     * @param context The context within which the launch will be performed
     * @param intent  The intent that will be used to start/set up the service
     * @param force   Whether or not the synchronization should be performed even if timers have not
     *                passed
     */
    private static void launchIntent(Context context, Intent intent, boolean force) {
        // The extra is added only when true. The service reads it with a default of false, so
        // leaving it out means "not forced".
        if (force) {
            intent.putExtra(SocialCloudSyncService.EXTRA_FORCE_SYNCHRONIZATION, true);
        }

        InternalServiceLauncher.startService(context, intent, CLZ);
    }


}
