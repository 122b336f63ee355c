/*
 * Extends ListItem with one method that gives a device's icon as a Uri.
 */
package com.sonyericsson.album.list;

import android.net.Uri;

public interface DevicesListItem extends ListItem {
    public Uri getDeviceIconUri();
}
