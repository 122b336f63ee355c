/*
 * Replays a failed share. retryShare reads the extras a failure notification carried, posts an
 * indeterminate progress notification for the same instance id, and rebuilds a content URI under
 * the given authority together with content values for an image or video share. It then inserts
 * them through the ContentResolver on a background pool. The URI path, query parameter names and
 * value keys form the contract with the provider behind that authority. All instances of the
 * service share one static executor.
 */
package com.velnenor.socialengine.plugins.common;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.net.Uri.Builder;
import android.os.Bundle;
import android.text.TextUtils;

import com.velnenor.socialengine.plugins.common.log.L;
import com.velnenor.socialengine.plugins.common.notification.NotificationConstants;
import com.velnenor.socialengine.plugins.common.notification.ShareNotificationFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class RetryShareService extends IntentService {

    /**
     * Three threads with an unbounded queue, so further retries wait in line instead of being
     * rejected; because core threads may time out, idle threads end after 60 seconds.
     */
    private static ExecutorService sExecutor;
    static {
        ThreadPoolExecutor tpe = new ThreadPoolExecutor(3, 3, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        tpe.allowCoreThreadTimeOut(true);
        sExecutor = tpe;
    }

    public RetryShareService(String name) {
        super(name);
    }

    /**
     * Returns as soon as the insert is queued, and the insert runs later on the pool. An intent
     * without extras does nothing. Missing int extras read as 0, so a missing DATA_TYPE matches
     * neither type and ends at the unknown-type log.
     */
    public void retryShare(Intent intent, String authority) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            final int instanceId = extras.getInt(NotificationConstants.INSTANCE_ID);
            final int actionIconCancel = extras
                    .getInt(NotificationConstants.ACTION_ICON_CANCEL);
            ShareNotificationFactory.create().showProgressNotification(
                    getApplicationContext(),
                    instanceId,
                    actionIconCancel);
            // One fresh builder per call, because the build methods append path segments to it.
            final Builder builder = new Builder().scheme(ContentResolver.SCHEME_CONTENT)
                    .authority(authority);
            Uri data = null;
            final ContentValues contentValues = new ContentValues();

            int dataType = extras.getInt(NotificationConstants.DATA_TYPE);
            if (dataType == NotificationConstants.TYPE_IMAGE) {
                data = buildImageData(extras, contentValues, builder);

            } else if (dataType == NotificationConstants.TYPE_VIDEO) {
                data = buildVideoData(extras, contentValues, builder);
            }

            contentValues.put(NotificationConstants.INSTANCE_ID, instanceId);
            if (data == null) {
                L.v("Unknown data type for retry " + instanceId + ": " + dataType);
                return;
            }
            // Copied into a final local so the anonymous Runnable can capture it.
            final Uri retryUri = data;
            L.v("Enqueuing retry for " + instanceId);
            sExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    L.v("Executing retry for " + instanceId);
                    // The returned URI is only logged.
                    Uri p = getContentResolver().insert(retryUri, contentValues);
                    L.v("Retry done for " + instanceId + ": " + p);
                }
            });
        }
    }

    /**
     * Appends share/video and fills title (an empty string when absent) and video_uri. With two or
     * more URIs, such as [v1, v2], a videos=v1,v2 parameter is added. With one or none, only
     * video_uri names the video. Non-empty tags become to_users.
     */
    private Uri buildVideoData(Bundle extras, ContentValues contentValues, Builder builder) {
        String tmp;
        tmp = extras.getString(NotificationConstants.TITLE);
        if (tmp == null) {
            tmp = "";
        }
        contentValues.put("title", tmp);
        builder.appendPath("share").appendPath("video");
        String[] uris;
        uris = extras.getStringArray(NotificationConstants.URIS);
        if (uris != null && uris.length > 1) {
            tmp = TextUtils.join(",", uris);
            builder.appendQueryParameter("videos", tmp);
        }
        contentValues.put("video_uri",
                extras.getString(NotificationConstants.VIDEO));

        tmp = extras.getString(NotificationConstants.TAGS);
        if (tmp != null && !tmp.isEmpty()) {
            builder.appendQueryParameter("to_users", tmp);
        }

        return builder.build();
    }

    /**
     * Appends share/image and defaults title to an empty string. Two or more URIs, such as [p, a],
     * give images=p,a and no image_url value; otherwise image_url takes IMAGE_PATH. Non-empty
     * tags, location and album add to_users, location_id and album_id.
     */
    public Uri buildImageData(Bundle extras, ContentValues contentValues, Builder builder) {
        String tmp;
        tmp = extras.getString(NotificationConstants.TITLE);
        if (tmp == null) {
            tmp = "";
        }
        contentValues.put("title", tmp);
        builder.appendPath("share").appendPath("image");
        String[] uris = extras.getStringArray(NotificationConstants.URIS);
        if (uris != null && uris.length > 1) {
            tmp = TextUtils.join(",", uris);
            builder.appendQueryParameter("images", tmp);
        } else {
            contentValues.put("image_url",
                    extras.getString(NotificationConstants.IMAGE_PATH));
        }

        tmp = extras.getString(NotificationConstants.TAGS);
        if (tmp != null && !tmp.isEmpty()) {
            builder.appendQueryParameter("to_users", tmp);
        }

        tmp = extras.getString(NotificationConstants.LOCATION);
        if (tmp != null && !tmp.isEmpty()) {
            builder.appendQueryParameter("location_id", tmp);
        }

        tmp = extras.getString(NotificationConstants.ALBUM);
        if (tmp != null && !tmp.isEmpty()) {
            builder.appendQueryParameter("album_id", tmp);
        }

        return builder.build();
    }
}
