/*
 * Chooses the title text shown by the player controller from intent extras and video metadata,
 * falling back to upper-cased labels for live and online streams.
 */
package com.sonyericsson.album.video.player;

import android.content.Context;
import android.text.TextUtils;

import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.common.DateFormatter;
import com.sonyericsson.album.video.common.Utils;
import com.sonyericsson.album.video.metadata.common.VideoMetadata;

import java.util.Date;
import java.util.Locale;

class PlayerControllerTitleInfo {

    private final Context mContext;
    private final boolean mIsOnline;

    /**
     * A null context is rejected. isOnline is fixed for the instance and only enables the final
     * streaming fallback.
     */
    public PlayerControllerTitleInfo(Context context, boolean isOnline) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        mContext = context;
        mIsOnline = isOnline;
    }

    /**
     * A non-empty intent title wins; otherwise the metadata title is used. Camera content
     * overrides this: a cinema clip returns its formatted clip number at once, and other camera
     * clips use the date taken when it is positive. Live content with no title gets the live
     * label; if the title is still empty and the stream is online, it gets the streaming label.
     * The result may be null or empty.
     */
    public String getTitle(VideoMetadata videoMetadata, IntentExtraMetadata intentMetadata) {
        String title = intentMetadata != null ? intentMetadata.getTitle() : null;

        if (videoMetadata != null) {
            if (TextUtils.isEmpty(title)) {
                title = videoMetadata.getTitle();
            }
            if (videoMetadata.isCameraContent()) {
                String clipNum = getCinemaClipNum(videoMetadata);
                if (clipNum != null) {
                    return mContext.getString(R.string.mv_clip_no_txt, clipNum);
                } else {
                    final long dateTaken = videoMetadata.getDateTaken();
                    if (dateTaken > 0) {
                        title = DateFormatter.formatDateAndTime(mContext, (new Date(dateTaken)));
                    }
                }
            } else if (videoMetadata.isLiveContent() && TextUtils.isEmpty(title)) {
                title = mContext.getResources().getText(R.string.streaming_live)
                        .toString().toUpperCase(Locale.getDefault());
            }
        }
        if (mIsOnline && TextUtils.isEmpty(title)) {
            title = mContext.getResources().getText(R.string.streaming)
                    .toString().toUpperCase(Locale.getDefault());
        }
        return title;
    }

    /**
     * Takes the fourth underscore-separated part of the title, so "a_b_c_7" gives "7"; fewer than
     * four parts gives null, and the caller falls back to the date taken.
     */
    private String getCinemaClipNum(VideoMetadata videoMetadata) {
        if (!Utils.isCinemaClip(videoMetadata)) {
            return null;
        }

        final String[] splitName = videoMetadata.getTitle().split("_");
        return splitName.length > 3 ? splitName[3] : null;
    }
}
