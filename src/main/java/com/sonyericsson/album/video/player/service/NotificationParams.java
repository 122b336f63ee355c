/*
 * Immutable description of what the player notification should show, built only through create
 * from a VideoMetadata and the launching intent. create returns null when the metadata,
 * application or URI is missing, or when the video is not background-playable, so callers must
 * handle null. NotificationController reads the getters and the content-type constants to choose
 * the title, buttons and thumbnail handling.
 */
package com.sonyericsson.album.video.player.service;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.sonyericsson.album.video.common.DateFormatter;
import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.common.Utils;
import com.sonyericsson.album.video.common.VideoTypeChecker;
import com.sonyericsson.album.video.metadata.common.VideoMetadata;
import com.sonyericsson.album.video.player.Capability;
import com.sonyericsson.album.video.player.PlayerActivity;
import com.sonyericsson.album.video.player.PlaylistSeed;

import java.util.Date;

class NotificationParams {
    /**
     * Content-type codes. create picks live first, then online, and otherwise local.
     */
    static final int CONTENT_TYPE_LOCAL = 0;
    static final int CONTENT_TYPE_ONLINE = 1;
    static final int CONTENT_TYPE_LIVE = 2;

    private final String mTitle;
    private final Uri mUri;
    private final Intent mIntent;
    private final boolean mIsForceUpdate;
    private final int mContentType;
    private final int mDuration;
    private final String mMimeType;
    private final boolean mIsEnableNextPrev;

    /**
     * Title precedence: a camera video with a positive date taken uses the formatted date;
     * otherwise the intent's EXTRA_TITLE is used. If the chosen title is empty, the metadata title
     * is used instead.
     */
    static NotificationParams create(VideoMetadata metadata, Application application, int duration,
            boolean forceUpdate, Intent intent) {
        if (metadata == null || application == null) {
            Logger.e("arguments are not allowed to be null!");
            return null;
        }
        if (metadata.getUri() == null) {
            Logger.e("Uri is not allowed be null!");
            return null;
        }
        if (!Utils.isBackgroundPlayable(metadata)) {
            return null;
        }
        int contentType = metadata.isLiveContent()
                ? CONTENT_TYPE_LIVE
                : VideoTypeChecker.isOnlineContent(application, metadata.getUri())
                ? CONTENT_TYPE_ONLINE
                : CONTENT_TYPE_LOCAL;
        String title = null;
        boolean isNextPrevEnabled = false;

        Intent nowPlayingIntent = getNowPlaying(application, intent);
        if (nowPlayingIntent != null) {
            title = nowPlayingIntent.getStringExtra(Intent.EXTRA_TITLE);
            PlaylistSeed playlistSeed =
                    (PlaylistSeed)nowPlayingIntent.getParcelableExtra("playlist_seed");
            // Next and previous are enabled only with a playlist seed that allows sequence play
            // and more than one track; e.g. a seed allowing sequencing but with one track leaves
            // them off.
            if (playlistSeed != null) {
                isNextPrevEnabled = playlistSeed.getParams().canSequencePlay()
                        && metadata.getNumOfAllTracks() > 1;
            }
        }

        if (metadata.isCameraContent()) {
            long dateTaken = metadata.getDateTaken();
            if (dateTaken > 0) {
                title = DateFormatter.formatDateAndTime(application,
                        new Date(dateTaken));
            }
        }
        String resultTitle = TextUtils.isEmpty(title) ? metadata.getTitle() : title;
        return new NotificationParams(
                resultTitle, metadata.getUri(), nowPlayingIntent,
                contentType, duration, forceUpdate, metadata.getMimeType(), isNextPrevEnabled);
    }

    /**
     * Returns null for a null intent. When a capability extra is present, the component of the
     * passed intent itself is pointed at PlayerActivity in this package, so the notification tap
     * opens that activity.
     */
    private static Intent getNowPlaying(Application application, Intent intent) {
        if (intent == null) {
            return null;
        }
        Capability capability =
                (Capability)intent.getParcelableExtra("capability_prefs");
        if (capability != null) {
            intent.setComponent(new ComponentName(application.getPackageName(),
                    PlayerActivity.class.getName()));
        }
        return intent;
    }

    private NotificationParams(
            String title, Uri uri, Intent intent, int contentType, int duration, boolean forceUpdate,
            String mimetype, boolean isEnableNextPrev) {
        mTitle = title;
        mUri = uri;
        mIntent = intent;
        mContentType = contentType;
        mIsForceUpdate = forceUpdate;
        mDuration = duration;
        mMimeType = mimetype;
        mIsEnableNextPrev = isEnableNextPrev;
    }

    String getTitle() {
        return mTitle;
    }

    Uri getUri() {
        return mUri;
    }

    Intent getIntent() {
        return mIntent;
    }

    int getContentType() {
        return mContentType;
    }

    int getDuration() {
        return mDuration;
    }

    boolean isForceUpdate() {
        return mIsForceUpdate;
    }

    String getMimeType() {
        return mMimeType;
    }

    boolean isEnableNextPrev() {
        return mIsEnableNextPrev;
    }
}
