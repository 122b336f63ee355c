package com.sonyericsson.album.video.player.subtitle.model;

/**
 * A forced line break (br tag) inside a p or span.
 */
public class Br extends TimedTextContent {

    /**
     * @param parent the p or span holding the break
     */
    public Br(TimedTextContents parent) {
        super(parent);
    }

    @Override
    protected void dump(int indent) {
        dump("br", indent);
        super.dump(indent + 1);
    }
}
