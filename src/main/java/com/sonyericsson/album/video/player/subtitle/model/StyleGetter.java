package com.sonyericsson.album.video.player.subtitle.model;

/**
 * Computes the style in effect for an item at a position: the initial values, then the styles of
 * its containers from the body down (backgrounds are not inherited), then the nearest
 * container's own style with its background.
 */
public class StyleGetter extends DefaultVisitor {
    private Style mStyle;
    private TimedTextContents mNearest;
    private int mPosition;

    /**
     * @param item a container, text or line break
     * @param position position in milliseconds, selecting the active animations
     * @return a new style holding the computed values
     */
    public Style get(TimedTextItem item, int position) {
        Style style = new Style(null);
        style.setDefault();
        mStyle = style;
        mPosition = position;
        mNearest = item instanceof TimedTextContents ? (TimedTextContents)item
                : item.parent instanceof TimedTextContents ? (TimedTextContents)item.parent : null;
        item.acceptAscendant(this, true);
        mStyle = null;
        mNearest = null;
        return style;
    }

    @Override
    public boolean visit(TimedTextContents contents) {
        contents.mergeStyle(mStyle, mPosition, contents != mNearest);
        return false;
    }
}
