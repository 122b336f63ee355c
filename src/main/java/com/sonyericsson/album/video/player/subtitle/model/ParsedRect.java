package com.sonyericsson.album.video.player.subtitle.model;

/**
 * Origin (x, y) and extent (w, h) as written in the document (e.g. "10%", "2c", "40px").
 * A null value is not specified.
 */
public class ParsedRect {
    public String x = null;
    public String y = null;
    public String w = null;
    public String h = null;

    /**
     * The whole root area: origin 0% 0%, extent 100% 100%.
     */
    public void setDefault() {
        x = "0%";
        y = "0%";
        w = "100%";
        h = "100%";
    }

    /**
     * Copies each specified value into other.
     *
     * @param other rect receiving the values
     */
    public void merge(ParsedRect other) {
        if (x != null) {
            other.x = x;
        }
        if (y != null) {
            other.y = y;
        }
        if (w != null) {
            other.w = w;
        }
        if (h != null) {
            other.h = h;
        }
    }
}
