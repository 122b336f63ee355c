/*
 * Video share state. The thumbnail becomes the notification bitmap, so notifications skip decoding
 * an image path, and notificationImage is never set here.
 */
package com.velnenor.socialengine.plugins.common.notification;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

public class ShareVideoData extends NotificationData {
    public String title;
    public String video;
    public String tags;
    public String[] uris;

    public ShareVideoData(Context context, int instanceId, String video,
            String title, String tags, String shareVideos, Bitmap thumbnail) {
        super(context, instanceId);

        this.video = video;
        this.title = title;
        this.tags = tags;
        this.notificationBitmap = thumbnail;
        // Same merge as for images: video v with shareVideos "a, b" gives [v, a, b]. With neither
        // set, uris stays null.
        if (!TextUtils.isEmpty(video) && !TextUtils.isEmpty(shareVideos)) {
            shareVideos = shareVideos.replace(" ", "");
            uris = (video + "," + shareVideos)
                    .split(",");
        } else if (!TextUtils.isEmpty(video)) {
            uris = new String[1];
            uris[0] = video;
        } else if (!TextUtils.isEmpty(shareVideos)) {
            shareVideos = shareVideos.replace(" ", "");
            uris = shareVideos.split(",");
        }

    }
}
