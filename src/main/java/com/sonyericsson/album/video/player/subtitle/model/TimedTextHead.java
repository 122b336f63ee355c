package com.sonyericsson.album.video.player.subtitle.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The head tag: styles of the styling tag and regions of the layout tag.
 */
public class TimedTextHead extends TimedTextItem {

    private final List<Style> mStyles = new ArrayList<Style>();
    private final List<Region> mRegions = new ArrayList<Region>();

    /**
     * @param parent the root
     */
    public TimedTextHead(TimedTextItem parent) {
        super(parent);
    }

    /**
     * @param style a style of the styling tag
     */
    public void add(Style style) {
        mStyles.add(style);
    }

    /**
     * @param region a region of the layout tag
     */
    public void add(Region region) {
        mRegions.add(region);
    }

    /**
     * @return the regions in document order (live list)
     */
    public List<Region> getRegions() {
        return mRegions;
    }

    /**
     * Looks at the head's own id, then the styles, then the regions.
     */
    @Override
    TimedTextItem find(String id) {
        TimedTextItem item = super.find(id);
        if (item != null) {
            return item;
        }
        for (Style style : mStyles) {
            if (style.find(id) != null) {
                return style;
            }
        }
        for (Region region : mRegions) {
            if (region.find(id) != null) {
                return region;
            }
        }
        return null;
    }

    @Override
    protected void dump(int indent) {
        dump("head", indent);
        super.dump(indent + 1);
        for (Style style : mStyles) {
            style.dump(indent + 1);
        }
        for (Region region : mRegions) {
            region.dump(indent + 1);
        }
    }
}
