package com.sonyericsson.album.playon;

import android.app.Activity;
import android.content.Intent;
import android.media.RemoteControlClient;
import android.support.annotation.NonNull;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.Menu;

import com.sonyericsson.album.albumcommon.fullscreen.SteppingCondition;
import com.sonyericsson.album.albumcommon.list.ItemInterface;
import com.sonyericsson.album.playon.dialog.PlayOnCautionDialogInterface;

/**
 * Common manager interface of the "Play On" feature.
 */
public interface PlayOnManagerInterface extends PlayOnCautionDialogInterface {
    /**
     * Play On Manager Type
     */
    enum Type {
        /** Legacy play on manager */
        LEGACY,
        /** Cast framework */
        CAST
    }

    /**
     * Return the type of this PlayOnManager
     */
    Type getType();

    /**
     * The caller of this method must specify the current Activity via
     * setForegroundActivity
     */
    void onCreateOptionsMenu(Menu menu);

    /**
     * Receive a notification from the current activity when in multi-window mode is
     * started or exited.
     *
     * @param isInMultiWindowMode indicate to enter or exit in multi window mode
     */
    void onMultiWindowModeChanged(boolean isInMultiWindowMode);

    /**
     * Add listener for PlayOnDeviceState
     */
    void addStateListener(PlayOnStateListener listener);

    /**
     * Remove listener
     */
    void removeStateListener(PlayOnStateListener listener);

    /**
     * Check current activity
     */
    public boolean isForegroundActivity(Activity activity);

    /**
     * Connect to Cast Framework
     */
    void connect();

    /**
     * Disconnect from Cast Framework immediately
     */
    void disconnect();

    /**
     * Disconnect from Cast Framework in the specified time
     *
     * @param millis Time to disconnect
     */
    void disconnect(long millis);

    /**
     * Show image or video on Cast device or Cast device
     */
    void show(ItemInterface currentItem);

    /**
     * Common method to play video on Cast or Cast device
     */
    public void playVideoOnDevice(Activity activity, ItemInterface currentItem,
            boolean confirm);

    /**
     * This method always have to be called in activity's onResult
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data);
    /**
     * Tell if communication with the Cast framework is possible.
     */
    public boolean isAvailable();

    /**
     * PlayOnManager uses this to decide whether the foreground activity keeps the screen on.
     */
    public boolean isDlnaOrCastDeviceSelected();

    /**
     * Retrieve the current error.
     */
    public com.sonyericsson.album.albumcommon.Error getError();

    /**
     * Get device state
     */
    ConnectionStatus getConnectionStatus();

    /**
     * Creates a new condition that tells if the Play On feature is actively
     * being used.
     *
     * @return A new configured condition.
     */
    SteppingCondition createPlayOnSlideShowCondition();

    public PlayOnControllerInterface getController();

    /**
     * Set RemoteControlClient during media in progress
     *
     * @param client
     */
    void setRemoteControlClient(RemoteControlClient client);

    /**
     * Clear RemoteControlClient after media finished.
     */
    void clearRemoteControlClient();

    /**
     * Set MediaSessionCompat during media in progress
     *
     * @param session
     */
    void setMediaSessionCompat(MediaSessionCompat session);

    /**
     * Clear MediaSessionCompat after media finished.
     */
    void clearMediaSession();

    /**
     * Setting the same activity again is ignored. A different one replaces the previous and takes
     * over the keep-screen-on flag.
     */
    public void setForegroundActivity(@NonNull Activity activity);

    /**
     * Has effect only when the given activity is the one currently set.
     */
    public void clearForegroundActivity(@NonNull Activity activity);

    /**
     * Counts DLNA, DLNA cast and Google Cast connections, but not Miracast.
     */
    public boolean isConnectedToDlnaOrCastDevice();

    /**
     * True only for a Google Cast connection.
     */
    public boolean isConnectedToGoogleCastDevice();

    /**
     * True for any media state except NOT_SELECTED, including PREPARING and ERROR.
     */
    public boolean isMediaInProgressOrShowing();

    public void showErrorOnToast(boolean isForeGround);
}
