package com.sonyericsson.album.scenic.component.scroll;

import com.sonyericsson.album.ui.DefaultStuff;

/** An implementation of a directed glow for the bottom edge. */
public class BottomGlow extends Glow {
    /**
     * Constructor for the bottom glow
     * @param defaultStuff used for getting data
     */
    public BottomGlow(DefaultStuff defaultStuff) {
        // The only thing this constructor adds is passing -1 to Glow.
        super(defaultStuff, -1);
    }
}
