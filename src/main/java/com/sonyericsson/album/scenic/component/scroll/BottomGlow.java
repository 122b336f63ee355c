package com.sonyericsson.album.scenic.component.scroll;

import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.scenic.Camera;

/** An implementation of a directed glow for the bottom edge. */
public class BottomGlow extends Glow {
    /**
     * Constructor for the bottom glow
     * @param defaultStuff used for getting data
     * @param camera the camera currently used
     */
    public BottomGlow(DefaultStuff defaultStuff, Camera camera) {
        // The only thing this constructor adds is the bottom placement.
        super(Placement.BOTTOM, defaultStuff, camera);
    }
}
