package com.sonyericsson.album.video.player.subtitle.model;

/**
 * tts:padding of the four sides as written in the document. A null value is not specified.
 */
public class ParsedPadding {
    public String before = null;
    public String after = null;
    public String start = null;
    public String end = null;

    /**
     * No padding on any side.
     */
    public void setDefault() {
        before = "0px";
        after = "0px";
        start = "0px";
        end = "0px";
    }

    /**
     * Copies each specified side into other.
     *
     * @param other padding receiving the values
     */
    public void merge(ParsedPadding other) {
        if (before != null) {
            other.before = before;
        }
        if (after != null) {
            other.after = after;
        }
        if (start != null) {
            other.start = start;
        }
        if (end != null) {
            other.end = end;
        }
    }
}
