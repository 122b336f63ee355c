/*
 * Holds one timed-text style, where a null property means "not specified" so that styles can be
 * layered. Colors, opacity, outline, decoration, font size and font live in a nested RenderParams
 * object, which can be copied out and back in as a snapshot; the remaining properties are public
 * fields. merge copies each non-null property onto a target style, after first letting the style
 * linked through `style` merge, so this style's own values win. The boolean getters turn null into
 * a default, and setDefault writes base values for most properties.
 */
package com.sonyericsson.album.video.player.subtitle.model;

import com.sonyericsson.album.video.player.subtitle.util.ColorUtil;

/**
 * A TimedText document has zero or more styles. A style specifies the values
 * for zero or more style properties. The style properties may have the initial
 * value or the inherited value. The initial value of a style property is either
 * always used as the initial value of the computed value or the inherited value
 * is automatically re-used as the initial value.
 */
public class Style extends TimedTextItem {

    /**
     * Render-related properties; the wrapper-typed fields use null for "unset". mFont is never
     * null, because the default constructor creates one, set builds a new one and setFont rejects
     * null, so callers may use getFont() without a check.
     */
    public static class RenderParams {

        private Integer mFgColor;
        private Integer mBgColor;
        private Integer mTextOutlineColor;
        private Float mOpacity;
        private String mTextOutlineThickness;
        /**
         * A primitive with no unset state; it starts at 0 and only set or setFontSize changes it.
         */
        private float mFontSize = 0f;
        private Font mFont;
        private Integer mTextDecoration;

        public RenderParams() {
            mFont = new Font();
        }

        /**
         * Does not create a default Font first, because set replaces mFont; a null source throws
         * IllegalArgumentException.
         */
        public RenderParams(RenderParams src) {
            set(src);
        }

        void set(RenderParams src) {
            if (src == null) {
                throw new IllegalArgumentException("RenderParams must not be null.");
            }
            mFgColor = src.mFgColor;
            mBgColor = src.mBgColor;
            mTextOutlineColor = src.mTextOutlineColor;
            mOpacity = src.mOpacity;
            mTextOutlineThickness = src.mTextOutlineThickness;
            mFontSize = src.mFontSize;
            // Builds a new Font from the source's through its copy constructor instead of sharing
            // the source's Font reference.
            mFont = new Font(src.mFont);
            mTextDecoration = src.mTextDecoration;
        }

        public void setFgColor(Integer fgColor) {
            mFgColor = fgColor;
        }

        public Integer getFgColor() {
            return mFgColor;
        }

        public void setBgColor(Integer bgColor) {
            mBgColor = bgColor;
        }

        public Integer getBgColor() {
            return mBgColor;
        }

        public void setTextOutlineColor(Integer textOutlineColor) {
            mTextOutlineColor = textOutlineColor;
        }

        public Integer getTextOutlineColor() {
            // Falls back to the foreground color when no outline color is set, so it returns null
            // only when both are null; e.g. with fg X and no outline color this returns X.
            return mTextOutlineColor != null ? mTextOutlineColor : getFgColor();
        }

        public void setOpacity(Float opacity) {
            mOpacity = opacity;
        }

        public Float getOpacity() {
            return mOpacity;
        }

        public void setTextOutlineThickness(String textOutlineThickness) {
            mTextOutlineThickness = textOutlineThickness;
        }

        public String getTextOutlineThickness() {
            return mTextOutlineThickness;
        }

        public void setFontSize(float fontSize) {
            mFontSize = fontSize;
        }

        public float getFontSize() {
            return mFontSize;
        }

        public void setFont(Font font) {
            if (font == null) {
                throw new IllegalArgumentException("Font must not be null.");
            }
            mFont = font;
        }

        public Font getFont() {
            return mFont;
        }

        public void setTextDecoration(Integer textDecoration) {
            mTextDecoration = textDecoration;
        }

        public Integer getTextDecoration() {
            return mTextDecoration;
        }
    }

    /**
     * Null means unset; getBgImageIndex reports 0 in that case.
     */
    public Integer bgImageIndex = null;
    public String bgImageHorizontal = null;
    public String bgImageVertical = null;
    // The default fgColor is white
    // The default bgColor is transparent
    // The default opacity is 1.0

    public final ParsedRect rect = new ParsedRect();
    /**
     * rect and padding are final and are combined through their own merge in merge, not replaced.
     */
    public final ParsedPadding padding = new ParsedPadding();

    public String lineHeight = null;
    public DisplayAlign displayAlign = null;
    public TextAlign textAlign = null;
    public Boolean isWrapped = null;
    public Boolean isOverflowHidden = null;
    // The default textDecoration is 0
    // The default textOutlineColor is the same as color
    public Ref<Style> style = null;
    /**
     * For the four flags isWrapped, isOverflowHidden, isDisplayed and isVisible, null reads as
     * true in their getters.
     */
    public Boolean isDisplayed = null;
    public Boolean isVisible = null;

