/*
 * Draws subtitle text on an Android Canvas and turns subtitle length strings into pixel values.
 * drawText picks the foreground, background and edge colours from the RendererInfoGetter first and
 * from the item's style parameters second. It then configures the TextRenderer, draws at the
 * item's rect origin and measures the text with the given Paint. The length helpers pass the
 * getter's root, rendered and content sizes to FormatUtil.getLength for either the width or the
 * height axis. getX, getY, getW and getH fall back to 0 or to the root size when a rect field is
 * null.
 */
package com.sonyericsson.album.video.player.subtitle;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.sonyericsson.album.video.common.SubtitleConstants;
import com.sonyericsson.album.video.player.subtitle.model.ParsedRect;
import com.sonyericsson.album.video.player.subtitle.model.Style;
import com.sonyericsson.album.video.player.subtitle.model.TextDecoration;
import com.sonyericsson.album.video.player.subtitle.model.TimedTextItem;
import com.sonyericsson.album.video.player.subtitle.util.ColorUtil;
import com.sonyericsson.album.video.player.subtitle.util.FormatUtil;

class RendererUtil {

    /**
     * Mutable width and height pair; the three-argument getTextSize fills a caller's instance
     * instead of allocating a new one.
     */
    public static class Size {
        public float w = 0;
        public float h = 0;
    }

    /**
     * Forces full opacity onto the getter's edge colour, which ignores any opacity setting.
     */
    private static final int ALPHA_MASK = 0xff000000;

    /**
     * Moves an opacity value into the top byte of an ARGB int.
     */
    private static final int ALPHA_BIT_SHIFT = 24;

    /**
     * Strips any alpha from a getter colour so that the opacity byte ORed in afterwards decides
     * the alpha alone.
     */
    private static final int RGB_MASK = 0x00ffffff;

    /**
     * An outline thinner than this, in pixels, is treated as no outline.
     */
    private static final float THICKNESS_THRESHOLD = 0.001f;

    private RendererUtil() {
        // Do nothing.
    }

    public static RectF drawRect(Canvas canvas, float x, float y, float w, float h, Paint paint) {
        RectF rect = new RectF(x, y, x + w, y + h);
        canvas.drawRect(rect, paint);
        return rect;
    }

    /**
     * Returns the smaller of startSize*fontSize/(renderedSize*endSize) and rootSize/endSize,
     * compared by cross-multiplying in int arithmetic; e.g. fontSize 20, rootSize 100,
     * renderedSize 10, startSize 5, endSize 2 gives 100 < 1000, so 5*20/(10*2) = 5, not 50. It
     * returns 0 when renderedSize or endSize is 0, which keeps both divisions from dividing by
     * zero.
     */
    public static float calcFontSize(int fontSize, int rootSize, int renderedSize, int startSize,
            int endSize) {
        float ret = 0;
        if (renderedSize != 0 && endSize != 0) {
            if (fontSize * startSize < rootSize * renderedSize) {
                ret = (float) startSize * fontSize / (renderedSize * endSize);
            } else {
                ret = (float) rootSize / endSize;
            }
        }
        return ret;
    }

    /**
     * Throws IllegalArgumentException if any argument is null. The size comes from measuring with
     * paint, not from the renderer, and is still returned when nothing was drawn because the
     * foreground colour resolved to 0.
     */
    public static Size drawText(Canvas canvas,
            RenderItem item,
            TextRenderer renderer,
            RendererInfoGetter getter,
            Paint paint) {
        if (canvas == null
                || item == null
                || renderer == null
                || getter == null
                || paint == null) {
            throw new IllegalArgumentException("Parameters cannot be null!");
        }

        drawColorText(canvas, item, renderer, getter, paint);

        Size ret = new Size();
        getTextSize(item.getText(), paint, ret);
        return ret;
    }

