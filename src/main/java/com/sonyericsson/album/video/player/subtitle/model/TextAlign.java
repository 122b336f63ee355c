package com.sonyericsson.album.video.player.subtitle.model;

/**
 * Values of tts:textAlign.
 */
public enum TextAlign {
    Left, Center, Right, Start, End;

    /**
     * Maps an attribute value to its alignment.
     *
     * @param value attribute value such as "center"
     * @return the alignment, or null for an unknown value
     */
    public static TextAlign get(String value) {
        if ("left".equals(value)) {
            return Left;
        } else if ("center".equals(value)) {
            return Center;
        } else if ("right".equals(value)) {
            return Right;
        } else if ("start".equals(value)) {
            return Start;
        } else if ("end".equals(value)) {
            return End;
        }
        return null;
    }
}
