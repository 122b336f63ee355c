// Stand-in for Amazon login (com.amazon.identity.auth, not served by any registry): the stored sign-in region.
package com.amazon.identity.auth.device;

import android.content.Context;

import com.amazon.identity.auth.device.api.authorization.Region;
import com.amazon.identity.auth.device.authorization.InternalAuthManager;

/**
 * Reads the sign-in region stored on the device.
 */
public final class StoredPreferences {

    private StoredPreferences() {
    }

    /**
     * @param context a context
     * @return the stored region, AUTO when none was stored
     */
    public static Region getRegion(Context context) {
        return InternalAuthManager.getInstance(context).getRegion(context);
    }
}
