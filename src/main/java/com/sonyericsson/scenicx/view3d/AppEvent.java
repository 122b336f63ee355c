package com.sonyericsson.scenicx.view3d;

import android.os.Bundle;

/**
 * AppEvent is passed to an event handler.
 */
public class AppEvent {
    private String mAction;
    private Object mParam;
    /**
     * set() does not touch this flag, so a reused event stays handled until setHandled(false) is
     * called.
     */
    private boolean mHandled;

    /**
     * Sets an action and a parameter.
     * @param action Action.
     * @param param Parameter.
     */
    public void set(String action, Object param) {
        mAction = action;
        mParam = param;
    }

    /**
     * Gets the action.
     * @return Action.
     */
    public String getAction() {
        return mAction;
    }

    /**
     * Gets the parameter.
     * @return Parameter object.
     */
    public Object getParameter() {
        return mParam;
    }

    /**
     * Returns the parameters if it is a Bundle.
     * @return Parameters or null.
     */
    public Bundle getParameters() {
        // Any parameter that is not a Bundle, null included, gives null here; use getParameter()
        // for other types.
        if (mParam instanceof Bundle) {
            return (Bundle)mParam;
        } else {
            return null;
        }
    }

    /**
     * Sets if the event is handled or not.
     * If an event is consumed no other receivers will get the event.
     * @param handled True, the event is consumed. False, is a normal event.
     */
    public void setHandled(boolean handled) {
        mHandled = handled;
    }

    /**
     * Checks if the event has been consumed or not.
     * @return True, the event was consumed and will not be sent to other receivers.
     * False, a normal event.
     */
    public boolean isHandled() {
        return mHandled;
    }

}
