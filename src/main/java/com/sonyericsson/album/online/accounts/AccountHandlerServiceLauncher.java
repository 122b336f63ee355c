package com.sonyericsson.album.online.accounts;

import android.app.Service;
import android.content.Context;

import com.sonyericsson.album.util.InternalServiceLauncher;

/**
 * Utility class for starting the {@link AccountHandlerService}.
 */
public final class AccountHandlerServiceLauncher {

    /**
     * This is the Service class that accountChanged starts.
     */
    private static final Class<? extends Service> CLZ = AccountHandlerService.class;

    private AccountHandlerServiceLauncher() {
        // Purposely left blank.
    }

    /**
     * Called when an account has been changed.
     * Starts the AccountHandlerService.
     *
     * @param context The context
     */
    public static void accountChanged(Context context) {
        // The action string is sent with every start request. Changing it changes what the started
        // service receives.
        InternalServiceLauncher.startService(context, "com.sonyericsson.album.online.accounts.ACCOUNT_CHANGED",
                CLZ);
    }
}
