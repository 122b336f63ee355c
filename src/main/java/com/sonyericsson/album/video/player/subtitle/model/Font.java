package com.sonyericsson.album.video.player.subtitle.model;

import android.graphics.Typeface;

/**
 * Font properties of a style: tts:fontFamily, tts:fontSize, tts:fontStyle and tts:fontWeight.
 * A null value is not specified.
 */
public class Font {

    /**
     * Values of tts:fontStyle.
     */
    public static enum Style {
        Normal, Italic, Oblique;

        /**
         * @param value attribute value
         * @return the style, or null for an unknown value
         */
        public static Style get(String value) {
            if ("normal".equals(value)) {
                return Normal;
            } else if ("italic".equals(value)) {
                return Italic;
            } else if ("oblique".equals(value)) {
                return Oblique;
            }
            return null;
        }
    }

    /**
     * Values of tts:fontWeight.
     */
    public static enum Weight {
        Normal, Bold;

        /**
         * @param value attribute value
         * @return the weight, or null for an unknown value
         */
        public static Weight get(String value) {
            if ("normal".equals(value)) {
                return Normal;
            } else if ("bold".equals(value)) {
                return Bold;
            }
            return null;
        }
    }

    public String family = null;
    public String size = null;
    public Style style = null;
    public Weight weight = null;

    /**
     * A font with nothing specified.
     */
    public Font() {
    }

    /**
     * @param src font to copy
     */
    public Font(Font src) {
        family = src.family;
        size = src.size;
        style = src.style;
        weight = src.weight;
    }

    /**
     * The initial values of ttml: default family, one cell high, normal style and weight.
     */
    public void setDefault() {
        family = "default";
        size = "1c";
        style = Style.Normal;
        weight = Weight.Normal;
    }

    /**
     * Copies each specified property into other.
     *
     * @param other font receiving the values
     */
    public void merge(Font other) {
        if (family != null) {
            other.family = family;
        }
        if (size != null) {
            other.size = size;
        }
        if (style != null) {
            other.style = style;
        }
        if (weight != null) {
            other.weight = weight;
        }
    }

    /**
     * @return Typeface.NORMAL, BOLD, ITALIC or BOLD_ITALIC from the weight and style
     */
    public int getTypefaceStyle() {
        boolean bold = weight == Weight.Bold;
        boolean italic = style == Style.Italic || style == Style.Oblique;
        if (bold && italic) {
            return Typeface.BOLD_ITALIC;
        } else if (bold) {
            return Typeface.BOLD;
        } else if (italic) {
            return Typeface.ITALIC;
        }
        return Typeface.NORMAL;
    }

    /**
     * Maps the ttml generic families to the platform's; any other family name is looked up by
     * name.
     *
     * @return the typeface of the family
     */
    public Typeface getTypeface() {
        if (family == null || "default".equals(family)) {
            return Typeface.DEFAULT;
        } else if ("monospace".equals(family) || "monospaceSansSerif".equals(family)
                || "monospaceSerif".equals(family)) {
            return Typeface.MONOSPACE;
        } else if ("sansSerif".equals(family) || "proportionalSansSerif".equals(family)) {
            return Typeface.SANS_SERIF;
        } else if ("serif".equals(family) || "proportionalSerif".equals(family)) {
            return Typeface.SERIF;
        }
        return Typeface.create(family, Typeface.NORMAL);
    }
}
