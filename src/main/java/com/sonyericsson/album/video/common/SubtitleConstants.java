/*
 * Fixed styling values for subtitle rendering: edge sizes and offsets as float rates, plus enums
 * for edge type, font file, colour, opacity and pen scale, each enum carrying its value in a
 * public final field.
 */
package com.sonyericsson.album.video.common;

public class SubtitleConstants {

    private final static float TEXT_SCALE = (float) Math.sqrt(2);
    public final static float EDGE_UNIFORM_THICKNESS_RATE = 0.08f;
    public final static float EDGE_DEPRESSED_RADIUS = 0.1f;
    public final static float EDGE_RAISED_RADIUS = 0.1f;
    public final static float EDGE_DROPSHADOW_RADIUS = 5f;
    public final static float EDGE_DEPRESSED_DISTANCE_RATE = 0.05f;
    /**
     * Raised uses the same magnitude as depressed but the opposite sign.
     */
    public final static float EDGE_RAISED_DISTANCE_RATE = -0.05f;
    public final static float EDGE_DROPSHADOW_DISTANCE_RATE = 0.1f;

    public enum EdgeType {
        NONE, // No edge
        RIGHT_SHADOW,
        RAISED,
        DEPRESSED,
        UNIFORM,
    }

    public enum Font {
        /**
         * DEFAULT has a null file name, so readers of mFileName must handle null.
         */
        DEFAULT(null),
        MONO_WITH_SERIF("e046323ms.ttf"),
        PROP_WITH_SERIF("e046323ts.ttf"),
        MONO_WITHOUT_SERIF("n023055ms.ttf"),
        PROP_WITHOUT_SERIF("n023055ts.ttf"),
        CASUAL("d013013ds.ttf"),
        CURSIVE("k006004ds.ttf"),
        SMALL_CAPTIONS("c041056ts.ttf");

        public final String mFileName;

        Font(String fileName) {
            mFileName = fileName;
        }
    }

    public enum Color {
        /**
         * NONE is 0, an ARGB value with zero alpha; the others have alpha 0xFF.
         */
        NONE(0),
        BLACK(0xFF000000),
        WHITE(0xFFFFFFFF),
        RED(0xFFFF0000),
        GREEN(0xFF00FF00),
        BLUE(0xFF0000FF),
        YELLOW(0xFFFFFF00),
        MAGENTA(0xFFFF00FF),
        CYAN(0xFF00FFFF);

        public final int mValue;

        Color(int value) {
            mValue = value;
        }
    }

    public enum Opacity {
        /**
         * Alpha bytes in 0..255; 0xAA is 170, about two thirds opaque.
         */
        SOLID(0xFF),
        TRANSLUCENT(0xAA);

        public final int mValue;

        Opacity(int value) {
            mValue = value;
        }
    }

    /**
     * With TEXT_SCALE = sqrt(2) ≈ 1.414, SMALL is about 0.707 and LARGE about 1.414, so each step
     * scales by the same factor.
     */
    public enum PenSize {
        SMALL(1 / TEXT_SCALE),
        STANDARD(1),
        LARGE(TEXT_SCALE);

        public final float mScale;

        PenSize(float scale) {
            mScale = scale;
        }
    }

}
