package com.sonyericsson.album.video.player.subtitle.model;

/**
 * Visits the items of a TimedText tree. A visit returning true stops the traversal.
 */
public interface Visitor {
    /**
     * Visits an item that is neither a container nor a text.
     *
     * @param item the item
     * @return true to stop the traversal
     */
    boolean visit(TimedTextItem item);

    /**
     * Visits a body, div, p or span.
     *
     * @param contents the container
     * @return true to stop the traversal
     */
    boolean visit(TimedTextContents contents);

    /**
     * Visits a run of text.
     *
     * @param text the text
     * @return true to stop the traversal
     */
    boolean visit(ContentText text);
}
