/*
 * Image share state that also derives the URI list saved into retry extras and the first image
 * shown in notifications.
 */
package com.velnenor.socialengine.plugins.common.notification;

import android.content.Context;
import android.text.TextUtils;

public class ShareImageData extends NotificationData {
    public String[] uris;
    public String album, audience;
    public String images;
    public String imagePath;
    public String location;
    public String tags;
    public String title;
    public String latitude, longitude;

    public ShareImageData(Context context, int instanceId,
            String imagePath, String title, String tags, String location,
            String album, String audience, String images) {
        // Delegates with null latitude and longitude.
        this(context, instanceId, imagePath, title, tags, location, album, audience, images, null,
                null);
    }

    public ShareImageData(Context context, int instanceId,
            String imagePath, String title, String tags, String location,
            String album, String audience, String images, String latitude, String longitude) {
        super(context, instanceId);

        this.imagePath = imagePath;
        this.title = title;
        this.tags = tags;
        this.location = location;
        this.album = album;
        this.images = images;
        this.audience = audience;
        this.latitude = latitude;
        this.longitude = longitude;

        // imagePath leads when both are given: imagePath p with images "a, b" strips the spaces to
        // a,b and yields [p, a, b]. The images field keeps the unstripped string, because it is
        // assigned before the local is rewritten.
        if (!TextUtils.isEmpty(imagePath) && !TextUtils.isEmpty(images)) {
            images = images.replace(" ", "");
            uris = (imagePath + "," + images)
                    .split(",");
        } else if (!TextUtils.isEmpty(imagePath)) {
            uris = new String[1];
            uris[0] = imagePath;
        } else if (!TextUtils.isEmpty(images)) {
            images = images.replace(" ", "");
            uris = images.split(",");
        }

        // When neither source is set, uris stays null and no notification image is chosen.
        if (uris != null && uris.length > 0) {
            notificationImage = uris[0];
        }
    }
}
