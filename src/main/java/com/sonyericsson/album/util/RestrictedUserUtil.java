package com.sonyericsson.album.util;

import android.content.Context;
import android.os.Bundle;
import android.os.UserManager;
import android.widget.Toast;

import com.sonyericsson.album.R;

/**
 * Utility class for dealing with restricted user.
 * A restricted user is a secondary user though which editing functions
 * have been restricted. Album has to check if current user is restricted before
 * potentially manipulating data. i.e. when, rotating, deleting, editing folder
 * is not allowed to user under restriction.
 */
public final class RestrictedUserUtil {

    private RestrictedUserUtil() {
        // Constructor is private to avoid instantiation of the utility class
    }

    /**
     * Use of Album functionality has been restricted, Toast shown.
     * @param context the context.
     */
    public static void showRestrictedToast(final Context context) {
        // Toast needs a thread with a Looper, normally the main thread.
        Toast.makeText(context, R.string.album_toast_functionality_has_been_restricted_txt, Toast.LENGTH_SHORT).show();
    }

    /**
     * Current user is restricted, file modification not allowed.
     * @param context context.
     * @return true if file modification is not allowed
     * else false
     */
    public static boolean isUserRestricted(final Context context) {
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        Bundle restrictions = userManager.getUserRestrictions();
        // A null bundle is treated as unrestricted.
        if (restrictions == null) {
            return false;
        }
        // Only DISALLOW_MODIFY_ACCOUNTS is read. Any other restriction leaves this false.
        return restrictions.getBoolean(UserManager.DISALLOW_MODIFY_ACCOUNTS, false);
    }
}
