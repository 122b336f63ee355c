package com.sonyericsson.album.video.player.subtitle.model;

/**
 * A set tag: a style that applies to its parent while its interval is active.
 */
public class AnimationSet extends TimedTextContent {

    public Style style = null;

    /**
     * @param parent the item animated by this set
     */
    public AnimationSet(TimedTextItem parent) {
        super(parent);
    }

    @Override
    protected void dump(int indent) {
        dump("set", indent);
        super.dump(indent + 1);
        if (style != null) {
            style.dump(indent + 1);
        }
    }
}
