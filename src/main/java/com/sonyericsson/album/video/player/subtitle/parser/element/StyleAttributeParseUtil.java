/*
 * Turns TTML style attributes (tts:, smpte: and cff: names) into a Style object. The parser-level
 * handle walks every attribute of the current tag and threads the style through the string-level
 * handle, which applies one attribute at a time. A Style is created through getStyle only when an
 * attribute actually sets something, so a tag with no recognised or valid style attributes gets
 * back the style it passed in, possibly null. A non-null incoming style is modified in place
 * rather than copied, and unknown attribute names or unrecognised keyword values leave it
 * unchanged.
 */
package com.sonyericsson.album.video.player.subtitle.parser.element;

import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.player.subtitle.model.DisplayAlign;
import com.sonyericsson.album.video.player.subtitle.model.Font;
import com.sonyericsson.album.video.player.subtitle.model.Style;
import com.sonyericsson.album.video.player.subtitle.model.TextAlign;
import com.sonyericsson.album.video.player.subtitle.model.TextDecoration;
import com.sonyericsson.album.video.player.subtitle.util.ColorUtil;
import com.sonyericsson.album.video.player.subtitle.util.FormatUtil;

import org.xmlpull.v1.XmlPullParser;

class StyleAttributeParseUtil {

    public static Style handle(XmlPullParser parser, Style parentStyle) {
        Style result = parentStyle;
        // Attributes are applied in document order, so a later attribute that writes the same
        // field wins.
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String attr = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            result = handle(attr, value, result);
        }
        return result;
    }

    /**
     * attr and value must be non-null, because most branches call equals on them.
     */
    public static Style handle(String attr, String value, Style parentStyle) {
        Style result = parentStyle;

        if (attr.equals("tts:backgroundColor")) {
            // getStyle hands back the incoming style itself when it exists, so the caller's object
            // is changed.
            result = getStyle(result);
            result.setBgColor(ColorUtil.get(value));

        } else if (attr.equals("tts:color")) {
            result = getStyle(result);
            result.setFgColor(ColorUtil.get(value));

        } else if (attr.equals("tts:display")) {
            // Only the keywords "auto" and "none" are recognised; any other value leaves display
            // untouched and creates no style.
            if (value.equals("auto")) {
                result = getStyle(result);
                result.isDisplayed = Boolean.TRUE;
            } else if (value.equals("none")) {
                result = getStyle(result);
                result.isDisplayed = Boolean.FALSE;
            }

        } else if (attr.equals("tts:displayAlign")) {
            result = getStyle(result);
            result.displayAlign = DisplayAlign.get(value);

        } else if (attr.equals("tts:fontFamily")) {
            result = getStyle(result);
            result.getFont().family = getFontFamily(value);

        } else if (attr.equals("tts:fontSize")) {
            result = getStyle(result);
            String[] sizes = ElementUtil.getValues(value);
            // Only the first size token is stored; a second token is logged and dropped. This
            // assumes getValues returns at least one token.
            result.getFont().size = sizes[0];
            if (1 < sizes.length) {
                // two-value font-size is not implemented yet
                Logger.w("two value font size is not supported (" + value + ")");
            }

        } else if (attr.equals("tts:fontStyle")) {
            result = getStyle(result);
            result.getFont().style = Font.Style.get(value);

        } else if (attr.equals("tts:fontWeight")) {
            result = getStyle(result);
            result.getFont().weight = Font.Weight.get(value);

        } else if (attr.equals("tts:lineHeight")) {
            // "normal" is treated as the default and stored nowhere; any other value is kept as
            // its raw string.
            if (!value.equals("normal")) {
                result = getStyle(result);
                result.lineHeight = value;
            }

        } else if (attr.equals("tts:opacity")) {
            Float opacity = FormatUtil.getFloat(value);
            // A value that getFloat cannot turn into a number gives null and changes nothing.
            if (opacity != null) {
                // Clamps into the range 0 to 1, for example "1.5" becomes 1 and "-0.2" becomes 0.
                if (opacity > 1) {
                    opacity = 1f;
                } else if (opacity < 0) {
                    opacity = 0f;
                }

                result = getStyle(result);
                result.setOpacity(opacity);
            }

        } else if (attr.equals("tts:overflow")) {
            if (value.equals("hidden")) {
                result = getStyle(result);
                result.isOverflowHidden = Boolean.TRUE;
            } else if (value.equals("visible")) {
                result = getStyle(result);
                result.isOverflowHidden = Boolean.FALSE;
            }

        } else if (attr.equals("tts:showBackground")) {
            if (value.equals("always")) {
                result = getStyle(result);
                // The flag is true only for "whenActive", so "always" stores false.
                result.isShownBgWhenActive = Boolean.FALSE;
            } else if (value.equals("whenActive")) {
                result = getStyle(result);
                result.isShownBgWhenActive = Boolean.TRUE;
            }

        } else if (attr.equals("tts:textAlign")) {
            result = getStyle(result);
            result.textAlign = TextAlign.get(value);

        } else if (attr.equals("tts:textDecoration")) {
            result = getStyle(result);
            result.setTextDecoration(getTextDecorations(value));

        } else if (attr.equals("tts:textOutline")) {
            result = handleTextOutline(value, result);

        } else if (attr.equals("tts:visibility")) {
            if (value.equals("visible")) {
                result = getStyle(result);
                result.isVisible = Boolean.TRUE;
            } else if (value.equals("hidden")) {
                result = getStyle(result);
                result.isVisible = Boolean.FALSE;
            }

        } else if (attr.equals("tts:wrapOption")) {
            if (value.equals("wrap")) {
                result = getStyle(result);
                result.isWrapped = Boolean.TRUE;
            } else if (value.equals("noWrap")) {
                result = getStyle(result);
                result.isWrapped = Boolean.FALSE;
            }

        } else if (attr.equals("tts:padding")) {
            result = handlePadding(value, result);

        } else if (attr.equals("tts:origin")) {
            if (!value.equals("auto")) {
                String[] space = ElementUtil.getValues(value);
                // Origin and extent are applied only when exactly two tokens are given; other
                // token counts are ignored.
                if (space.length == 2) {
                    result = getStyle(result);
                    result.rect.x = space[0];
                    result.rect.y = space[1];
                }
            }

        } else if (attr.equals("tts:extent")) {
            if (!value.equals("auto")) {
                String[] space = ElementUtil.getValues(value);
                if (space.length == 2) {
                    result = getStyle(result);
                    result.rect.w = space[0];
                    result.rect.h = space[1];
                }
            }

        } else if (attr.equals("smpte:backgroundImage")) {
            if (!value.equals("none")) {
                // The first supported extension that yields an index sets it and returns at once;
                // if none match, the style is unchanged.
                for (String ext : SUPPORTED_IMAGE_EXTENSIONS) {
                    int imageIndex = getImageIndex(value, ext);
                    if (imageIndex != -1) {
                        result = getStyle(result);
                        result.bgImageIndex = imageIndex;
                        return result;
                    }
                }
            }

        } else if (attr.equals("smpte:backgroundImageHorizontal")) {
            result = getStyle(result);
            result.bgImageHorizontal = getBgImageHorizontal(value);

        } else if (attr.equals("smpte:backgroundImageVertical")) {
            result = getStyle(result);
            result.bgImageVertical = getBgImageVertical(value);

        } else if ("cff:forcedDisplayMode".equals(attr)) {
            if (value.equals("true")) {
                result = getStyle(result);
                result.isForcedDisplayMode = Boolean.TRUE;
            } else if (value.equals("false")) {
                result = getStyle(result);
                result.isForcedDisplayMode = Boolean.FALSE;
            }

        } else if (attr.equals("tts:direction")) {
            // ignored

        } else if (attr.equals("tts:unicodeBidi")) {
            // ignored

        } else if (attr.equals("tts:writingMode")) {
            // ignored

        } else if (attr.equals("tts:zIndex")) {
            // ignored
        }
        // Ignored attribute names and unrecognised values arrive here with the incoming style
        // unchanged.
        return result;
    }

    // ------------------------------------------------------------------------
    // The following methods are called only from `handle'.
    // ------------------------------------------------------------------------

    private static Style getStyle(Style style) {
        // Creates a fresh style only when none exists yet, which is what makes style creation
        // lazy.
        return ((style == null) ? new Style(null) : style);
    }

    private static String getFontFamily(String value) {
        String[] families = ElementUtil.getValues(value, ",");
        // Only the first comma-separated entry is used. Matching outer quotes are stripped when
        // the entry is longer than two characters, so "'Arial'" becomes Arial, while a bare pair
        // of quotes stays as is.
        String family = families[0]; // The first font family is selected
        int length = family.length();
        if (2 < length) {
            if ((family.charAt(0) == '"') && (family.charAt(length - 1)) == '"') {
                family = family.substring(1, length - 1);
            } else if ((family.charAt(0) == '\'') && (family.charAt(length - 1)) == '\'') {
                family = family.substring(1, length - 1);
            }
        }
        return family;
    }

    private static int getTextDecorations(String value) {
        // Combines the flags of each space-separated token with bitwise OR, so several decorations
        // can be set at once.
        int textDecoration = 0;
        for (String token : ElementUtil.getValues(value)) {
            textDecoration |= TextDecoration.get(token);
        }
        return textDecoration;
    }

    private static int getImageIndex(String value, String extension) {
        // Lower-casing makes both the prefix and the extension match case-insensitively.
        value = value.toLowerCase();
        final String prefix = "urn:dece:container:subtitleimageindex:";
        // The prefix must start at position 0; a value with the prefix elsewhere is rejected.
        if (value.indexOf(prefix) != 0) {
            return -1;
        }
        if (value.endsWith(extension)) {
            // The text between prefix and extension must be an integer, for example
            // "urn:dece:container:subtitleimageindex:3.png" gives 3. Otherwise the result is -1.
            String intStr = value.substring(prefix.length(), value.length() - extension.length());
            Integer index = FormatUtil.getInteger(intStr);
            if (index != null) {
                return index;
            }
        }
        return -1;
    }

    private static String getBgImageHorizontal(String value) {
        // Maps keywords to percentages and "inherit" to null; any other value, such as "25%", is
        // returned unchanged.
        if (value.equals("left")) {
            value = "0%";
        } else if (value.equals("center")) {
            value = "50%";
        } else if (value.equals("right")) {
            value = "100%";
        } else if (value.equals("inherit")) {
            value = null;
        }
        return value;
    }

    private static String getBgImageVertical(String value) {
        if (value.equals("top")) {
            value = "0%";
        } else if (value.equals("center")) {
            value = "50%";
        } else if (value.equals("bottom")) {
            value = "100%";
        } else if (value.equals("inherit")) {
            value = null;
        }
        return value;
    }

    /**
     * Accepts one to three tokens: a colour or thickness alone, colour plus thickness, thickness
     * plus blur, or colour, thickness and blur. "none", zero tokens or more than three tokens
     * leave the style unchanged.
     */
    private static Style handleTextOutline(String value, Style parentStyle) {
        Style result = parentStyle;
        if (value.equals("none")) {
            return result;
        }

        String[] token = ElementUtil.getValues(value);
        if (token.length == 1) {
            // ex. textOutline="white" , textOutline="4px"
            result = getStyle(result);
            if (ColorUtil.isColorString(token[0])) {
                // ex. textOutline="white"
                result.setTextOutlineColor(ColorUtil.get(token[0]));
            } else {
                // ex. textOutline="4px"
                result.setTextOutlineThickness(token[0]);
            }
        } else if (token.length == 2) {
            // ex. textOutline="white 4px" , textOutline="4px 5px"
            result = getStyle(result);
            if (ColorUtil.isColorString(token[0])) {
                // ex. textOutline="white 4px"
                result.setTextOutlineColor(ColorUtil.get(token[0]));
                result.setTextOutlineThickness(token[1]);
            } else {
                // ex. textOutline="4px 5px"
                result.setTextOutlineThickness(token[0]);
                // The second token is taken as a blur radius and dropped.
                Logger.w("blur radius is not supported");
            }
        } else if (token.length == 3) {
            // ex. textOutline="white 4px 5px"
            result = getStyle(result);
            // With three tokens the first is used as a colour without checking isColorString.
            result.setTextOutlineColor(ColorUtil.get(token[0]));
            result.setTextOutlineThickness(token[1]);
            Logger.w("blur radius is not supported");
        }
        return result;
    }

    /**
     * Follows the order before, end, after, start. For example "10% 15% 20% 25%" gives before 10%,
     * end 15%, after 20%, start 25%. With three values the middle one is used for both start and
     * end, and other token counts are ignored.
     */
    private static Style handlePadding(String value, Style parentStyle) {
        Style result = parentStyle;
        String[] space = ElementUtil.getValues(value);

        if (space.length == 1) {
            // ex. padding="10%"
            result = getStyle(result);
            result.padding.before = space[0];
            result.padding.after = space[0];
            result.padding.start = space[0];
            result.padding.end = space[0];

        } else if (space.length == 2) {
            // ex. padding="10% 5%"
            result = getStyle(result);
            result.padding.before = space[0];
            result.padding.after = space[0];
            result.padding.start = space[1];
            result.padding.end = space[1];

        } else if (space.length == 3) {
            // ex. padding="10% 15% 5%"
            result = getStyle(result);
            result.padding.before = space[0];
            result.padding.after = space[2];
            result.padding.start = space[1];
            result.padding.end = space[1];

        } else if (space.length == 4) {
            // ex. padding="10% 15% 20% 25%"
            result = getStyle(result);
            result.padding.before = space[0];
            result.padding.after = space[2];
            result.padding.start = space[3];
            result.padding.end = space[1];
        }
        return result;
    }

    private StyleAttributeParseUtil() {
    }

    /**
     * Only ".png" image references are recognised as background-image indices.
     */
    private static final String[] SUPPORTED_IMAGE_EXTENSIONS = {
            ".png",
    };
}
