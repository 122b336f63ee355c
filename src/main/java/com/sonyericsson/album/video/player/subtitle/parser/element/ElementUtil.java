package com.sonyericsson.album.video.player.subtitle.parser.element;

import com.sonyericsson.album.video.player.subtitle.model.TimedTextItem;
import com.sonyericsson.album.video.player.subtitle.model.TimedTextRoot;
import com.sonyericsson.album.video.player.subtitle.util.FormatUtil;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Helpers shared by the tag handlers.
 */
class ElementUtil {

    /**
     * Splits an attribute value at white space.
     *
     * @param value attribute value
     * @return the non-empty tokens; one empty token when the value has none
     */
    public static String[] getValues(String value) {
        String[] tokens = value.trim().split("\\s+");
        return tokens;
    }

    /**
     * Splits an attribute value at the delimiter and trims each part.
     *
     * @param value attribute value
     * @param delimiter delimiter, such as ","
     * @return the trimmed parts
     */
    public static String[] getValues(String value, String delimiter) {
        List<String> result = new ArrayList<String>();
        int from = 0;
        int index;
        while ((index = value.indexOf(delimiter, from)) >= 0) {
            result.add(value.substring(from, index).trim());
            from = index + delimiter.length();
        }
        result.add(value.substring(from).trim());
        return result.toArray(new String[result.size()]);
    }

    /**
     * Reads xml:id, xml:lang and xml:space of the tag into the item.
     *
     * @param parser parser on a START_TAG
     * @param item item receiving the values
     */
    public static void handleCoreAttributes(XmlPullParser parser, TimedTextItem item) {
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String attr = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            if (attr.equals("xml:id") || attr.equals("id")) {
                item.id = value;
            } else if (attr.equals("xml:lang") || attr.equals("lang")) {
                item.lang = value;
            } else if (attr.equals("xml:space") || attr.equals("space")) {
                if (value.equals("preserve")) {
                    item.space = TimedTextItem.Space.Preserve;
                } else if (value.equals("default")) {
                    item.space = TimedTextItem.Space.Default;
                }
            }
        }
    }

    /**
     * Reads begin, end and dur of the tag as milliseconds.
     *
     * @param parser parser on a START_TAG
     * @param root root of the document, giving the frame and tick rates
     * @return the timing attributes (each null when absent or unreadable)
     */
    public static TimingInfo getTimingInfo(XmlPullParser parser, TimedTextRoot root) {
        TimingInfo info = new TimingInfo();
        TimedTextRoot.Profile profile = root.profile;
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String attr = parser.getAttributeName(i);
            if (!attr.equals("begin") && !attr.equals("end") && !attr.equals("dur")) {
                continue;
            }
            String value = parser.getAttributeValue(i);
            if (attr.equals("begin")) {
                info.begin = FormatUtil.getTimeExpression(value, profile.getFrameRate(),
                        profile.getSubFrameRate(), profile.getTickRate());
            } else if (attr.equals("end")) {
                info.end = FormatUtil.getTimeExpression(value, profile.getFrameRate(),
                        profile.getSubFrameRate(), profile.getTickRate());
            } else {
                info.dur = FormatUtil.getTimeExpression(value, profile.getFrameRate(),
                        profile.getSubFrameRate(), profile.getTickRate());
            }
        }
        return info;
    }

    private ElementUtil() {
    }
}
