/*
 * Parses timed-text value strings. Clock times "h:m:s[.fraction][:frames[.sub]]" and offsets with
 * a unit suffix (ms, s, m, h, f, t) become millisecond TimeExpression objects. Lengths in px, em,
 * c or % become floats. Both paths use getValueByMetric to split a number from its trailing unit.
 * They also share the getInteger and getFloat wrappers, which log a warning and return null
 * instead of throwing. A failed parse gives null for a time expression and 0 for a length.
 */
package com.sonyericsson.album.video.player.subtitle.util;

import com.sonyericsson.album.video.common.Logger;

/**
 * This class supplies utility method associated with common format such as
 * time expression parsing.
 */
public class FormatUtil {

    /**
     * Gets {@link TimeExpression} object of the given format string.
     * Available formats are clock-value, offset-value, and timecount-value.
     * @param format Format
     * @param frameRate Frame rate
     * @param subFrameRate Sub frame rate
     * @param tickRate Tick rate
     * @return {@link TimeExpression} object
     */
    public static TimeExpression getTimeExpression(String format, float frameRate,
            int subFrameRate, int tickRate) {
        if (format == null) {
            return null;
        }
        // Three or more colon-separated parts mean a clock value, and parts after the fourth are
        // ignored. Example: "00:01:02.5" gives (0 * 60 + 1) * 60 * 1000 + 2500 = 62500 ms.
        String[] clockMedia = format.split(":");
        if (clockMedia.length >= 3) {
            Integer h = getInteger(clockMedia[0]);
            if (h == null) {
                return null;
            }
            Integer m = getInteger(clockMedia[1]);
            if (m == null) {
                return null;
            }
            Integer s = getMilliSeconds(clockMedia[2]);
            if (s == null) {
                return null;
            }
            int offset = (h.intValue() * 60 + m.intValue()) * 60 * 1000 + s.intValue();
            if (clockMedia.length == 4) {
                Float frames = getFrames(clockMedia[3], subFrameRate);
                if (frames == null) {
                    return null;
                }
                float frameValue = frames.floatValue();
                // A frame count at or beyond the frame rate is dropped without failing.
                // "00:00:01:12" at 24 fps adds 12 / 24 * 1000 = 500, giving 1500 ms.
                if (frameValue >= 0 && frameValue < frameRate) {
                    offset += (int) (frameValue / frameRate * 1000);
                }
            }
            return new TimeExpression(offset, false);
        } else {
            // Units are tried in this order and the first that parses wins; "1.5s" fails the "ms"
            // test and then matches "s" as 1500 ms.
            Float offset = getValueByMetric(format, "ms");
            if (offset != null) {
                // intValue truncates any fractional milliseconds.
                return new TimeExpression(offset.intValue(), true);
            }
            offset = getValueByMetric(format, "s");
            if (offset != null) {
                return new TimeExpression((int) (offset * 1000f), true);
            }
            offset = getValueByMetric(format, "m");
            if (offset != null) {
                return new TimeExpression((int) (offset * 60 * 1000f), true);
            }
            offset = getValueByMetric(format, "h");
            if (offset != null) {
                return new TimeExpression((int) (offset * 60 * 60 * 1000f), true);
            }
            offset = getValueByMetric(format, "f");
            // Frame and tick units need a nonzero rate, and otherwise fall through to null. "48f"
            // at 24 fps gives 2000 ms, and "5000t" at 10000 ticks per second gives 500 ms.
            if (offset != null && frameRate != 0f) {
                return new TimeExpression((int) (offset / frameRate * 1000), true);
            }
            offset = getValueByMetric(format, "t");
            if (offset != null && tickRate != 0) {
                return new TimeExpression((int) (offset / tickRate * 1000f), true);
            }
        }
        return null;
    }

    /**
     * Whole seconds are scaled as integers, so "05" gives 5000. One dot means a float, truncated
     * after scaling, so "05.25" gives 5250. A second dot makes the result null.
     */
    private static Integer getMilliSeconds(String second) {
        final int second_milli_seconds_delimiter = 1000;
        Integer ret = null;
        int pos = second.indexOf(".");
        if (pos == -1) {
            Integer integerRet = getInteger(second);
            if (integerRet != null) {
                ret = integerRet * second_milli_seconds_delimiter;
            }
        } else if (second.substring(pos + 1).indexOf(".") == -1) {
            Float floatRet = getFloat(second);
            if (floatRet != null) {
                ret = (int) (floatRet * second_milli_seconds_delimiter);
            }
        }
        return ret;
    }

