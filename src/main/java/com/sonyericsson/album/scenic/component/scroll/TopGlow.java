package com.sonyericsson.album.scenic.component.scroll;

import com.sonyericsson.album.ui.DefaultStuff;

/**
 * Glow shown at the top edge.
 */
public class TopGlow extends Glow {

    /**
     * @param defaultStuff Reference to {@link DefaultStuff}
     */
    public TopGlow(DefaultStuff defaultStuff) {
        super(defaultStuff, 1);
    }
}
