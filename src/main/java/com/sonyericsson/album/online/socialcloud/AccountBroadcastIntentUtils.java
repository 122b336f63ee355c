package com.sonyericsson.album.online.socialcloud;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.sonyericsson.album.R;
import com.sonyericsson.album.util.Preconditions;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public class AccountBroadcastIntentUtils {

    private AccountBroadcastIntentUtils() {
    }

    /**
     * Creates an intent to use with broadcast
     *
     * @param context the context
     * @param service The name of the service
     * @return the intent to use to broadcast
     */
    public static Intent getBroadcastIntent(Context context, String service) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotEmpty(service);
        // The service name goes in an extra keyed by a string resource, so receivers must read the
        // same resource key.
        Intent intent = new Intent("android.accounts.LOGIN_ACCOUNTS_CHANGED");
        Resources res = context.getResources();
        String serviceKey = res.getString(R.string.sync_service_key);
        intent.putExtra(serviceKey, service);
        return intent;
    }

}
