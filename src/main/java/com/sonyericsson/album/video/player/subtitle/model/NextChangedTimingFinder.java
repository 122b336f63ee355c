package com.sonyericsson.album.video.player.subtitle.model;

/**
 * Finds the next position after which an item's visibility or animated style changes.
 */
public class NextChangedTimingFinder {

    /**
     * @param content a container, text or line break
     * @param position position in milliseconds
     * @return the earliest begin or end after position of the item and its animations, or -1
     */
    public int find(TimedTextContent content, int position) {
        int next = find(content.getTiming(), position, -1);
        if (content instanceof TimedTextContents) {
            for (AnimationSet set : ((TimedTextContents)content).animations) {
                next = find(set.getTiming(), position, next);
            }
        }
        return next;
    }

    /**
     * @param region a region
     * @param position position in milliseconds
     * @return the earliest begin or end after position of the region and its animations, or -1
     */
    public int find(Region region, int position) {
        int next = find(region.getTiming(), position, -1);
        for (AnimationSet set : region.animations) {
            next = find(set.getTiming(), position, next);
        }
        return next;
    }

    private static int find(Timing timing, int position, int next) {
        if (position < timing.begin) {
            next = earlier(next, timing.begin);
        } else if (position < timing.end && timing.end != Integer.MAX_VALUE) {
            next = earlier(next, timing.end);
        }
        return next;
    }

    private static int earlier(int next, int value) {
        return next == -1 || value < next ? value : next;
    }
}
