/*
 * Fills a Style that HeadElement has already added to the head: its core attributes, a reference
 * to another style and the style attributes of the tag. A style tag takes no children here, so
 * onNewTag returns null.
 */
package com.sonyericsson.album.video.player.subtitle.parser.element;

import com.sonyericsson.album.video.player.subtitle.model.Ref;
import com.sonyericsson.album.video.player.subtitle.model.Style;
import com.sonyericsson.album.video.player.subtitle.model.TimedTextRoot;

import org.xmlpull.v1.XmlPullParser;

/**
 * Handler of a style tag of the styling tag: its id, the style it references and its style
 * attributes.
 */
class StyleElement extends Element<Style> {

    StyleElement(Style style, TimedTextRoot root) {
        super(style, root);
    }

    @Override
    protected void onEnterTag(XmlPullParser parser, Style style) {
        ElementUtil.handleCoreAttributes(parser, style);
        String ref = parser.getAttributeValue(null, "style");
        if (ref != null) {
            // Only the first value that getValues yields is kept as the reference.
            style.style = new Ref<Style>(ElementUtil.getValues(ref)[0], Style.class);
        }
        StyleAttributeParseUtil.handle(parser, style);
    }

    @Override
    protected Element<?> onNewTag(XmlPullParser parser, Style parentItem, TimedTextRoot root) {
        return null;
    }
}