    // The default isShownBgWhenActive is false
    public Boolean isShownBgWhenActive = null;

    // The default isForcedDisplayMode is false
    public Boolean isForcedDisplayMode = null;

    /**
     * Backs all render accessors on Style; the snapshot methods copy into and out of it rather
     * than exposing it.
     */
    private final RenderParams mRenderParam = new RenderParams();

    public Style(TimedTextItem parent) {
        super(parent);
    }

    /**
     * Copies the fields from src into the existing object, using a new Font built from src's; a
     * null src throws IllegalArgumentException.
     */
    public void setRenderParamSnapshot(RenderParams src) {
        mRenderParam.set(src);
    }

    /**
     * Returns a separate RenderParams, so setters called on the result do not reach this style.
     */
    public RenderParams getRenderParamSnapshot() {
        return new RenderParams(mRenderParam);
    }

    public void setFgColor(Integer fgColor) {
        mRenderParam.setFgColor(fgColor);
    }

    public Integer getFgColor() {
        return mRenderParam.getFgColor();
    }

    public void setBgColor(Integer bgColor) {
        mRenderParam.setBgColor(bgColor);
    }

    public Integer getBgColor() {
        return mRenderParam.getBgColor();
    }

    public void setTextOutlineColor(Integer textOutlineColor) {
        mRenderParam.setTextOutlineColor(textOutlineColor);
    }

    public Integer getTextOutlineColor() {
        return mRenderParam.getTextOutlineColor();
    }

    public void setOpacity(Float opacity) {
        mRenderParam.setOpacity(opacity);
    }

    public Float getOpacity() {
        return mRenderParam.getOpacity();
    }

    public void setTextOutlineThickness(String textOutlineThickness) {
        mRenderParam.setTextOutlineThickness(textOutlineThickness);
    }

    public String getTextOutlineThickness() {
        return mRenderParam.getTextOutlineThickness();
    }

    /**
     * Style has no matching getter; the size set here can be read back only from a snapshot.
     */
    public void setFontSize(float fontSize) {
        mRenderParam.setFontSize(fontSize);
    }

    public void setTextDecoration(Integer textDecoration) {
        mRenderParam.setTextDecoration(textDecoration);
    }

    public Integer getTextDecoration() {
        return mRenderParam.getTextDecoration();
    }

    public void setFont(Font font) {
        mRenderParam.setFont(font);
    }

    public Font getFont() {
        return mRenderParam.getFont();
    }

    public int getBgImageIndex() {
        return bgImageIndex != null ? bgImageIndex : 0;
    }

    /**
     * Only an explicit FALSE gives false; null and TRUE both give true.
     */
    public boolean isWrapped() {
        return !Boolean.FALSE.equals(isWrapped);
    }

    public boolean isOverflowHidden() {
        return !Boolean.FALSE.equals(isOverflowHidden);
    }

    public boolean isDisplayed() {
        return !Boolean.FALSE.equals(isDisplayed);
    }

    public boolean isVisible() {
        return !Boolean.FALSE.equals(isVisible);
    }

    /**
     * Unlike the getters above, only an explicit TRUE gives true, so null reads as false.
     */
    public boolean isShownBgWhenActive() {
        return Boolean.TRUE.equals(isShownBgWhenActive);
    }

    public boolean isForcedDisplayMode() {
        return Boolean.TRUE.equals(isForcedDisplayMode);
    }

    /**
     * bgImageIndex and lineHeight stay null, and the outline color and thickness are cleared, so
     * the outline color then reads as the white foreground. The render font size is not touched.
     */
    public void setDefault() {
        setFgColor(ColorUtil.get("white"));
        setBgColor(ColorUtil.get("transparent"));
        bgImageIndex = null;
        bgImageHorizontal = "50%";
        bgImageVertical = "50%";
        rect.setDefault();
        padding.setDefault();
        getFont().setDefault();
        lineHeight = null;
        displayAlign = DisplayAlign.Before;
        textAlign = TextAlign.Start;
        isWrapped = Boolean.TRUE;
        isOverflowHidden = Boolean.TRUE;
        setTextDecoration(0);
        setTextOutlineColor(null);
        setTextOutlineThickness(null);
        mRenderParam.setOpacity(1.0f);
        style = null;
        isDisplayed = Boolean.TRUE;
        isVisible = Boolean.TRUE;
        isShownBgWhenActive = Boolean.FALSE;
        isForcedDisplayMode = Boolean.FALSE;
    }

