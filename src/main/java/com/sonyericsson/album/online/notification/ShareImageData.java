package com.sonyericsson.album.online.notification;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores the data for showing a share image notification.
 */
public final class ShareImageData extends NotificationData {

    private final String mImagePath;

    private final String[] mUris;

    private final String mAlbum;

    private final String mTitle;

    private final String mTags;

    private final String mLocation;

    private final String mLatitude;

    private final String mLongitude;

    /**
     * The raw comma-separated string with spaces kept; mUris holds the parsed list.
     */
    private final String mImages;

    /**
     * Not included in the retry extras that ShareNotification builds.
     */
    private final String mAudience;

    private final Map<Long, Long> mFileSizes = new HashMap<Long, Long>();

    private long mTotalFileSize;

    /**
     * Creates new ShareImageData.
     *
     * @param context The context
     * @param instanceId The instance id of the object
     * @param imagePath Image path
     * @param title Title of the image
     * @param tags Tags
     * @param location Location
     * @param album Album
     * @param audience Audience
     * @param images Additional images
     * @param latitude Location latitude
     * @param longitude Location longitude
     */
    public ShareImageData(final Context context, final int instanceId, final String imagePath, final String title,
            final String tags, final String location, final String album, final String audience, final String images,
            final String latitude, final String longitude) {
        super(context, instanceId);
        mImagePath = imagePath;
        mTitle = title;
        mTags = tags;
        mLocation = location;
        mAlbum = album;
        mImages = images;
        mAudience = audience;
        mLatitude = latitude;
        mLongitude = longitude;

        // The path comes first, followed by the images with every space removed, split on commas.
        // For example, "a" plus "b, c" gives ["a", "b", "c"]. Trailing empty parts are dropped by
        // split.
        if (!TextUtils.isEmpty(imagePath) && !TextUtils.isEmpty(images)) {
            mUris = (imagePath + "," + images.replace(" ", "")).split(",");
        } else if (!TextUtils.isEmpty(imagePath)) {
            mUris = new String[] {
                    imagePath
            };
        } else if (!TextUtils.isEmpty(images)) {
            mUris = images.replace(" ", "").split(",");
        } else {
            // Null when neither the path nor the images are given.
            mUris = null;
        }

        // The first URI becomes the notification image, so a thumbnail can be shown.
        if (mUris != null && mUris.length > 0) {
            setNotificationImage(mUris[0]);
        }
    }

    /**
     * Get the name of the album this image shall be added to, if any. Empty
     * string means that no album in particular shall be used.
     *
     * @return the album name.
     */
    public String getAlbum() {
        return mAlbum;
    }

    /**
     * Get the audience for the image.
     *
     * @return the audience.
     */
    public String getAudience() {
        return mAudience;
    }

    /**
     * Get the path of the image.
     *
     * @return the image path.
     */
    public String getImagePath() {
        return mImagePath;
    }

    /**
     * Gets the image title.
     *
     * @return the image title.
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Gets all image Uris.
     *
     * @return all image Uris.
     */
    public String[] getUris() {
        // Returns a copy, so callers cannot change the stored list.
        return mUris != null ? mUris.clone() : null;
    }

    /**
     * Get a string in image tags.
     *
     * @return string representation of image tags.
     */
    public String getTags() {
        return mTags;
    }

    /**
     * Get a string in image locations.
     *
     * @return string representation of image locations.
     */
    public String getLocation() {
        return mLocation;
    }

    /**
     * Gets the string representation of images.
     *
     * @return string of all images separated by comma.
     */
    public String getImages() {
        return mImages;
    }

    /**
     * Gets the longitude value associated with the media item.
     *
     * @return the longitude.
     */
    public String getLongitude() {
        return mLongitude;
    }

    /**
     * Gets the latitude value associated with the media item.
     *
     * @return the latitude.
     */
    public String getLatitude() {
        return mLatitude;
    }

    /**
     * Reads the file size of each shared uri from its provider, so that upload progress can be
     * told in bytes. Uris without a readable size count as 0.
     *
     * @param context the context whose content resolver is asked
     */
    public void setupFileSizes(final Context context) {
        mFileSizes.clear();
        mTotalFileSize = 0;
        if (mUris == null) {
            return;
        }
        for (String uriString : mUris) {
            Uri uri = Uri.parse(uriString);
            long size = 0;
            Cursor c = null;
            try {
                c = context.getContentResolver().query(uri, new String[] {
                        MediaStore.MediaColumns.SIZE
                }, null, null, null);
                if (c != null && c.moveToFirst()) {
                    size = c.getLong(0);
                }
            } catch (RuntimeException e) {
                size = 0;
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            long id;
            try {
                id = ContentUris.parseId(uri);
            } catch (RuntimeException e) {
                continue;
            }
            mFileSizes.put(id, size);
            mTotalFileSize += size;
        }
    }

    /**
     * Returns the file size read by {@link #setupFileSizes(Context)} for a media id.
     *
     * @param id the id of the shared media item
     * @return the size in bytes, 0 if unknown
     */
    public long getFileSizeForId(final long id) {
        Long size = mFileSizes.get(id);
        return size != null ? size : 0;
    }

    /**
     * Returns the sum of the file sizes read by {@link #setupFileSizes(Context)}.
     *
     * @return the total size in bytes
     */
    public long getTotalFileSize() {
        return mTotalFileSize;
    }
}
