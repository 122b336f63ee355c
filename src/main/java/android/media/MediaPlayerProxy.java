/*
 * Wraps a MediaPlayer to reach its getMetadata(boolean, boolean) method through reflection and
 * passes the result to MetadataProxy. The method is looked up once at class load. getMetadata
 * answers null instead of throwing in three cases: the lookup failed, the call failed, or the
 * player returned no metadata.
 */
package android.media;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MediaPlayerProxy {

    private static Method sGetMetaData;

    static {
        try {
            sGetMetaData = MediaPlayer.class.getMethod("getMetadata", boolean.class, boolean.class);
        } catch (NoSuchMethodException e) {
        }
    }

    private final MediaPlayer mMediaPlayer;

    /**
     * This is the only way to build a proxy, since the constructor is private; the given player
     * reference is kept as it is.
     */
    @NonNull
    public static MediaPlayerProxy createProxy(@NonNull MediaPlayer mediaPlayer) {
        return new MediaPlayerProxy(mediaPlayer);
    }

    private MediaPlayerProxy(@NonNull MediaPlayer mediaPlayer) {
        mMediaPlayer = mediaPlayer;
    }

    @Nullable
    public MetadataProxy getMetadata(boolean update, boolean applyFilter) {
        if (sGetMetaData == null) {
            return null;
        }

        try {
            // The raw result stays untyped, because MetadataProxy reads it only through
            // reflection.
            // The platform answers null when the player has no metadata to give.
            Object metadata = sGetMetaData.invoke(mMediaPlayer, update, applyFilter);
            return metadata != null ? new MetadataProxy(metadata) : null;
        } catch (IllegalArgumentException | InvocationTargetException | IllegalAccessException e) {
            return null;
        }
    }

}
