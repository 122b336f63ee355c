package com.sonyericsson.album.online.notification;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

/**
 * Stores the data for showing a share video notification.
 */
public final class ShareVideoData extends NotificationData {

    private final String mVideo;

    private final String mTitle;

    private final String mTags;

    private final String[] mUris;

    /**
     * Create a ShareVideoData.
     *
     * @param context The context
     * @param instanceId The instance id of the object
     * @param video Video
     * @param title Title of the video
     * @param tags Tags
     * @param images Additional images
     * @param thumbnail Thumbnail
     */
    public ShareVideoData(final Context context, final int instanceId, final String video, final String title,
            final String tags, final String images, final Bitmap thumbnail) {
        super(context, instanceId);
        this.mVideo = video;
        mTitle = title;
        mTags = tags;
        // The thumbnail becomes the notification bitmap, and no image path is set, unlike
        // ShareImageData.
        setNotificationBitmap(thumbnail);

        // Same rules as ShareImageData: the video comes first, then the images with spaces
        // removed, split on commas; the result is null when both are empty.
        if (!TextUtils.isEmpty(video) && !TextUtils.isEmpty(images)) {
            mUris = (video + "," + images.replace(" ", "")).split(",");
        } else if (!TextUtils.isEmpty(video)) {
            mUris = new String[] {
                    video
            };
        } else if (!TextUtils.isEmpty(images)) {
            mUris = images.replace(" ", "").split(",");
        } else {
            mUris = null;
        }
    }

    /**
     * Get a string with the video's path.
     *
     * @return string representation of the video path.
     */
    public String getVideo() {
        return mVideo;
    }

    /**
     * Get the video's title, for viewings in for example Albums.
     *
     * @return the video title.
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Get a string with video tags.
     *
     * @return string representation of video tags.
     */
    public String getTags() {
        return mTags;
    }

    /**
     * Gets all video Uris.
     *
     * @return all video Uris.
     */
    public String[] getUris() {
        // Returns a copy, so callers cannot change the stored list.
        return mUris == null ? null : mUris.clone();
    }
}
