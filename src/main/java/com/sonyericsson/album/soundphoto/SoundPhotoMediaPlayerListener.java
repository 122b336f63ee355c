package com.sonyericsson.album.soundphoto;

/**
 * Interface for call backs when playing sound photos.
 */
public interface SoundPhotoMediaPlayerListener {

    /**
     * This method must be notified when the sound photo playback started.
     */
    public void onSoundPhotoPlaybackStarted();

    /**
     * This method must be notified when the sound photo playback paused.
     */
    public void onSoundPhotoPlaybackPaused();

    /**
     * This method must be notified when the sound photo playback stopped.
     */
    public void onSoundPhotoPlaybackStopped();

    /**
     * This method must be notified when the sound photo playback stopped because of an error.
     */
    public void onSoundPhotoError();

}
