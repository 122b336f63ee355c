// Stand-in for Google Play services cast (not served by any registry): plays media on a receiver. Play services are missing
// here, so every request answers that the client is not connected.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/**
 * Plays media on a receiver.
 */
public class RemoteMediaPlayer implements Cast.MessageReceivedCallback {
    private static final String NAMESPACE = "urn:x-cast:com.google.cast.media";

    private MediaStatus mMediaStatus;
    private OnStatusUpdatedListener mStatusListener;

    /** @return the namespace of the media messages */
    public String getNamespace() {
        return NAMESPACE;
    }

    /** Loads an item. */
    public PendingResult<MediaChannelResult> load(GoogleApiClient client, MediaInfo mediaInfo,
            boolean autoplay, long playPosition) {
        return notConnected();
    }

    /** Pauses. */
    public PendingResult<MediaChannelResult> pause(GoogleApiClient client) {
        return notConnected();
    }

    /** Plays. */
    public PendingResult<MediaChannelResult> play(GoogleApiClient client) {
        return notConnected();
    }

    /** Seeks. */
    public PendingResult<MediaChannelResult> seek(GoogleApiClient client, long position) {
        return notConnected();
    }

    /** Stops. */
    public PendingResult<MediaChannelResult> stop(GoogleApiClient client) {
        return notConnected();
    }

    /** Asks for the status. */
    public PendingResult<MediaChannelResult> requestStatus(GoogleApiClient client) {
        return notConnected();
    }

    /** @return the duration in milliseconds, 0 without a loaded item */
    public long getStreamDuration() {
        return 0;
    }

    /** @return the position in milliseconds, 0 without a loaded item */
    public long getApproximateStreamPosition() {
        return 0;
    }

    /** @return the last status, or null */
    public MediaStatus getMediaStatus() {
        return mMediaStatus;
    }

    /** @param listener told when the status changes */
    public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) {
        mStatusListener = listener;
    }

    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
    }

    private static PendingResult<MediaChannelResult> notConnected() {
        return new PendingResult<MediaChannelResult>(new MediaChannelResult() {
            @Override
            public Status getStatus() {
                return new Status(Status.API_NOT_CONNECTED);
            }
        });
    }

    /**
     * The result of a media request.
     */
    public interface MediaChannelResult extends Result {
    }

    /**
     * Told when the status changes.
     */
    public interface OnStatusUpdatedListener {
        /** The status changed. */
        void onStatusUpdated();
    }
}
