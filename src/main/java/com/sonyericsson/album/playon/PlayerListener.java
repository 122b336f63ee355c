package com.sonyericsson.album.playon;

import com.sonyericsson.album.util.Error;

/**
 * Interface for listener that recieves states and errors messages from {@link PlayerController}.
 */
public interface PlayerListener {

    /**
     * Method called when the play-on representation of the item is completly sent to the device.
     */
    void onDisplayed();

    /**
     * Method called when an error occured during the processes of playing-on the item.
     * @param aError Error object
     */
    void onError(Error aError);
}
