package com.sonyericsson.album.video.player.engine;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.sonyericsson.album.playon.PlayOnManagerFactoryInterface;
import com.sonyericsson.album.playon.PlayOnManagerInterface;
import com.sonyericsson.mediaproxy.player.IPlayer;
import com.sonyericsson.mediaproxy.player.defaultplayer.DefaultPlayerImpl;
import com.sonyericsson.mediaproxy.player.serviceplayer.ServicePlayer;

/**
 * Factory to create IPlayer.
 */
public class MediaPlayerFactory {
    /**
     * When set, every factory built afterwards wraps this player instead of creating one, whatever
     * the remote playback setting.
     */
    private static IPlayer sMediaPlayerForceUse;
    private final Context mContext;
    private final boolean mIsRemotePlayback;
    private final String mTimedTextPath;
    private final MediaPlayer.OnTimedTextListener mTimedTextListener;
    private final IPlayer mPlayer;

    /**
     * Use as an argument to createPlayerInterfacesHolder method. Represents the default
     * MediaPlayer.
     */
    private static final int PLAYER_TYPE_DEFAULT = 0;

    /**
     * Use as an argument to createPlayerInterfacesHolder method. Represents the MediaPlayer
     * used for remote playback.
     */
    private static final int PLAYER_TYPE_PLAYON = 1;

    /**
     * Constructor MediaPlayerFactory.
     *
     * @param builder needed values for creating MediaPlayerFactory.
     */
    private MediaPlayerFactory(Builder builder) {
        mContext = builder.mContext;
        mIsRemotePlayback = builder.mIsRemotePlayback;
        mTimedTextPath = builder.mTimedTextPath;
        mTimedTextListener = builder.mTimedTextListener;
        // The player is created once, here, so getMediaPlayer() always returns the same instance.
        // The fields above must be assigned first because creation reads them.
        mPlayer = getPlayerInterfaces().getPlayer();
    }

    /**
     * @return PlayerInterfacesHolder.
     */
    private PlayerInterfacesHolder getPlayerInterfaces() {
        // A forced player takes priority over the remote/local choice.
        if (sMediaPlayerForceUse != null) {
            return new PlayerInterfacesHolder(sMediaPlayerForceUse);
        }
        if (mIsRemotePlayback) {
            return createPlayerInterfacesHolder(PLAYER_TYPE_PLAYON);
        } else {
            return createPlayerInterfacesHolder(PLAYER_TYPE_DEFAULT);
        }
    }

    /**
     * get MediaPlayer.
     *
     * @return IPlayer.
     */
    public IPlayer getMediaPlayer() {
        return mPlayer;
    }

    /**
     * @param type int type.
     * @return PlayerInterfacesHolder.
     * @throws IllegalArgumentException if type is illegal argument.
     */
    private PlayerInterfacesHolder createPlayerInterfacesHolder(int type) {
        PlayerInterfacesHolder playerInterfaces;
        switch (type) {
            case PLAYER_TYPE_DEFAULT:
                // The timed text path and listener are null unless setTimedTextParam was called.
                IPlayer player = new DefaultPlayerImpl(mTimedTextPath, mTimedTextListener);
                playerInterfaces = new PlayerInterfacesHolder(player);
                break;

            case PLAYER_TYPE_PLAYON:
                // Requires the application context to implement PlayOnManagerFactoryInterface;
                // otherwise this cast throws ClassCastException.
                PlayOnManagerInterface.Type playOnType = ((PlayOnManagerFactoryInterface)
                        mContext.getApplicationContext())
                        .getPlayOnManager().getType();
                // Only the CAST type gets a CastPlayer. Any other type, including null, falls
                // through to the service player.
                if (PlayOnManagerInterface.Type.CAST.equals(playOnType)) {
                    playerInterfaces = new PlayerInterfacesHolder(new CastPlayer(mContext));
                } else {
                    // The player service is addressed by intent action, package and service class
                    // name; the second argument is passed as null.
                    player = new ServicePlayer(mContext,
                            null,
                            "com.velnenor.playanywhere.intent.action.PLAYANYWHERE_PLAYER_SERVICE",
                            "com.velnenor.playanywhere",
                            "com.velnenor.playanywhere.player.PlayAnywherePlayerService");
                    playerInterfaces = new PlayerInterfacesHolder(player);
                }
                break;

            // Only the two PLAYER_TYPE constants are accepted.
            default:
                throw new IllegalArgumentException("Type is illegal.");
        }

        return playerInterfaces;
    }

    /**
     * The holder which contains IPlayer.
     */
    private static class PlayerInterfacesHolder {
        private final IPlayer mPlayer;

        private PlayerInterfacesHolder(IPlayer player) {
            mPlayer = player;
        }

        private IPlayer getPlayer() {
            return mPlayer;
        }
    }

    /**
     * A builder for MediaPlayerFactory.
     */
    public static class Builder {
        private final Context mContext;
        private final Uri mVideoUri;
        private boolean mIsRemotePlayback;
        private String mTimedTextPath;
        private MediaPlayer.OnTimedTextListener mTimedTextListener;

        /**
         * Constructor.
         *
         * @param context context
         * @param videoUri The Uri of the video
         */
        public Builder(Context context, Uri videoUri) {
            // Remote playback defaults to false and timed text to null until their setters are
            // called.
            if (context == null || videoUri == null) {
                throw new IllegalArgumentException("No values can be null.");
            }
            mContext = context;
            mVideoUri = videoUri;
        }

        /**
         * Set parameters needed for remote playback.
         *
         * @param isRemotePlayback isRemotePlayback.
         * @return Builder.
         */
        Builder setRemotePlaybackParam(boolean isRemotePlayback) {
            mIsRemotePlayback = isRemotePlayback;

            return this;
        }

        /**
         * Set parameters needed for timed text.
         *
         * @param timedTextPath String.
         * @param timedTextListener OnTimedTextListener.
         * @return Builder.
         */
        Builder setTimedTextParam(String timedTextPath,
                MediaPlayer.OnTimedTextListener timedTextListener) {
            mTimedTextPath = timedTextPath;
            mTimedTextListener = timedTextListener;

            return this;
        }

        /**
         * build MediaPlayerFactory.
         *
         * @return MediaPlayerFactory.
         */
        MediaPlayerFactory build() {
            return new MediaPlayerFactory(this);
        }
    }
}
