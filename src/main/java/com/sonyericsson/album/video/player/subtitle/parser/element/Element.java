package com.sonyericsson.album.video.player.subtitle.parser.element;

import com.sonyericsson.album.video.player.subtitle.model.TimedTextItem;
import com.sonyericsson.album.video.player.subtitle.model.TimedTextRoot;

import org.xmlpull.v1.XmlPullParser;

/**
 * Handler of one open tag of a TTML document. It fills the item it was made for; a child tag is
 * handed to the handler that onNewTag returns.
 *
 * @param <T> type of the item this handler fills
 */
public abstract class Element<T extends TimedTextItem> {
    private final T mItem;
    private final TimedTextRoot mRoot;

    /**
     * @param item the item this tag fills (null for a handler that ignores its tags)
     * @param root root of the document
     */
    public Element(T item, TimedTextRoot root) {
        mItem = item;
        mRoot = root;
    }

    /**
     * Called with the parser on a child tag's start: returns that child's handler, already given
     * the tag's attributes, or null when the tag is not handled.
     *
     * @param parser parser on a START_TAG
     * @return the child's handler or null
     */
    public Element<?> enterTag(XmlPullParser parser) {
        Element<?> child = onNewTag(parser, mItem, mRoot);
        if (child != null && child != this) {
            child.enter(parser);
        }
        return child;
    }

    /**
     * Called with the parser on character data directly inside this tag.
     *
     * @param parser parser on a TEXT event
     */
    public void handleText(XmlPullParser parser) {
        onHandleText(parser, mItem);
    }

    /**
     * Called with the parser on this tag's end.
     *
     * @param parser parser on an END_TAG
     */
    public void exitTag(XmlPullParser parser) {
        onExitTag(parser, mItem);
    }

    private void enter(XmlPullParser parser) {
        onEnterTag(parser, mItem);
    }

    /**
     * Makes the handler of a child tag.
     *
     * @param parser parser on the child's START_TAG
     * @param parentItem the item this tag fills
     * @param root root of the document
     * @return the child's handler, or null to ignore the child and its subtree
     */
    protected abstract Element<?> onNewTag(XmlPullParser parser, T parentItem,
            TimedTextRoot root);

    /**
     * Reads this tag's attributes.
     *
     * @param parser parser on this tag's START_TAG
     * @param parentItem the item this tag fills
     */
    protected void onEnterTag(XmlPullParser parser, T parentItem) {
    }

    /**
     * Reads character data directly inside this tag.
     *
     * @param parser parser on a TEXT event
     * @param parentItem the item this tag fills
     */
    protected void onHandleText(XmlPullParser parser, T parentItem) {
    }

    /**
     * Called on this tag's end.
     *
     * @param parser parser on this tag's END_TAG
     * @param parentItem the item this tag fills
     */
    protected void onExitTag(XmlPullParser parser, T parentItem) {
    }
}
