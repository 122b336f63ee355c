package com.sonyericsson.album.video.player.subtitle.model;

/**
 * Bit flags of tts:textDecoration. Each decoration has a set bit and a "no" bit; merging a value
 * that carries either bit of a pair replaces that pair in the target.
 */
public class TextDecoration {
    private static final int UNDERLINE = 0x01;
    private static final int NO_UNDERLINE = 0x02;
    private static final int LINE_THROUGH = 0x04;
    private static final int NO_LINE_THROUGH = 0x08;
    private static final int OVERLINE = 0x10;
    private static final int NO_OVERLINE = 0x20;

    private static final int[][] PAIRS = {
            {UNDERLINE, NO_UNDERLINE},
            {LINE_THROUGH, NO_LINE_THROUGH},
            {OVERLINE, NO_OVERLINE},
    };

    /**
     * Maps one token of the attribute to its bits; "none" turns every decoration off.
     *
     * @param token a token such as "underline" or "noLineThrough"
     * @return the bits of the token, 0 for an unknown token
     */
    public static int get(String token) {
        if ("none".equals(token)) {
            return NO_UNDERLINE | NO_LINE_THROUGH | NO_OVERLINE;
        } else if ("underline".equals(token)) {
            return UNDERLINE;
        } else if ("noUnderline".equals(token)) {
            return NO_UNDERLINE;
        } else if ("lineThrough".equals(token)) {
            return LINE_THROUGH;
        } else if ("noLineThrough".equals(token)) {
            return NO_LINE_THROUGH;
        } else if ("overline".equals(token)) {
            return OVERLINE;
        } else if ("noOverline".equals(token)) {
            return NO_OVERLINE;
        }
        return 0;
    }

    /**
     * Combines an inherited value with a more specific one.
     *
     * @param target inherited decoration, may be null
     * @param src decoration of the more specific style, may be null
     * @return the combined bits
     */
    public static int merge(Integer target, Integer src) {
        int result = target != null ? target : 0;
        if (src == null) {
            return result;
        }
        for (int[] pair : PAIRS) {
            if ((src & (pair[0] | pair[1])) != 0) {
                result = (result & ~(pair[0] | pair[1])) | (src & (pair[0] | pair[1]));
            }
        }
        return result;
    }

    /**
     * @param decoration decoration bits, may be null
     * @return true when the text is underlined
     */
    public static boolean hasUnderline(Integer decoration) {
        return decoration != null && (decoration & UNDERLINE) != 0;
    }

    /**
     * @param decoration decoration bits, may be null
     * @return true when the text is struck through
     */
    public static boolean hasLineThrough(Integer decoration) {
        return decoration != null && (decoration & LINE_THROUGH) != 0;
    }

    private TextDecoration() {
    }
}