    /**
     * The parameter `style` is the target and shadows the field, so `this.style` is the reference
     * to a linked style. Each non-null property of this style overwrites the target's; null leaves
     * it as it was. A null target throws NullPointerException when its fields are reached.
     */
    public void merge(Style style, boolean ignoreBackground) {
        // The linked style is merged first so that this style's own values, written afterwards,
        // override it. The skip when the reference id equals this style's own id keeps a style
        // from recursing into itself; a missing linked style is ignored.
        if (this.style != null && !this.style.getId().equals(id)) {
            Style linked = this.style.find(getRoot());
            if (linked != null) {
                linked.merge(style, ignoreBackground);
            }
        }
        // rect, padding and font are handed on on every call, whether or not this style set them.
        rect.merge(style.rect);
        padding.merge(style.padding);
        if (displayAlign != null) {
            style.displayAlign = displayAlign;
        }
        if (getOpacity() != null) {
            style.setOpacity(getOpacity());
        }
        if (isDisplayed != null) {
            style.isDisplayed = isDisplayed;
        }
        if (isVisible != null) {
            style.isVisible = isVisible;
        }
        // When ignoreBackground is true, background color, background image index, image positions
        // and isShownBgWhenActive are left untouched on the target.
        if (!ignoreBackground) {
            if (getBgColor() != null) {
                style.setBgColor(getBgColor());
            }
            if (bgImageIndex != null) {
                style.bgImageIndex = bgImageIndex;
            }
            if (bgImageHorizontal != null) {
                style.bgImageHorizontal = bgImageHorizontal;
            }
            if (bgImageVertical != null) {
                style.bgImageVertical = bgImageVertical;
            }
            if (isShownBgWhenActive != null) {
                style.isShownBgWhenActive = isShownBgWhenActive;
            }
        }
        if (getFgColor() != null) {
            style.setFgColor(getFgColor());
        }
        getFont().merge(style.getFont());
        if (lineHeight != null) {
            style.lineHeight = lineHeight;
        }
        if (textAlign != null) {
            style.textAlign = textAlign;
        }
        // Decoration is combined with the target's current value through TextDecoration.merge
        // rather than replacing it.
        if (getTextDecoration() != null) {
            style.setTextDecoration(TextDecoration.merge(style.getTextDecoration(),
                    getTextDecoration()));
        }
        // Because the getter falls back to the foreground color, a style with fg X and no outline
        // color writes X as the target's outline color explicitly.
        if (getTextOutlineColor() != null) {
            style.setTextOutlineColor(getTextOutlineColor());
        }
        if (getTextOutlineThickness() != null) {
            style.setTextOutlineThickness(getTextOutlineThickness());
        }
        if (isWrapped != null) {
            style.isWrapped = isWrapped;
        }
        if (isOverflowHidden != null) {
            style.isOverflowHidden = isOverflowHidden;
        }
        if (isForcedDisplayMode != null) {
            style.isForcedDisplayMode = isForcedDisplayMode;
        }
    }

    /**
     * Writes the style header, then each property one indent level deeper; colors and decoration
     * appear in hex.
     */
    @Override
    protected void dump(int indent) {
        dump("style", indent);
        super.dump(indent + 1);
        // The null check is needed because Integer.toHexString takes an int, and unboxing a null
        // Integer would throw.
        dump("bgColor=" + (getBgColor() != null ? Integer.toHexString(getBgColor()) : "null"),
                indent + 1);
        dump("bgImageIndex=" + bgImageIndex, indent + 1);
        dump("bgImageHorizontal=" + bgImageHorizontal, indent + 1);
        dump("bgImageVertical=" + bgImageVertical, indent + 1);
        dump("fgColor=" + (getFgColor() != null ? Integer.toHexString(getFgColor()) : "null"),
                indent + 1);
        dump("opacity=" + getOpacity(), indent + 1);
        dump("rect=(" + rect.x + "," + rect.y + "-" + rect.w + "," + rect.h + ")", indent + 1);
        dump("padding.before=" + padding.before, indent + 1);
        dump("padding.after=" + padding.after, indent + 1);
        dump("padding.start=" + padding.start, indent + 1);
        dump("padding.end=" + padding.end, indent + 1);
        dump("fontFamily=" + getFont().family, indent + 1);
        dump("fontSize=" + getFont().size, indent + 1);
        dump("fontStyle=" + getFont().style, indent + 1);
        dump("fontWeight=" + getFont().weight, indent + 1);
        dump("lineHeight=" + lineHeight, indent + 1);
        dump("displayAlign=" + displayAlign, indent + 1);
        dump("textAlign=" + textAlign, indent + 1);
        dump("isWrapped=" + isWrapped, indent + 1);
        dump("isOverflowHidden=" + isOverflowHidden, indent + 1);
        dump("textDecoration="
                + (getTextDecoration() != null ? Integer.toHexString(getTextDecoration()) : "null"),
                indent + 1);
        // Uses the getter, so the printed value shows the foreground fallback, not the raw field.
        dump("textOutlineColor=" + getTextOutlineColor(), indent + 1);
        dump("textOutlineThickness=" + getTextOutlineThickness(), indent + 1);
        dump("style=" + (style != null ? style.getId() : "null"), indent + 1);
        dump("isDisplayed=" + isDisplayed, indent + 1);
        dump("isVisible=" + isVisible, indent + 1);
        dump("isShownBgWhenActive=" + isShownBgWhenActive, indent + 1);
        dump("isForcedDisplayMode=" + isForcedDisplayMode, indent + 1);
    }
}
