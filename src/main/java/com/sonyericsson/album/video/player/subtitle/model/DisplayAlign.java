package com.sonyericsson.album.video.player.subtitle.model;

/**
 * Values of tts:displayAlign: where the block of lines sits in its region.
 */
public enum DisplayAlign {
    Before, Center, After;

    /**
     * Maps an attribute value to its alignment.
     *
     * @param value attribute value such as "after"
     * @return the alignment, or null for an unknown value
     */
    public static DisplayAlign get(String value) {
        if ("before".equals(value)) {
            return Before;
        } else if ("center".equals(value)) {
            return Center;
        } else if ("after".equals(value)) {
            return After;
        }
        return null;
    }
}
