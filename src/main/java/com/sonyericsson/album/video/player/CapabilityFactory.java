/*
 * Chooses a capability profile for the player from the intent action, the DLNA push flag and the
 * playlist seed type, then builds it. A null intent gives the local profile without any sharing
 * check. A view intent goes to createNormalCapability, which picks cloud media or streaming for
 * online content (unless DLNA push), then DLNA push, then sequential for seed type 1, and local
 * last. Each profile starts from the Capability.Builder defaults and overrides only the flags it
 * needs; sharing is decided per URI through ShareManager.
 */
package com.sonyericsson.album.video.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.common.Customization;
import com.sonyericsson.album.video.common.ShareManager;
import com.sonyericsson.album.video.common.VideoTypeChecker;

/**
 * Factory to create player capabilities depending on input and environment.
 *
 */
public final class CapabilityFactory {
    /**
     * Creation of player capabilities depending on input and environment.
     *
     * @param context The calling context
     * @param intent The intent (or null)
     * @param isDlnaPush True if started by DLNA push, false otherwise
     * @param playlistSeed The playlist seed (or null)
     * @return Playing capabilities
     */
    public static Capability createCapability(Context context,
            Intent intent,
            boolean isDlnaPush,
            PlaylistSeed playlistSeed) {
        if (context == null) {
            throw new IllegalArgumentException("Context not allowed to be null.");
        }

        Capability.Builder builder = null;
        if (intent != null) {
            String action = intent.getAction();
            // A null or any other action fails both checks and throws.
            if (Intent.ACTION_VIEW.equals(action)
                    || "com.sonyericsson.album.video.action.VIEW".equals(action)) {
                builder =
                        createNormalCapability(context, intent, isDlnaPush, playlistSeed);
            } else {
                throw new IllegalArgumentException("Unsupported Action.");
            }
        } else {
            // Without an intent there is no URI or seed, so sharing stays at the builder default,
            // false.
            String tag = context.getString(R.string.play_local);
            builder = createLocalCapability(tag, null, null);
        }
        return builder.build();
    }

    /**
     * Creation of capabilities normal playback. Use of Intent data, PlaylistSeed and DLNA push
     * state to determine player capabilities.
     *
     * @param context The context
     * @param intent The intent
     * @param isDlnaPush True if DLNA push playback
     * @param playlistSeed The playlist seed
     * @return Builder for player capabilities
     */
    private static Capability.Builder createNormalCapability(Context context,
            Intent intent, boolean isDlnaPush, PlaylistSeed playlistSeed) {
        // Type is -1 when no seed is given, so it matches neither 1 nor 2.
        int type = getPlaylistSeedType(playlistSeed);
        // DLNA push skips the online check entirely. For seed type 2, needOnlineCapability returns
        // true without looking at the intent data.
        if (!isDlnaPush && (needOnlineCapability(context, intent, type))) {
            // Seed type 2 is played as cloud media
            if (type == 2) {
                return createCloudMediaCapability(
                        context.getString(R.string.play_streaming));
            } else {
                return createStreamingCapability(
                        context.getString(R.string.play_streaming), intent, context);
            }
        }

        if (isDlnaPush) {
            String tag = context.getString(R.string.play_local);
            return createDlnaPushCapability(tag, context, playlistSeed);
        } else {
            // Seed type 1 is played sequentially
            if (getPlaylistSeedType(playlistSeed) == 1) {
                String tag = context.getString(R.string.play_local);
                return createSequentialCapability(tag);
            }
            String tag = context.getString(R.string.play_local);
            return createLocalCapability(tag, playlistSeed, context);
        }
    }

    private static int getPlaylistSeedType(PlaylistSeed playlistSeed) {
        if (playlistSeed != null) {
            return playlistSeed.getParams().getType();
        }
        return -1;
    }

    /**
     * Common base for cloud and streaming: buffering and network are on, and seeking happens only
     * when the seek bar is released. The play mode stays at the builder default PLAY_MODE_ONE.
     */
    private static Capability.Builder createOnlineCapability(String tag) {
        Capability.Builder builder = new Capability.Builder(tag);
        builder.setIsEnableBuffering(true);
        builder.setIsEnableWinding(true);
        builder.setIsEnableSecFlash(true);
        builder.setIsSeekEveryDrag(false);
        builder.setUsesNetwork(true);
        return builder;
    }

    /**
     * Unlike local playback, winding is off, dragging does not seek while playing, and scene
     * search and edit movie stay off.
     */
    private static Capability.Builder createDlnaPushCapability(String tag, Context context,
            PlaylistSeed playlistSeed) {
        Capability.Builder builder = new Capability.Builder(tag);
        builder.setIsEnableWinding(false);
        builder.setIsSeekEveryDrag(true);
        builder.setIsDisableSeekEveryDragInPlaying(true);
        builder.setIsEnableSecFlash(true);
        builder.setForcePlayMode(Capability.ForcePlayMode.USER);
        setIsSharable(builder, playlistSeed, context);
        builder.setIsEnableEditMovie(false);
        return builder;
    }

    /**
     * Sharable only when the seed has a URI that ShareManager accepts; a null seed, URI or context
     * keeps it false.
     */
    private static Capability.Builder createLocalCapability(String tag,
            PlaylistSeed playlistSeed, Context context) {
        Capability.Builder builder = new Capability.Builder(tag);
        builder.setForcePlayMode(Capability.ForcePlayMode.USER);
        builder.setIsEnableSceneSearch(true);
        setIsSharable(builder, playlistSeed, context);
        builder.setIsEnableSecFlash(true);
        builder.setIsEnableEditMovie(true);
        return builder;
    }

    /**
     * Same flags as local, except that sharing is always on without asking ShareManager.
     */
    private static Capability.Builder createSequentialCapability(String tag) {
        Capability.Builder builder = new Capability.Builder(tag);
        builder.setForcePlayMode(Capability.ForcePlayMode.USER);
        builder.setIsEnableSceneSearch(true);
        builder.setIsSharable(true);
        builder.setIsEnableSecFlash(true);
        builder.setIsEnableEditMovie(true);
        return builder;
    }

    private static Capability.Builder createCloudMediaCapability(String tag) {
        Capability.Builder builder = createOnlineCapability(tag);
        builder.setIsSharable(false);
        builder.setIsEnableSecFlash(true);

        return builder;
    }

    private static Capability.Builder createStreamingCapability(String tag, Intent intent,
            Context context) {
        Capability.Builder builder = createOnlineCapability(tag);
        // Streaming is sharable only when the customization allows it and ShareManager accepts the
        // intent's data URI; otherwise it stays false.
        if (Customization.enableShareInStreaming(context)) {
            builder.setIsSharable(ShareManager.isUriSharable(context, intent.getData()));
        }
        builder.setIsEnableSecFlash(true);
        return builder;
    }

    private static void setIsSharable(Capability.Builder builder,
            PlaylistSeed playlistSeed, Context context) {
        if (playlistSeed != null) {
            Uri uri = playlistSeed.getParams().getUri();
            if (uri != null && context != null) {
                builder.setIsSharable(ShareManager.isUriSharable(context, uri));
            }
        }
    }

    private static boolean needOnlineCapability(Context context,
            Intent intent, int type) {
        // Any type other than 2, including -1 for no seed, falls back to checking whether the
        // intent's data URI is online content.
        if (type != 2) {
            return VideoTypeChecker.isOnlineContent(context, intent.getData());
        }
        return true;
    }

    private CapabilityFactory() {
        // NOP
    }

}
