package com.sonyericsson.album.video.player.subtitle.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Represent the contents in body, div, p or span tag.
 */
public class TimedTextContents extends TimedTextContent {

    /**
     * Which tag this container was built from.
     */
    public static enum Type {
        Body, Div, Paragraph, Span
    }

    public TimeContainer timeContainer = null;
    public Ref<Region> regionRef = null;
    public Ref<Style> styleRef = null;
    public Style style = null;
    public List<AnimationSet> animations = new ArrayList<AnimationSet>();

    /**
     * Child content in document order; getChildren() returns this live list.
     */
    private final List<TimedTextContent> mChildren = new ArrayList<TimedTextContent>();
    private final Type mType;

    public TimedTextContents(TimedTextItem parent, Type type) {
        super(parent);
        this.mType = type;
    }

    public List<TimedTextContent> getChildren() {
        return mChildren;
    }

    public void add(TimedTextContent content) {
        mChildren.add(content);
    }

    public boolean isParagraph() {
        return mType == Type.Paragraph;
    }

    public boolean isSpan() {
        return mType == Type.Span;
    }

    /**
     * A region's background is never applied here, since the region style is always merged with
     * ignoreBackground set to true. contentTime selects which animations take part.
     */
    public void mergeStyle(Style other, int contentTime, boolean ignoreBackground) {
        Style linkedStyle = getLinkedStyle();
        // Styles are merged in this order, later ones overriding earlier ones:
        // 1st the style referenced by this content
        // 2nd the style of the referenced <region>
        // 3rd the style contained in this content
        // 4th the styles added by <animate> which are valid at this point
        if (linkedStyle != null) {
            linkedStyle.merge(other, ignoreBackground);
        }
        // Merge a linked region style
        Region linkedRegion = getLinkedRegion();
        if (linkedRegion != null) {
            linkedRegion.mergeStyle(other, contentTime, true);
        }
        // Merge a own style
        if (style != null) {
            style.merge(other, ignoreBackground);
        }
        // Merge animated styles which are valid at this point
        for (AnimationSet animationSet : animations) {
            // Only animations whose timing includes contentTime are applied. They are applied in
            // list order, so later ones override earlier ones.
            if (animationSet.getTiming().isInRange(contentTime)) {
                if (animationSet.style != null) {
                    animationSet.style.merge(other, ignoreBackground);
                }
            }
        }
    }

    protected Region getLinkedRegion() {
        return regionRef != null ? regionRef.find(getRoot()) : null;
    }

    protected Style getLinkedStyle() {
        return styleRef != null ? styleRef.find(getRoot()) : null;
    }

    @Override
    public boolean acceptDescendant(Visitor visitor) {
        // Depth-first, this node before its children, stopping at the first visitor call that
        // returns true.
        boolean result = accept(visitor);
        if (!result) {
            for (TimedTextContent child : mChildren) {
                result = child.acceptDescendant(visitor);
                if (result) {
                    return result;
                }
            }
        }
        return result;
    }

    @Override
    protected boolean accept(Visitor visitor) {
        return visitor.visit(this);
    }

    @Override
    protected void dump(int indent) {
        dump("container(" + mType + ")", indent);
        super.dump(indent + 1);
        dump("timeContainer=" + timeContainer, indent + 1);
        dump("region=" + (regionRef != null ? regionRef.getId() : "null"), indent + 1);
        dump("style=" + (styleRef != null ? styleRef.getId() : "null"), indent + 1);
        if (style != null) {
            style.dump(indent + 1);
        }
        for (AnimationSet animationSet : animations) {
            animationSet.dump(indent + 1);
        }
        for (TimedTextItem item : mChildren) {
            item.dump(indent + 1);
        }
    }
}