    private static void drawColorText(Canvas canvas,
            RenderItem item,
            TextRenderer renderer,
            RendererInfoGetter getter,
            Paint paint) {
        Style.RenderParams params = item.getRenderParams();

        // Selected parameter priority:
        // 1. Values from the renderer info getter
        // 2. Item's parameters
        // 3. Default value
        int fgColor = 0;
        // A getter colour of NONE suppresses the foreground, so fgColor stays 0 and nothing is
        // drawn. A null getter colour falls through to the style's colour. A getter colour takes
        // its RGB with the opacity in the top byte; e.g. RGB 0xFF0000 with an opacity mValue of
        // 0x80 gives 0x80FF0000.
        if (!SubtitleConstants.Color.NONE.equals(getter.getFgColor())) {
            if (getter.getFgColor() != null) {
                fgColor = getter.getFgColor().mValue & RGB_MASK;
                if (getter.getFgOpacity() != null) {
                    fgColor |= getter.getFgOpacity().mValue << ALPHA_BIT_SHIFT;
                } else {
                    // Default value used, else fgColor
                    // would be transparent
                    fgColor |= SubtitleConstants.Opacity.SOLID.mValue << ALPHA_BIT_SHIFT;
                }
            } else if (params.getFgColor() != null) {
                fgColor = ColorUtil.get(params.getFgColor(),
                        params.getOpacity());
            }
        }
        // Returns before the renderer is cleared or drawn; an explicitly resolved transparent
        // black is also 0 and so also skips the draw.
        if (fgColor == 0) {
            return;
        }

        int bgColor = 0;
        // Same precedence as the foreground, but a background of 0 does not stop drawing and is
        // passed on as-is.
        if (!SubtitleConstants.Color.NONE.equals(getter.getBgColor())) {
            if (getter.getBgColor() != null) {
                bgColor = getter.getBgColor().mValue & RGB_MASK;
                if (getter.getBgOpacity() != null) {
                    bgColor |= getter.getBgOpacity().mValue << ALPHA_BIT_SHIFT;
                } else {
                    // Default value used, else bgColor
                    // would be transparent
                    bgColor |= SubtitleConstants.Opacity.SOLID.mValue << ALPHA_BIT_SHIFT;
                }
            } else if (params.getBgColor() != null) {
                bgColor = ColorUtil.get(params.getBgColor(),
                        params.getOpacity());
            }
        }
        SubtitleConstants.EdgeType edgeType = getter.getEdgeType();
        int edgeColor = 0;
        // A getter edge type other than NONE, together with a getter edge colour, wins and is made
        // fully opaque. Otherwise the style outline is used, and only when it reaches the
        // threshold. If neither applies, the getter's edge type is kept with edgeColor 0.
        if (edgeType != SubtitleConstants.EdgeType.NONE && getter.getEdgeColor() != null) {
            edgeColor = getter.getEdgeColor().mValue;
            edgeColor |= ALPHA_MASK;
        } else if (params.getTextOutlineThickness() != null) {
            // Converted through getFontLength, so font-relative outline units scale with the
            // item's font size.
            float thickness = getFontLength(params.getTextOutlineThickness(),
                    params.getFontSize(), getter);
            if (thickness >= THICKNESS_THRESHOLD) {
                edgeColor = ColorUtil.get(params.getTextOutlineColor(),
                        params.getOpacity());
                edgeType = SubtitleConstants.EdgeType.UNIFORM;
            }

        }

        // Cleared before it is configured; underline and strike-through are set below only when
        // the style has a text decoration.
        renderer.clear();

        renderer.setText(item.getText());
        renderer.setTextColor(fgColor);
        renderer.setTextSize(params.getFontSize());
        // A custom typeface from the getter replaces the style's font family but keeps the style's
        // bold or italic style.
        Typeface tf = getter.getCustomTypeface();
        if (tf != null) {
            renderer.setTypeface(tf, params.getFont().getTypefaceStyle());
        } else {
            renderer.setTypeface(params.getFont().getTypeface(),
                    params.getFont().getTypefaceStyle());
        }
        renderer.setEdgeType(edgeType, edgeColor);
        renderer.setBackgroundColor(bgColor);

        if (params.getTextDecoration() != null) {
            renderer.setUnderlineText(TextDecoration.hasUnderline(
                    params.getTextDecoration()));
            renderer.setStrikeThruText(TextDecoration.hasLineThrough(
                    params.getTextDecoration()));
        }

        // Only the top-left corner of the item's rect is used; its width and height play no part
        // here.
        renderer.render(canvas, item.getRect().left, item.getRect().top,
                paint);
    }

    /**
     * Width comes from measureText and height from the font metrics, not from the glyph bounds, so
     * for one paint setting every string gets the same height.
     */
    public static void getTextSize(String text, Paint paint, Size size) {
        size.w = paint.measureText(text);
        size.h = getTextHeight(paint);
    }

    public static Size getTextSize(String text, Paint paint) {
        Size size = new Size();
        getTextSize(text, paint, size);
        return size;
    }

    /**
     * fm.top is negative because it lies above the baseline; e.g. top -20 and bottom 5 give a
     * height of 25.
     */
    public static float getTextHeight(Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        return -fm.top + fm.bottom;
    }

    /**
     * In Preserve mode the text is split into lines on '\n', and String.split drops trailing empty
     * strings, so "a\n\n" gives ["a"]. Otherwise runs of spaces and '\n' become one space. A
     * leading space is removed only when isStart, and a trailing one only when isEnd, so spaces
     * between adjacent pieces survive; e.g. "  a \n b\n" with isStart true and isEnd false becomes
     * "a b ".
     */
    public static String[] getText(String srcText, TimedTextItem.Space space, boolean isStart,
            boolean isEnd) {
        String[] dstText;
        if (space == TimedTextItem.Space.Preserve) {
            if (srcText.indexOf('\n') != -1) {
                dstText = srcText.split("\n");
            } else {
                dstText = new String[] {
                    srcText
                };
            }
        } else {
            // Collapse line feeds and spaces into a single space
            String str = srcText.replaceAll("[\n ]+", " ");
            int start = 0;
            int end = str.length();
            if (isStart && str.length() > 0 && str.charAt(0) == ' ') {
                start = 1;
            }
            if (isEnd && str.length() > 0 && str.charAt(str.length() - 1) == ' ') {
                end = str.length() - 1;
            }
            if (start != 0 || end != str.length()) {
                str = str.substring(start, end);
            }
            dstText = new String[] {
                str
            };
        }
        return dstText;
    }

