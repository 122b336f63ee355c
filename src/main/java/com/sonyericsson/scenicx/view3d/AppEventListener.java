package com.sonyericsson.scenicx.view3d;

/**
 * Interface to be implemented for a class that want to receive application events through the event handler.
 */
public interface AppEventListener {

    /**
     * Called from the event handler with the received AppEvent.
     * @param event The event that was received.
     * @return True, the event was handled, which stops other receivers from getting the event.
     * False, the event is not handled and others may use it.
     */
    boolean onAppEvent(AppEvent event);

}
