/*
 * Reads the root tt tag into a TimedTextRoot and starts the head and body handlers. onEnterTag
 * walks every attribute and copies frame rate, sub-frame rate, tick rate, cell resolution and
 * extent into the root's profile and rect. When a number is missing or not positive, the profile
 * keeps its earlier value. onNewTag creates the head or the body on the root and hands each to its
 * own handler; any other child tag is ignored.
 */
package com.sonyericsson.album.video.player.subtitle.parser.element;

import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.player.subtitle.model.TimedTextContents;
import com.sonyericsson.album.video.player.subtitle.model.TimedTextHead;
import com.sonyericsson.album.video.player.subtitle.model.TimedTextRoot;
import com.sonyericsson.album.video.player.subtitle.util.FormatUtil;

import org.xmlpull.v1.XmlPullParser;

/**
 * Handler of the tt tag: reads the document's parameters and hands on its head and body.
 */
public class TTElement extends Element<TimedTextRoot> {

    /**
     * @param root the root filled from the tt tag
     */
    public TTElement(TimedTextRoot root) {
        // The root is both the item this handler fills and the document root passed to every
        // handler below it.
        super(root, root);
    }

    @Override
    protected void onEnterTag(XmlPullParser parser, TimedTextRoot root) {
        ElementUtil.handleCoreAttributes(parser, root);
        TimedTextRoot.Profile profile = root.profile;
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String attr = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            if (attr.equals("ttp:frameRate")) {
                Float frameRate = FormatUtil.getFloat(value);
                // A frame rate that does not parse, or is zero or negative, leaves the profile's
                // rate unchanged; the two rates below follow the same rule.
                if (frameRate != null && frameRate > 0) {
                    profile.frameRate = frameRate;
                }
            } else if (attr.equals("ttp:subFrameRate")) {
                Integer subFrameRate = FormatUtil.getInteger(value);
                if (subFrameRate != null && subFrameRate > 0) {
                    profile.subFrameRate = subFrameRate;
                }
            } else if (attr.equals("ttp:tickRate")) {
                Integer tickRate = FormatUtil.getInteger(value);
                if (tickRate != null && tickRate > 0) {
                    profile.tickRate = tickRate;
                }
            } else if (attr.equals("ttp:cellResolution")) {
                String[] cells = ElementUtil.getValues(value);
                // Exactly two values are needed; any other count gives nulls and is logged below.
                // If getValues yields "32" and "15", the profile gets 32 columns and 15 rows.
                Integer column = cells.length == 2 ? FormatUtil.getInteger(cells[0]) : null;
                Integer row = cells.length == 2 ? FormatUtil.getInteger(cells[1]) : null;
                if (column != null && row != null && column > 0 && row > 0) {
                    profile.cellResolutionColumn = column;
                    profile.cellResolutionRow = row;
                } else {
                    Logger.w("cell resolution is illegal (" + value + ")");
                }
            } else if (attr.equals("tts:extent")) {
                String[] extent = ElementUtil.getValues(value);
                if (extent.length == 2) {
                    // Width and height are stored as the strings given, without being parsed here.
                    root.rect.w = extent[0];
                    root.rect.h = extent[1];
                }
            }
        }
    }

    @Override
    protected Element<?> onNewTag(XmlPullParser parser, TimedTextRoot parentItem,
            TimedTextRoot root) {
        String name = parser.getName();
        if (name.equals("head")) {
            // A second head or body tag replaces the object made for the first one.
            root.head = new TimedTextHead(root);
            return new HeadElement(root.head, root);
        } else if (name.equals("body")) {
            root.body = new TimedTextContents(root, TimedTextContents.Type.Body);
            return new ContentsElement(root.body, root);
        }
        return null;
    }
}
