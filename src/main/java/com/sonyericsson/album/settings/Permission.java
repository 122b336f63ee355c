/*
 * Lists the app permission settings that features check, each tied to the string resource of its
 * preference and read back through getPrefId.
 */
package com.sonyericsson.album.settings;

import com.sonyericsson.album.R;

public enum Permission {

    LOCATION(R.string.prefs_app_permission_location_services),
    WIFI_MOBILE_DATA(R.string.prefs_app_permission_wifi_mobile_data),
    READ_CONTACTS(R.string.prefs_app_permission_read_contacts),
    MODIFY_CONTACTS(R.string.prefs_app_permission_modify_contacts);

    private final int mPrefId;

    Permission(int prefId) {
        mPrefId = prefId;
    }

    public int getPrefId() {
        return mPrefId;
    }
}
