/*
 * Exposes one shared PlayMemoriesAuthenticator to the account manager through onBind, creating it
 * on the first matching bind. enable and disable both go through one helper that switches this
 * service component on or off without killing the app process.
 */
package com.sonyericsson.album.online.playmemories.login;

import android.accounts.AccountManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;

/**
 * Service exposing the {@link PlayMemoriesAuthenticator} to the Account Manager. It can be
 * enabled and disabled as a component.
 */
public final class PlayMemoriesAuthenticatorService extends Service {

    /**
     * Built from the service context on first bind, then reused by every later bind for the life
     * of the process.
     */
    private static PlayMemoriesAuthenticator sAccountAuthenticator = null;

    @Override
    public IBinder onBind(final Intent intent) {
        IBinder ret = null;
        // The null check comes first, so an intent with no action, or with any other action, gets
        // a null binder instead of throwing.
        if (intent.getAction() != null
            && intent.getAction().equals(AccountManager.ACTION_AUTHENTICATOR_INTENT)) {
            ret = getAuthenticator(this).getIBinder();
        }
        return ret;
    }

    /**
     * Enables the Authenticator Service.
     *
     * @param context Application Context
     */
    public static void enable(final Context context) {
        enableOrDisable(context, true);
    }

    /**
     * Disables the Authenticator Service.
     *
     * @param context Application Context
     */
    public static void disable(final Context context) {
        enableOrDisable(context, false);
    }

    private static void enableOrDisable(final Context context, final boolean enabled) {
        ComponentName component = new ComponentName(context,
                PlayMemoriesAuthenticatorService.class);

        // A disabled component cannot be bound by the account manager until it is enabled again.
        context.getPackageManager().setComponentEnabledSetting(
            component,
            enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    private static PlayMemoriesAuthenticator getAuthenticator(final Context context) {
        if (sAccountAuthenticator == null) {
            sAccountAuthenticator = new PlayMemoriesAuthenticator(context);
        }
        return sAccountAuthenticator;
    }
}
