package com.sonyericsson.album.video.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.sonyericsson.album.media.AlbumMediaStore;
import com.sonyericsson.album.video.player.PlaylistSeed;

/**
 * Static, non-instantiable checks that classify video Uris by scheme, host, authority or MIME
 * type.
 */
public class VideoTypeChecker {
    /**
     * File scheme.
     */
    public static final String SCHEME_FILE = "file";

    /**
     * File prefix scheme
     */
    public static final String SCHEME_PREFIX_FILE = SCHEME_FILE + "://";

    /**
     * This is matched as a prefix, so MIME types with trailing parameters are caught too.
     */
    private static final String APPLICATION_DTCP_MIME_TYPE = "application/x-dtcp1";

    private VideoTypeChecker() {
    }

    /**
     * Checks if the specified URL points to video online content. (It must be streaming content over
     * http/rtsp/https, or cloud media)
     *
     * @param uri the videoUri that points the URL to check
     * @return true if the URL points to video online content, false otherwise.
     */
    public static boolean isOnlineContent(Context context, @Nullable Uri uri) {
        // A null uri gives a null scheme, and equalsIgnoreCase(null) is false. Scheme matching
        // here is case-insensitive and includes rtsp, unlike isStreamingUri.
        String scheme = (uri != null) ? uri.getScheme() : null;
        // NOTE: to support more streaming protocols, add them here:
        return "http".equalsIgnoreCase(scheme) || "rtsp".equalsIgnoreCase(scheme) ||
                "https".equalsIgnoreCase(scheme) || isCloudMediaUri(context, uri);
    }

    /**
     * Checks the given uri refers to a cloud media data.
     * @param context context
     * @param videoUri video Uri
     * @return true the given URI is a cloud media data URI; otherwise, false.
     */
    private static boolean isCloudMediaUri(Context context, Uri videoUri) {
        if (videoUri == null) {
            return false;
        }
        return AlbumMediaStore.CloudMedias.isContentUri(context, videoUri.toString());
    }

    /**
     * Check if the video Uri to be streaming source.
     *
     * @param videoUri the videoUri
     * @return {@code true} if the specific uri support streaming, {@code false} otherwise.
     */
    public static boolean isStreamingUri(Uri videoUri) {
        // Unlike the other checks in this class, null throws instead of returning false. The
        // scheme match is case-sensitive and covers only http and https.
        if (videoUri == null) {
            throw new IllegalArgumentException("uri is not allowed to be null");
        }
        return "http".equals(videoUri.getScheme()) || "https".equals(videoUri.getScheme());
    }

    /**
     * Checks if the specified uri is a MediaStore video uri.
     *
     * @param uri the videoUri that points the URL to check
     * @return true if the uri is MediaStore content containing "video", false otherwise.
     */
    public static boolean isValidMediaProviderUri(Uri uri) {
        return !isNotMediaStoreContent(uri) && uri.toString().contains("video");
    }

    /**
     * Check if the scheme of the vido uri is a local one.
     * @param videoUri the video uri
     * @return {@code true} if the file is a local file,
     * {@code false} if the uri is a streaming source, cloudmedia or a DLNA source.
     */
    public static boolean isLocalContentScheme(Uri videoUri) {
        if (videoUri == null) {
            return false;
        }
        String scheme = videoUri.getScheme();

        // A missing or empty scheme counts as local, for example a bare path such as
        // "/sdcard/a.mp4".
        return SCHEME_FILE.equals(scheme) || TextUtils.isEmpty(scheme);
    }

    /**
     * Check whether the uri is not supported by MediaStore.
     *
     * @param videoUri the video uri
     * @return {@code true} if it is not supported by MediaStore,
     *          {@code false} if it is supported.
     */
    public static boolean isNotMediaStoreContent(Uri videoUri) {
        // Only null and content Uris whose host is not "media" are excluded. Every other scheme
        // counts as MediaStore content.
        return videoUri == null ||
                ("content".equals(videoUri.getScheme())
                        && !"media".equals(videoUri.getHost()));
    }

    /**
     * Check if the video Uri is supported to retrieve the first video frame.
     * @param context the context for checking
     * @param videoUri the video Uri
     * @param action the intent action
     * @param intent the intent
     * @return {@code true} if the video frame is retrievable, {@code false} otherwise.
     */
    public static boolean isVideoFrameRetrievableStreamingContent(Context context, Uri videoUri,
                                                                  String action,
                                                                  Intent intent) {
        // The checks run in order: no intent, then an online thumbnail, then a non-zero playlist
        // seed type. Each returns false. Only after them does the http/https test decide, and that
        // test throws if videoUri is null.
        if (intent == null) {
            return false;
        }
        ImageResource imageResource = intent
                .getParcelableExtra("key_thumbnail_image_resource");
        if (imageResource != null) {
            String imageUriStr = imageResource.getUri();
            if (!TextUtils.isEmpty(imageUriStr)) {
                Uri imageUri = Uri.parse(imageUriStr);
                // An online thumbnail image means the frame is not retrieved from the stream.
                if (VideoTypeChecker.isOnlineContent(context, imageUri)) {
                    return false;
                }
            }
        }

        PlaylistSeed playlistSeed = intent.getParcelableExtra("playlist_seed");
        // Only a seed whose params type is 0 goes on to the scheme check.
        if (playlistSeed != null && playlistSeed.getParams().getType() != 0) {
            return false;
        }
        return isStreamingUri(videoUri);
    }

    /**
     * Determines if uri points to content provided by the DLNA provider.
     *
     * @param videoUri Uri to inspect.
     * @return True if given Uri provides content via the DLNA provider, false
     *         otherwise.
     */
    public static boolean isDlnaProviderContent(Uri videoUri) {
        // The authority is checked only for content Uris, and it must match exactly.
        if (videoUri == null || !"content".equals(videoUri.getScheme())) {
            return false;
        }

        if ("com.velnenor.dlna.provider.cds".equals(videoUri.getAuthority())) {
            return true;
        }
        return false;
    }

    /**
     * Determines if content mime type is unsupported by android player.
     *
     * @param mimeType Content mime type to be checked.
     * @return True if given mime type is not supported, false otherwise.
     */
    public static boolean isUnsupportedFormat(String mimeType) {
        boolean unsupportedFormat = false;

        if (mimeType != null) {
            // A null MIME type is treated as supported.
            unsupportedFormat = mimeType.startsWith(APPLICATION_DTCP_MIME_TYPE);
        }

        return unsupportedFormat;
    }

    /**
     * Determines if content uri is considered unsupported by android player.
     *
     * @param videoUri Content Uri to be checked.
     * @return True if the given Uri cannot be played by the player, false otherwise.
     */
    public static boolean isUnsupportedUri(Uri videoUri) {
        // Currently only DLNA provider Uris are rejected.
        return isDlnaProviderContent(videoUri);
    }

}
