package com.velnenor.socialengine.plugins.common;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;

/**
 * Utility that abstracts access to some methods for checking for restricted use
 */
public class RestrictedUsers {

    // Never instatiated
    private RestrictedUsers() {
    }

    /**
     * Checks if the phone currently is on a restricted user
     *
     * @param context the context to use for service call
     * @return true if Android is in restricted mode, otherwise false
     */
    public static boolean restrictedUser(Context context) {
        boolean restrictedUser = false;
        // getUserRestrictions only exists from API 18, so older devices always report an
        // unrestricted user.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
            Bundle myRestrictions = userManager.getUserRestrictions();
            // Only the account-modification restriction counts; other restrictions leave the
            // result false.
            if (myRestrictions.getBoolean(UserManager.DISALLOW_MODIFY_ACCOUNTS, false)) {
                restrictedUser = true;
            }
        }
        return restrictedUser;
    }
}
