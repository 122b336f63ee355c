package com.sonyericsson.album.video.player.subtitle.model;

/**
 * Visitor that goes on through every item; subclasses override the visits they handle.
 */
public class DefaultVisitor implements Visitor {

    @Override
    public boolean visit(TimedTextItem item) {
        return false;
    }

    @Override
    public boolean visit(TimedTextContents contents) {
        return false;
    }

    @Override
    public boolean visit(ContentText text) {
        return false;
    }
}
