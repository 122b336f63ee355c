package com.sonyericsson.album.online.playmemories.provider.syncer.persister;

import com.sonyericsson.album.online.playmemories.provider.syncer.Item;
import com.sonyericsson.album.online.playmemories.provider.syncer.User;

import java.util.Locale;

/**
 * A class with util methods used in the persisters.
 */
public final class PersistUtils {
    private PersistUtils() {
    }

    /**
     * Checks if the file is supported in the provider.
     * @param item the item
     * @return true if the file is supported, false otherwise
     */
    public static boolean isItemSupported(final Item item) {
        // Only image and video files are supported. A null MIME type is not supported.
        boolean valid = false;
        String mimeType = item.getMimeType();
        if (mimeType != null) {
            // Case-insensitive prefix match, so "IMAGE/JPEG" and "video/mp4" both pass.
            String fileType = mimeType.toLowerCase(Locale.US);
            if (fileType.startsWith("image")
                    || fileType.startsWith("video")) {
                valid = true;
            }
        }
        return valid;
    }

    /**
     * Method that compare the user with the persisted user to determine if they are the same.
     * User fields not used in the database will not be compared
     * @param user the user to check
     * @param persistedUser the persisted user to compare with
     * @return true if the users have updated values, false otherwise
     */
    public static boolean hasUpdatedValues(final User user, final User persistedUser) {
        // Only the columns stored for a user are compared. The first differing field ends the
        // check.
        return hasValueChanged(user.getAccountStatus(), persistedUser.getAccountStatus())
                || hasValueChanged(user.getAccountType(), persistedUser.getAccountType())
                || hasValueChanged(user.getAvatarDateUpdated(), persistedUser.getAvatarDateUpdated())
                || hasValueChanged(user.getCountryCode(), persistedUser.getCountryCode())
                || hasValueChanged(user.getEmail(), persistedUser.getEmail())
                || hasValueChanged(user.getName(), persistedUser.getName())
                || hasValueChanged(user.getLanguageCode(), persistedUser.getLanguageCode())
                || hasValueChanged(user.getOnlineId(), persistedUser.getOnlineId());
    }

    /**
     * A null new value never counts as a change, so clearing a field alone does not mark the user
     * as updated. A non-null value against a null persisted value does count.
     */
    private static boolean hasValueChanged(final Object one, final Object two) {
        //avoid NullPointerException with one.equals(two)
        return (one != null && !one.equals(two));
    }

}
