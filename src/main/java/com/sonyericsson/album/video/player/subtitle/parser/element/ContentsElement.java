/*
 * Builds a TimedTextContents node for each body, div, p or span tag and fills it from the parser.
 * onEnterTag reads the core attributes, the region, style and timeContainer references and the
 * inline style, then fixes the node's interval: body is bounded by the document interval, and any
 * nested container by its parent's. onNewTag enforces nesting (div and p never inside p or span,
 * span and br only inside p or span). It turns br and set into leaves without a handler of their
 * own and returns null for any other tag, so that subtree is skipped.
 */
package com.sonyericsson.album.video.player.subtitle.parser.element;

import com.sonyericsson.album.video.player.subtitle.model.AnimationSet;
import com.sonyericsson.album.video.player.subtitle.model.Br;
import com.sonyericsson.album.video.player.subtitle.model.ContentText;
import com.sonyericsson.album.video.player.subtitle.model.Ref;
import com.sonyericsson.album.video.player.subtitle.model.Region;
import com.sonyericsson.album.video.player.subtitle.model.Style;
import com.sonyericsson.album.video.player.subtitle.model.TimeContainer;
import com.sonyericsson.album.video.player.subtitle.model.TimedTextContent;
import com.sonyericsson.album.video.player.subtitle.model.TimedTextContents;
import com.sonyericsson.album.video.player.subtitle.model.TimedTextItem;
import com.sonyericsson.album.video.player.subtitle.model.TimedTextRoot;
import com.sonyericsson.album.video.player.subtitle.model.Timing;

import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Handler of body, div, p and span: attributes, timing, the text of p and span, br, set and the
 * nested containers.
 */
class ContentsElement extends Element<TimedTextContents> {

    ContentsElement(TimedTextContents contents, TimedTextRoot root) {
        super(contents, root);
    }

    /**
     * The interval of the document: from the started time for the duration (to the end of time
     * when no duration is known), with clock values counted from the period start.
     */
    static Timing getDocumentTiming(XmlPullParser parser, TimedTextRoot root) {
        TimedTextRoot.Profile profile = root.profile;
        int begin = profile.getStartedTime();
        // A duration of zero or less leaves the end open. For example, a started time of 2000 and
        // a duration of 5000 bound the body to 2000..7000.
        int end = profile.getDuration() > 0 ? begin + profile.getDuration() : Integer.MAX_VALUE;
        return ElementUtil.getTimingInfo(parser, root).get(begin, end,
                profile.getPeriodStartOffsetTime());
    }

    @Override
    protected void onEnterTag(XmlPullParser parser, TimedTextContents contents) {
        ElementUtil.handleCoreAttributes(parser, contents);
        TimedTextRoot root = (TimedTextRoot)contents.getRoot();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String attr = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            if (attr.equals("region")) {
                contents.regionRef = new Ref<Region>(value.trim(), Region.class);
            } else if (attr.equals("style")) {
                // Only the first whitespace-separated token is kept; getValues always returns at
                // least one token, so index 0 exists even for an empty value.
                contents.styleRef = new Ref<Style>(ElementUtil.getValues(value)[0],
                        Style.class);
            } else if (attr.equals("timeContainer")) {
                contents.timeContainer = TimeContainer.get(value);
            }
        }
        contents.style = StyleAttributeParseUtil.handle(parser, contents.style);

        // The parent's interval is already set, because the parent's own onEnterTag ran when its
        // start tag was entered, before this child existed.
        TimedTextItem parent = contents.parent;
        if (parent instanceof TimedTextContents) {
            contents.setTiming(getChildTiming(parser, (TimedTextContents)parent, contents, root));
        } else {
            contents.setTiming(getDocumentTiming(parser, root));
        }
    }

    @Override
    protected Element<?> onNewTag(XmlPullParser parser, TimedTextContents contents,
            TimedTextRoot root) {
        String name = parser.getName();
        TimedTextContents.Type type = null;
        if (name.equals("div") && !contents.isParagraph() && !contents.isSpan()) {
            type = TimedTextContents.Type.Div;
        } else if (name.equals("p") && !contents.isParagraph() && !contents.isSpan()) {
            type = TimedTextContents.Type.Paragraph;
        } else if (name.equals("span") && (contents.isParagraph() || contents.isSpan())) {
            type = TimedTextContents.Type.Span;
        } else if (name.equals("br") && (contents.isParagraph() || contents.isSpan())) {
            Br br = new Br(contents);
            ElementUtil.handleCoreAttributes(parser, br);
            // A line break has no timing attributes of its own and is active exactly while its
            // container is.
            br.setTiming(contents.getTiming());
            contents.add(br);
            return null;
        } else if (name.equals("set")) {
            AnimationSet set = new AnimationSet(contents);
            // The set is never put in the children list, so indexOf in getChildTiming returns -1
            // and a set always starts with its parent, even in a seq container.
            set.setTiming(getChildTiming(parser, contents, set, root));
            set.style = StyleAttributeParseUtil.handle(parser, null);
            contents.animations.add(set);
            return null;
        }
        if (type == null) {
            return null;
        }
        // The child must be added before its handler is returned, because Element.enterTag then
        // calls onEnterTag, and getChildTiming looks up the child's index among the parent's
        // children.
        TimedTextContents child = new TimedTextContents(contents, type);
        contents.add(child);
        return new ContentsElement(child, root);
    }

    @Override
    protected void onHandleText(XmlPullParser parser, TimedTextContents contents) {
        // Only p and span hold text; white space between the other tags is layout.
        if (!contents.isParagraph() && !contents.isSpan()) {
            return;
        }
        ContentText text = new ContentText(contents, parser.getText());
        // Text takes the container's interval, so it shows and hides with its p or span.
        text.setTiming(contents.getTiming());
        contents.add(text);
    }

    /**
     * The interval of a child: in a seq container it starts where the previous child ended, in a
     * par container with the parent; it never leaves the parent's interval.
     */
    private static Timing getChildTiming(XmlPullParser parser, TimedTextContents parent,
            TimedTextItem child, TimedTextRoot root) {
        Timing parentTiming = parent.getTiming();
        int beginMin = parentTiming.begin;
        if (parent.timeContainer == TimeContainer.Seq) {
            List<TimedTextContent> siblings = parent.getChildren();
            // Only the nearest earlier container counts; text and br siblings are passed over. For
            // example, in a seq parent spanning 1000..9000 whose previous span ended at 4000, the
            // child may begin no earlier than 4000 and is still capped at 9000.
            for (int i = siblings.indexOf(child) - 1; i >= 0; i--) {
                if (siblings.get(i) instanceof TimedTextContents) {
                    beginMin = siblings.get(i).getTiming().end;
                    break;
                }
            }
        }
        // The parent's end is passed as the upper bound, so a child can never outlast its
        // container.
        return ElementUtil.getTimingInfo(parser, root).get(beginMin, parentTiming.end,
                root.profile.getPeriodStartOffsetTime());
    }
}
