package com.sonyericsson.album.video.player.subtitle.model;

/**
 * The ttml timeContainer of a body, div, p or span: children run in parallel or one after
 * another.
 */
public enum TimeContainer {
    Par, Seq;

    /**
     * Maps the attribute value ("par" or "seq") to a container, or null for any other value.
     *
     * @param value attribute value
     * @return the container or null
     */
    public static TimeContainer get(String value) {
        if ("par".equals(value)) {
            return Par;
        } else if ("seq".equals(value)) {
            return Seq;
        }
        return null;
    }
}
