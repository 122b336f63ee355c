package com.sonyericsson.album.online;

import android.app.Service;
import android.content.Context;

import com.sonyericsson.album.util.InternalServiceLauncher;

/**
 * AccountHelperService launcher.
 */
public final class AccountHelperServiceLauncher {

    /**
     * These strings must equal the actions compared in AccountHelperService.onHandleIntent; any
     * other action is ignored there.
     */
    private static final String ACCOUNT_CHANGED = "com.sonyericsson.album.online.ACCOUNT_CHANGED";
    private static final String MANAGE_UPDATE = "com.sonyericsson.album.online.MANAGE_UPDATE";
    /**
     * Both actions start the same IntentService, which handles its intents one at a time.
     */
    private static final Class<? extends Service> CLZ = AccountHelperService.class;

    private AccountHelperServiceLauncher() {
    }

    /**
     * Starts the service to handle an account change.
     * @param context App context.
     */
    public static void accountChanged(final Context context) {
        InternalServiceLauncher.startService(context, ACCOUNT_CHANGED, CLZ);

    }

    /**
     * Starts the service to handle an application update.
     * @param context App context.
     */
    public static void manageUpdate(final Context context) {
        InternalServiceLauncher.startService(context, MANAGE_UPDATE, CLZ);
    }

}
