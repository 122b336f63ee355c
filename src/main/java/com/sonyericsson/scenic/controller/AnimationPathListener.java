/*
 * Callback interface that animation paths fire on start, stop, pause, resume and loop; each event
 * is a separate bit, so a listener's mask can combine several.
 */
package com.sonyericsson.scenic.controller;

/**
 * Listener interface for animation paths events.
 */
public interface AnimationPathListener {
    public static final int EVENT_STOPPED = 1 << 0;
    public static final int EVENT_STARTED = 1 << 1;
    public static final int EVENT_PAUSED = 1 << 2;
    public static final int EVENT_RESUMED = 1 << 3;
    public static final int EVENT_LOOPING = 1 << 4;

	public void onEvent(int event, AnimationPathBase path);
}