    /**
     * Horizontal lengths use the width values and the column count of the cell grid; getYLength
     * mirrors this with heights and rows.
     */
    public static float getXLength(String length, float fontSize, RendererInfoGetter getter) {
        return FormatUtil.getLength(length, (int) getter.getRootWidth(),
                getter.getRenderedWidth(), getter.getContentWidth(),
                getter.getCellResolutionColumn(),
                fontSize, getter.getContentWidth(), true);
    }

    public static float getYLength(String length, float fontSize, RendererInfoGetter getter) {
        return FormatUtil.getLength(length, (int) getter.getRootHeight(),
                getter.getRenderedHeight(), getter.getContentHeight(),
                getter.getCellResolutionRow(),
                fontSize, getter.getContentHeight(), true);
    }

    /**
     * Picks the axis with the smaller rendered-to-content ratio by cross-multiplying, with no
     * division. For rendered 1000x720 and content 1920x1080, 1000*1080 = 1080000 < 720*1920 =
     * 1382400, so the width pair replaces the height pair. The root height is passed either way,
     * and fontSize is the reference length.
     */
    public static float getFontLength(String length, float fontSize, RendererInfoGetter getter) {
        int displayWidth = getter.getRenderedWidth();
        int contentWidth = getter.getContentWidth();
        int displayHeight = getter.getRenderedHeight();
        int contentHeight = getter.getContentHeight();
        if (displayWidth * contentHeight < displayHeight * contentWidth) {
            displayHeight = displayWidth;
            contentHeight = contentWidth;
        }

        return FormatUtil.getLength(length, (int) getter.getRootHeight(),
                displayHeight, contentHeight,
                getter.getCellResolutionRow(),
                fontSize, fontSize, false);
    }

    /**
     * Reads only values containing "px", ignores anything after it and scales the number by
     * rootLength/renderedLength; e.g. "10px" with root 1920 and rendered 960 gives 20. Returns
     * null for a null length, a renderedLength of 0, a missing "px" or an unparsable number.
     */
    public static Float getPixelLength(String length, int rootLength, int renderedLength) {
        Float ret = null;
        if (length != null && renderedLength != 0) {
            int pxOffset = length.indexOf("px");
            if (pxOffset != -1) {
                Float rawData = FormatUtil.getFloat(length
                        .substring(0, pxOffset));
                if (rawData != null) {
                    ret = (rawData * rootLength) / renderedLength;
                }
            }
        }
        return ret;
    }

    /**
     * Parses the text before the first '%', so "50%" yields 50, not 0.5. Returns null when there
     * is no '%' or when FormatUtil.getFloat yields null.
     */
    public static Float getPercentage(String length) {
        if (length == null) {
            return null;
        }

        Float ret = null;
        int percentOffset = length.indexOf("%");
        if (percentOffset != -1) {
            ret = FormatUtil.getFloat(length.substring(0, percentOffset));
        }
        return ret;
    }

    public static float getX(ParsedRect rect, float fontSize, RendererInfoGetter dataGetter) {
        if (rect.x != null) {
            return getXLength(rect.x, fontSize, dataGetter);
        }
        return 0;
    }

    public static float getY(ParsedRect rect, float fontSize, RendererInfoGetter dataGetter) {
        if (rect.y != null) {
            return getYLength(rect.y, fontSize, dataGetter);
        }
        return 0;
    }

    /**
     * A missing width or height defaults to the full root size, while a missing x or y defaults to
     * 0, so an unset region covers the whole root.
     */
    public static float getW(ParsedRect rect, float fontSize, RendererInfoGetter dataGetter) {
        if (rect.w != null) {
            return getXLength(rect.w, fontSize, dataGetter);
        }
        return dataGetter.getRootWidth();
    }

    public static float getH(ParsedRect rect, float fontSize, RendererInfoGetter dataGetter) {
        if (rect.h != null) {
            return getYLength(rect.h, fontSize, dataGetter);
        }
        return dataGetter.getRootHeight();
    }

    /**
     * Bold and italic are simulated on the Paint with fake bold and a -0.25 skew instead of
     * choosing a styled typeface. The colour changes only when the style has a foreground colour,
     * so otherwise the paint keeps its previous colour. The last two calls reset the paint to a
     * plain fill.
     */
    public static void setTextStyle(Paint paint, Style style, float fontSize) {
        paint.setTypeface(style.getFont().getTypeface());
        int typefaceStyle = style.getFont().getTypefaceStyle();
        paint.setFakeBoldText((typefaceStyle & Typeface.BOLD) != 0);
        paint.setTextSkewX((typefaceStyle & Typeface.ITALIC) != 0 ? -0.25f : 0);
        paint.setTextSize(fontSize);
        if (style.getFgColor() != null) {
            paint.setColor(ColorUtil.get(style.getFgColor(),
                    style.getOpacity()));
        }
        paint.setUnderlineText(TextDecoration.hasUnderline(style.getTextDecoration()));
        paint.setStrikeThruText(TextDecoration.hasLineThrough(style.getTextDecoration()));
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
    }
}
