package com.sonyericsson.scenicx.view3d;

/**
 * Specifies a listener that handles updates.
 */
public interface UpdateListener {

    /**
     * Called when an update is requested.
     *
     * @param timeElapsed
     *            Time elapsed since last update.
     * @return true if something happened and that the 3D graphics should be
     *         redrawn.
     */
    boolean onUpdate(float timeElapsed);
}
