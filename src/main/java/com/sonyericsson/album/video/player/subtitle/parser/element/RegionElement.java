/*
 * Fills a Region from a region tag and the tags nested in it. onEnterTag reads the core
 * attributes, a style reference, the region's timing and its inline style attributes. onNewTag
 * merges each nested style tag into the region's style and turns each set tag into an animation
 * timed inside the region. onNewTag returns null for every child, so no deeper tag gets a handler.
 */
package com.sonyericsson.album.video.player.subtitle.parser.element;

import com.sonyericsson.album.video.player.subtitle.model.AnimationSet;
import com.sonyericsson.album.video.player.subtitle.model.Ref;
import com.sonyericsson.album.video.player.subtitle.model.Region;
import com.sonyericsson.album.video.player.subtitle.model.Style;
import com.sonyericsson.album.video.player.subtitle.model.Timing;
import com.sonyericsson.album.video.player.subtitle.model.TimedTextRoot;

import org.xmlpull.v1.XmlPullParser;

/**
 * Handler of a region tag: id, referenced style, timing, its style attributes and the style and
 * set tags inside it.
 */
class RegionElement extends Element<Region> {

    RegionElement(Region region, TimedTextRoot root) {
        super(region, root);
    }

    @Override
    protected void onEnterTag(XmlPullParser parser, Region region) {
        ElementUtil.handleCoreAttributes(parser, region);
        String ref = parser.getAttributeValue(null, "style");
        if (ref != null) {
            // Only the first value that getValues yields is kept as the reference.
            region.styleRef = new Ref<Style>(ElementUtil.getValues(ref)[0], Style.class);
        }
        TimedTextRoot root = (TimedTextRoot)region.getRoot();
        // onNewTag reads this timing back as the begin and end bounds of each set tag's animation.
        region.setTiming(ContentsElement.getDocumentTiming(parser, root));
        region.style = StyleAttributeParseUtil.handle(parser, region.style);
    }

    @Override
    protected Element<?> onNewTag(XmlPullParser parser, Region region, TimedTextRoot root) {
        String name = parser.getName();
        if (name.equals("style")) {
            // An inline style adds its attributes to the region's own style.
            region.style = StyleAttributeParseUtil.handle(parser, region.style);
        } else if (name.equals("set")) {
            AnimationSet set = new AnimationSet(region);
            Timing timing = region.getTiming();
            // The set's timing is resolved against the region's begin and end and the profile's
            // period start offset.
            set.setTiming(ElementUtil.getTimingInfo(parser, root).get(timing.begin, timing.end,
                    root.profile.getPeriodStartOffsetTime()));
            // Starting from null gives the set a style of its own, kept apart from the region's
            // style.
            set.style = StyleAttributeParseUtil.handle(parser, null);
            region.animations.add(set);
        }
        return null;
    }
}
