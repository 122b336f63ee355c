package com.sonyericsson.album.util.permission;

import android.content.Context;

import com.sonyericsson.album.online.playmemories.login.Npam3Manager;

/**
 * Defines the core Runtime Permissions to request in Album.
 */
public enum AlbumPermissionsRequest implements PermissionsRequest {
    /**
     * The permission request for the action to use external media.
     */
    EXTERNAL_MEDIA(AlbumRuntimePermissions.REQUEST_EXTERNAL_MEDIA) {
        @Override
        public String[] getPermissions(Context context) {
            // Each call returns a copy, so callers cannot alter the shared static array.
            return AlbumRuntimePermissions.EXTERNAL_MEDIA.clone();
        }
    },

    /**
     * The permission request for the action to login to Google account.
     */
    PICASA_AUTH(AlbumRuntimePermissions.REQUEST_PICASA_AUTH) {
        // PICASA_AUTH and FACEBOOK_LOGIN ask for the same permissions but keep separate request
        // codes.
        @Override
        public String[] getPermissions(Context context) {
            return AlbumRuntimePermissions.PICASA_AUTH.clone();
        }
    },

    /**
     * The permission request for the action to sign in to the online photo service.
     */
    PLAYMEMORIES_LOGIN(AlbumRuntimePermissions.REQUEST_PLAYMEMORIES_LOGIN) {
        @Override
        public String[] getPermissions(Context context) {
            // The account SDK tells which permissions its sign-in needs on this phone.
            return Npam3Manager.getRequiredPermissions(context);
        }
    },

    /**
     * The permission request for the action to modify stored faces.
     */
    FACE_ACCESS_CONTACTS(AlbumRuntimePermissions.REQUEST_FACE_ACCESS_CONTACTS) {
        @Override
        public String[] getPermissions(Context context) {
            return AlbumRuntimePermissions.FACE_ACCESS_CONTACTS.clone();
        }
    },

    /**
     * The permission request for the action to access Album share contacts.
     */
    SHARE_ACCESS_CONTACTS(AlbumRuntimePermissions.REQUEST_SHARE_ACCESS_CONTACTS) {
        @Override
        public String[] getPermissions(Context context) {
            return AlbumRuntimePermissions.SHARE_ACCESS_CONTACTS.clone();
        }
    },

    /**
     * The permission request for the action to login to Facebook account.
     */
    FACEBOOK_LOGIN(AlbumRuntimePermissions.REQUEST_FACEBOOK_LOGIN) {
        @Override
        public String[] getPermissions(Context context) {
            return AlbumRuntimePermissions.FACEBOOK_LOGIN.clone();
        }
    };

    /**
     * Request codes must be unique across constants, because valueOf(int) returns the first match.
     */
    private final int mRequestCode;

    /**
     * The constructor.
     *
     * @param requestCode the permission request code
     */
    AlbumPermissionsRequest(int requestCode) {
        mRequestCode = requestCode;
    }

    @Override
    public int getRequestCode() {
        return mRequestCode;
    }

    /**
     * Returns {@link AlbumPermissionsRequest} for specified value.
     *
     * @param requestCode the request code
     * @return {@link AlbumPermissionsRequest}
     */
    public static AlbumPermissionsRequest valueOf(int requestCode) {
        // This overloads Enum.valueOf(String). An unknown code throws IllegalArgumentException
        // instead of returning null.
        AlbumPermissionsRequest[] requests = values();
        for (AlbumPermissionsRequest request : requests) {
            if (request.getRequestCode() == requestCode) {
                return request;
            }
        }
        throw new IllegalArgumentException("Invalid request code : " + requestCode);
    }
}