    /**
     * A dot splits whole frames from sub-frames: "12.1" with 2 sub-frames per frame gives 12.5.
     * Sub-frames outside 0 to subFrameRate - 1 are dropped, which also keeps a zero subFrameRate
     * out of the division.
     */
    private static Float getFrames(String frames, int subFrameRate) {
        int pos = frames.indexOf(".");
        if (pos == -1) {
            return getFloat(frames);
        }
        Integer wholeFrames = getInteger(frames.substring(0, pos));
        Integer subFrames = getInteger(frames.substring(pos + 1));
        if (wholeFrames == null || subFrames == null) {
            return null;
        }
        Float ret = wholeFrames.floatValue();
        int subFrameValue = subFrames.intValue();
        if (subFrameValue < 0 || subFrameValue >= subFrameRate) {
            return ret;
        }
        ret += (float) subFrameValue / subFrameRate;
        return ret;
    }

    /**
     * Gets length of first occurrence of the given property.
     * @param property Property to be retrieved
     * @param cellResolutionWidth Numeric value derived by dividing extent's width by
     *                            the cell_resolution's width
     * @param pixelAspectRatioWidth Numerator of pixel aspect ratio
     * @param pixelAspectRatioHeight Denominator of pixel aspect ratio
     * @param cellSize Size of one cell
     * @param fontSize Font size in pixels
     * @param parentValue Extension size of parent element where property value is
     *                    specified as percentage
     * @param isContent True if the property is content one. False if top or left.
     * @return Length of the given property
     */
    public static float getLength(String property, float cellResolutionWidth,
            int pixelAspectRatioWidth, int pixelAspectRatioHeight, int cellSize, float fontSize,
            float parentValue, boolean isContent) {
        if (property == null) {
            return 0f;
        }
        // Each unit scales differently: px by the pixel aspect ratio, em by the font size, c by
        // cellResolutionWidth over cellSize, and % as a share of parentValue. "10px" at a 2:1
        // ratio gives 20, and "1.5em" at 20 px gives 30. A zero denominator, a bare number or an
        // unknown unit gives 0.
        Float length = getValueByMetric(property, "px");
        if (length != null) {
            if (pixelAspectRatioHeight != 0) {
                length = length * pixelAspectRatioWidth / pixelAspectRatioHeight;
                return length;
            }
            return 0f;
        }
        length = getValueByMetric(property, "em");
        if (length != null) {
            return length * fontSize;
        }
        length = getValueByMetric(property, "c");
        if (length != null) {
            if (cellSize != 0) {
                length = length * cellResolutionWidth / cellSize;
                return length;
            }
            return 0f;
        }
        length = getValueByMetric(property, "%");
        if (length != null) {
            float ratio = parentValue * length / 100f;
            // Only content lengths get the aspect-ratio correction; top and left percentages stay
            // a plain share of the parent.
            if (isContent && pixelAspectRatioHeight != 0) {
                ratio = ratio * pixelAspectRatioWidth / pixelAspectRatioHeight;
                return ratio;
            }
            return ratio;
        }
        return 0f;
    }

    private static Float getValueByMetric(String expression, String metric) {
        // indexOf finds the first occurrence, so the unit must occur once and at the very end:
        // "12.5px" gives 12.5, while "1cc" under "c" gives null.
        int pos = expression.indexOf(metric);
        if (pos != -1) {
            int lastIndex = expression.length() - metric.length();
            if (pos == lastIndex) {
                return getFloat(expression.substring(0, pos));
            }
        }
        return null;
    }

    public static Integer getInteger(String integerString) {
        if (integerString == null) {
            return null;
        }
        Integer ret;
        try {
            // Integer.valueOf accepts a leading sign but no surrounding spaces.
            ret = Integer.valueOf(integerString);
        } catch (NumberFormatException e) {
            Logger.w("get integer failed : " + e);
            ret = null;
        }
        return ret;
    }

    public static Integer getInteger(String hexString, int radix) {
        if (hexString == null) {
            return null;
        }
        Integer ret;
        try {
            ret = Integer.valueOf(hexString, radix);
        } catch (NumberFormatException e) {
            Logger.w("get integer failed : " + e);
            ret = null;
        }
        return ret;
    }

    public static Float getFloat(String floatString) {
        if (floatString == null) {
            return null;
        }
        Float ret;
        try {
            ret = Float.valueOf(floatString);
        } catch (NumberFormatException e) {
            Logger.w("get float failed : " + e);
            ret = null;
        }
        return ret;
    }

    private FormatUtil() {
    }

}
