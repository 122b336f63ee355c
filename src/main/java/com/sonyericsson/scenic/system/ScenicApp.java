package com.sonyericsson.scenic.system;

import com.sonyericsson.scenic.render.ScenicEngine;

/**
 * Defines a simple scenic application with update and init methods.
 * <p>
 * All the events are triggered on the same thread making threading issues easy.
 */
public interface ScenicApp {
    /**
     * Initiate the app. Loading and init stuff here.
     *
     * @param engine
     *            The engine
     */
    void init(ScenicEngine engine);

    /**
     * Reinitialize the app, usually called after the GL context has been lost
     * and recreated.
     *
     * @param withLoad
     *            Whether to load all resources (while reinitializing) or not.
     *            It is recommended to load all resources without any specific
     *            operations. That is perform all operations on the resource
     *            depending on {@link com.sonyericsson.scenic.render.ExternalTaskQueue} or
     *            {@link com.sonyericsson.scenic.render.helpers.ThreadedTaskScheduler} before reloading. 
     *            Such operations will be done right away when withLoad is false.
     * 
     */
    public void reinit(boolean withLoad);

    /**
     * Update the scene data.
     *
     * @param time
     *            The current time
     * @param deltaStep
     *            The time step in seconds
     */
    void update(long time, float deltaStep);

    /**
     * Destroy the app, e.g. stop thread.
     */
    public void destroy();

    /**
     * Called when the visibility of the app changes, onResume.
     */
    public void onResume();

    /**
     * Called when the visibility of the app changes, onPause.
     */
    public void onPause();
}
