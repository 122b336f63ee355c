/*
 * Turns subtitle color expressions into packed ARGB ints. It accepts "#rrggbb", "#rrggbbaa",
 * "rgb(r,g,b)", "rgba(r,g,b,a)" or a case-insensitive name from a fixed table, and falls back to
 * white. A second get scales an existing color's alpha by an opacity factor. isColorString applies
 * the same shape tests as get but parses no components. Numeric parts go through
 * FormatUtil.getInteger, and a part that fails to parse counts as 0.
 */
package com.sonyericsson.album.video.player.subtitle.util;

import android.graphics.Color;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * This class supplies utility method associated with color such as color parsing.
 */
public class ColorUtil {

    /**
     * Keys are lower case; getNamedColor lowers its input with Locale.US before the lookup, so
     * "Red" and "RED" both give 0xffff0000.
     */
    private static final Map<String, Integer> sColorMap = new HashMap<String, Integer>();
    static {
        sColorMap.put("transparent", 0x00000000);
        sColorMap.put("black", 0xff000000);
        sColorMap.put("silver", 0xffc0c0c0);
        sColorMap.put("gray", 0xff808080);
        sColorMap.put("white", 0xffffffff);
        sColorMap.put("maroon", 0xff800000);
        sColorMap.put("red", 0xffff0000);
        sColorMap.put("purple", 0xff800080);
        sColorMap.put("fuchsia", 0xffff00ff);
        sColorMap.put("magenta", 0xffff00ff);
        sColorMap.put("green", 0xff008000);
        sColorMap.put("lime", 0xff00ff00);
        sColorMap.put("olive", 0xff808000);
        sColorMap.put("yellow", 0xffffff00);
        sColorMap.put("navy", 0xff000080);
        sColorMap.put("blue", 0xff0000ff);
        sColorMap.put("teal", 0xff008080);
        sColorMap.put("aqua", 0xff00ffff);
        sColorMap.put("cyan", 0xff00ffff);
    }
    /**
     * Returned for any expression no branch recognizes, and for hash forms of the wrong length.
     */
    private static final int DEFAULT_COLOR = Color.WHITE;

    /**
     * Gets color value mapped of the given color expression.
     * @param expression Color expression
     * @return color value
     */
    public static int get(String expression) {
        int color = DEFAULT_COLOR;
        int len = expression.length();
        // In the hash form the alpha pair comes last: "#ff000080" gives red 255, green 0, blue 0
        // and alpha 0x80.
        if (expression.indexOf("#") == 0) {
            if (len == 7 || len == 9) {
                int r = getColor(expression.substring(1, 3), 16);
                int g = getColor(expression.substring(3, 5), 16);
                int b = getColor(expression.substring(5, 7), 16);
                if (len == 7) {
                    color = Color.rgb(r, g, b);
                } else {
                    color = Color.argb(getColor(expression.substring(7, 9), 16), r, g, b);
                }
            }
        } else if (expression.indexOf("rgb(") == 0 && expression.charAt(len - 1) == ')') {
            // Components must be plain decimal integers; "rgb(255, 0, 0)" splits into "255", " 0"
            // and " 0", and the padded parts fail to parse and become 0.
            String[] valueList = expression.substring("rgb(".length(), len - 1).split(",");
            if (valueList.length == 3) {
                color = Color.rgb(
                        getColor(valueList[0], 10), getColor(valueList[1], 10),
                        getColor(valueList[2], 10));
            }
        } else if (expression.indexOf("rgba(") == 0 && expression.charAt(len - 1) == ')') {
            String[] valueList = expression.substring("rgba(".length(), len - 1).split(",");
            if (valueList.length == 4) {
                int r = getColor(valueList[0], 10);
                int g = getColor(valueList[1], 10);
                int b = getColor(valueList[2], 10);
                // Alpha is parsed like the other parts, as a decimal integer from 0 to 255, so
                // "0.5" fails and yields 0.
                color = Color.argb(getColor(valueList[3], 10), r, g, b);
            }
        } else {
            // A known name returns straight from the table; an unknown name falls through to the
            // default white.
            Integer ret = getNamedColor(expression);
            if (ret != null) {
                return ret.intValue();
            }
        }
        return color;
    }

    /**
     * Gets color with opacity.
     * @param color Color
     * @param opacity Opacity
     * @return Color with opacity
     */
    public static int get(int color, Float opacity) {
        if (opacity == null) {
            return color;
        }
        // The alpha byte is masked after the shift because >> keeps the sign bits of a high alpha.
        // Opacity above 1 is clamped to 1. For 0xff112233 at 0.5, 255 * 0.5 = 127.5 truncates to
        // 127, giving 0x7f112233.
        int opacityColor = (int) ((((color & 0xff000000) >> 24) & 0xff)
                * (opacity > 1.0f ? 1.0f : opacity));
        return ((color & 0x00ffffff) | (opacityColor << 24));
    }

    public static boolean isColorString(String expression) {
        int len = expression.length();
        // Only the shape is checked: "#zzzzzz" passes here, and get turns it into black.
        return (expression.indexOf("#") == 0 && (len == 7 || len == 9))
                || (expression.indexOf("rgb(") == 0 && expression.charAt(len - 1) == ')')
                || (expression.indexOf("rgba(") == 0 && expression.charAt(len - 1) == ')')
                || getNamedColor(expression) != null;
    }

    private static int getColor(String hex, int radix) {
        Integer ret = FormatUtil.getInteger(hex, radix);
        return ret != null ? ret.intValue() : 0;
    }

    private static Integer getNamedColor(String colorName) {
        String name = colorName.toLowerCase(Locale.US);
        return sColorMap.get(name);
    }

    private ColorUtil() {
    }

}
