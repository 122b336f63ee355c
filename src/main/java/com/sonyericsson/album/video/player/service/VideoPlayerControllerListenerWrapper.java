/*
 * Gives an empty body to every callback of VideoPlayerControllerListener, so a subclass overrides
 * only the events it uses and still implements the whole interface. Because it extends
 * VideoPlayerControllerListener.Stub, an instance is itself the listener object that
 * VideoPlayerControllerListenerNotifier holds and calls.
 */
package com.sonyericsson.album.video.player.service;

import android.os.Bundle;

import com.sonyericsson.album.video.metadata.common.StreamMetadata;
import com.sonyericsson.album.video.metadata.common.VideoMetadata;

/**
 * A {@link VideoPlayerControllerListener} that ignores every event, to be extended by listeners
 * that handle only some.
 */
public class VideoPlayerControllerListenerWrapper extends VideoPlayerControllerListener.Stub {

    /**
     * VideoPlayerControllerListenerNotifier calls this only while its delivery is enabled. This
     * default drops the metadata, the flags, the audio session id and the duration.
     */
    @Override
    public void onPlaybackReady(VideoMetadata metadata, boolean hasSubtitle, boolean hasClosedCaption, int audioSessionId, int duration) {
    }

    @Override
    public void onPlaybackStarted() {
    }

    @Override
    public void onPlaybackPaused() {
    }

    @Override
    public void onPlaybackFinished() {
    }

    @Override
    public void onTrackChangeStarted() {
    }

    @Override
    public void onTrackChanged(VideoMetadata metadata) {
    }

    @Override
    public void onPlaybackError(Bundle errorInfo) {
    }

    @Override
    public void onMetadataUpdated(VideoMetadata metadata) {
    }

    @Override
    public void onRequestStreamMetadataCompleted(StreamMetadata metadata) {
    }

    @Override
    public void onBuffering() {
    }

    @Override
    public void onLoadingVideo() {
    }

    @Override
    public void onProgressUpdated(int progress) {
    }

    @Override
    public void onStopSeek(int seekTime) {
    }

    @Override
    public void onStartWinding(float speed, boolean isFrameByFrame) {
    }

    @Override
    public void onStopWinding() {
    }

    @Override
    public void onWinding() {
    }

    @Override
    public void onInfo(int what, int extra) {
    }

    @Override
    public void onDurationChange(int duration) {
    }

    @Override
    public void onPlayableRangeUpdated(int playableRangePercentage) {
    }

    @Override
    public void onFlashCompleted(int flashStep, boolean isFlashForward) {
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
    }

    @Override
    public void onRequestVideoSize(int width, int height) {
    }

    @Override
    public void onMediaPlaybackControlAction(int controlId) {
    }

    /**
     * This is the one callback that VideoPlayerControllerListenerNotifier also delivers while
     * disabled, through forceNotifiyOnRelease. The notifier has already cleared its list by then,
     * so this listener is no longer held there.
     */
    @Override
    public void onRelease() {
    }
}
