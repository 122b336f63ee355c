package com.sonyericsson.album.video.player.subtitle.parser.element;

import com.sonyericsson.album.video.player.subtitle.model.Region;
import com.sonyericsson.album.video.player.subtitle.model.Style;
import com.sonyericsson.album.video.player.subtitle.model.TimedTextHead;
import com.sonyericsson.album.video.player.subtitle.model.TimedTextRoot;

import org.xmlpull.v1.XmlPullParser;

/**
 * Handler of head and of its styling and layout tags: collects styles and regions into the head.
 */
class HeadElement extends Element<TimedTextHead> {

    HeadElement(TimedTextHead head, TimedTextRoot root) {
        super(head, root);
    }

    @Override
    protected void onEnterTag(XmlPullParser parser, TimedTextHead head) {
        if (parser.getName().equals("head")) {
            ElementUtil.handleCoreAttributes(parser, head);
        }
    }

    @Override
    protected Element<?> onNewTag(XmlPullParser parser, TimedTextHead head, TimedTextRoot root) {
        String name = parser.getName();
        if (name.equals("styling") || name.equals("layout")) {
            // Both only group their children; the styles and regions go to the head itself.
            return new HeadElement(head, root);
        } else if (name.equals("style")) {
            Style style = new Style(head);
            head.add(style);
            return new StyleElement(style, root);
        } else if (name.equals("region")) {
            Region region = new Region(head);
            head.add(region);
            return new RegionElement(region, root);
        }
        return null;
    }
}
