package com.sonyericsson.album.video.player.subtitle.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A region tag of the layout: an area of the screen where contents that reference it are drawn.
 */
public class Region extends TimedTextItem {

    public Ref<Style> styleRef = null;
    public Style style = null;
    public List<AnimationSet> animations = new ArrayList<AnimationSet>();

    private Timing mTiming = new Timing(0, Integer.MAX_VALUE);

    /**
     * @param parent the head holding the region
     */
    public Region(TimedTextItem parent) {
        super(parent);
    }

    /**
     * @param timing active interval of the region
     */
    public void setTiming(Timing timing) {
        mTiming = timing;
    }

    /**
     * @return active interval of the region
     */
    public Timing getTiming() {
        return mTiming;
    }

    /**
     * Merges into other the referenced style, then the region's own style, then the animations
     * active at contentTime; later ones win.
     *
     * @param other style receiving the values
     * @param contentTime position in milliseconds
     * @param ignoreBackground true to leave the background values of other untouched
     */
    public void mergeStyle(Style other, int contentTime, boolean ignoreBackground) {
        Style linkedStyle = styleRef != null ? styleRef.find(getRoot()) : null;
        if (linkedStyle != null) {
            linkedStyle.merge(other, ignoreBackground);
        }
        if (style != null) {
            style.merge(other, ignoreBackground);
        }
        for (AnimationSet animationSet : animations) {
            if (animationSet.getTiming().isInRange(contentTime) && animationSet.style != null) {
                animationSet.style.merge(other, ignoreBackground);
            }
        }
    }

    @Override
    protected void dump(int indent) {
        dump("region", indent);
        super.dump(indent + 1);
        dump("timing=" + mTiming, indent + 1);
        if (style != null) {
            style.dump(indent + 1);
        }
    }
}
