package com.sonyericsson.album.scenic.component.scroll;

import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.scenic.Camera;

/**
 * Glow shown at the top edge.
 */
public class TopGlow extends Glow {

    /**
     * @param defaultStuff Reference to {@link DefaultStuff}
     * @param camera the camera currently used
     */
    public TopGlow(DefaultStuff defaultStuff, Camera camera) {
        super(Placement.TOP, defaultStuff, camera);
    }
}
