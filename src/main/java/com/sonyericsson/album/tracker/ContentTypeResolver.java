/*
 * Decides which IDD content type an album item counts as for tracking. resolveContentType first
 * sorts the item into video or image by its MIME prefix or media type, then hands its Somc media
 * type to one of two private mappers. The video mapper can also fall back on the item's width, and
 * the image mapper falls back on a catch-all value. Neither mapper keeps any state.
 */
package com.sonyericsson.album.tracker;

import com.sonyericsson.album.idd.IddShowImageEvent;
import com.sonyericsson.album.idd.IddVideoPlaybackEvent;
import com.sonyericsson.album.idd.common.ContentType;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.album.util.Resolution4kUtil;
import com.sonyericsson.album.util.SomcMediaType;

/**
 * Resolver for the ContentType enum used by IDD.
 */
public final class ContentTypeResolver {

    private ContentTypeResolver() {
    }

    /**
     * Resolves and returns a ContentType that is used in the IDD SDK.
     *
     * @param item the AlbumItem
     * @return the decoded ContentType
     */
    public static ContentType resolveContentType(AlbumItem item) {
        SomcMediaType somcType = item.getSomcMediaType();
        String mime = item.getMimeType();
        // Video is tested first, so an item that passes both tests (for example MIME "video/mp4"
        // with media type IMAGE) resolves as video. A null MIME leaves the media type as the only
        // test.
        if ((mime != null && mime.startsWith("video")) || item.getMediaType() == MediaType.VIDEO) {
            return convertToVideoContentType(item.getWidth(), somcType);
        } else if ((mime != null && mime.startsWith("image")) || item.getMediaType() == MediaType.IMAGE) {
            return convertToImageContentType(somcType);
        }

        // Items that are neither video nor image get null, so callers must allow for no content
        // type.
        return null;
    }

    private static ContentType convertToVideoContentType(int itemWidth, SomcMediaType somcMediaType) {
        IddVideoPlaybackEvent.VideoContentType videoContentType;
        // Several capture types collapse into one value here: the three slow-motion variants all
        // give SLOW_MOTION. Timeshift high frame rate gives V120F, while HIGH_FRAME_RATE_120F
        // gives HIGH_FRAME_RATE.
        switch (somcMediaType) {
            case TIMESHIFT_VIDEO_SLOW_MOTION:
                videoContentType = IddVideoPlaybackEvent.VideoContentType.TIMESHIFT;
                break;
            case SLOW_MOTION:
            case SUPER_SLOW_MOTION:
            case SUPER_SLOW_ONESHOT:
                videoContentType = IddVideoPlaybackEvent.VideoContentType.SLOW_MOTION;
                break;
            case HIGH_FRAME_RATE_120F:
                videoContentType = IddVideoPlaybackEvent.VideoContentType.HIGH_FRAME_RATE;
                break;
            case TIMESHIFT_VIDEO_HIGH_FRAME_RATE:
                videoContentType = IddVideoPlaybackEvent.VideoContentType.V120F;
                break;
            // Any other type, including NONE, is judged by width alone: V4K when
            // Resolution4kUtil.is4k accepts the width, NORMAL otherwise.
            default:
                videoContentType = Resolution4kUtil
                        .is4k(itemWidth) ? IddVideoPlaybackEvent.VideoContentType.V4K
                        : IddVideoPlaybackEvent.VideoContentType.NORMAL;
                break;
        }
        return videoContentType;
    }

    private static ContentType convertToImageContentType(SomcMediaType somcMediaType) {
        IddShowImageEvent.ImageContentType imageContentType;
        switch (somcMediaType) {
            case BURST_IMAGE: // Intentional fall-through
            case BURST_COVER:
                imageContentType = IddShowImageEvent.ImageContentType.BURST_NORMAL;
                break;
            case TIMESHIFT_IMAGE: // Intentional fall-through
            case TIMESHIFT_COVER:
                imageContentType = IddShowImageEvent.ImageContentType.BURST_TIME_SHIFT;
                break;
            case PREDICTIVE_CAPTURE_COVER:
                imageContentType = IddShowImageEvent.ImageContentType.PREDICTIVE_CAPTURE;
                break;
            case AR_EFFECT:
                imageContentType = IddShowImageEvent.ImageContentType.AR_EFFECT;
                break;
            case SOUND_PHOTO:
                imageContentType = IddShowImageEvent.ImageContentType.SOUND_PHOTO;
                break;
            // Only NONE counts as a plain image. Any unlisted special type falls to OTHER, which
            // keeps it apart from NORMAL.
            case NONE:
                imageContentType = IddShowImageEvent.ImageContentType.NORMAL;
                break;
            default:
                imageContentType = IddShowImageEvent.ImageContentType.OTHER;
                break;
        }
        return imageContentType;
    }
}
