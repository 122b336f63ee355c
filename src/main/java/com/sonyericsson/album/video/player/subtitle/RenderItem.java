package com.sonyericsson.album.video.player.subtitle;

import android.graphics.RectF;

import com.sonyericsson.album.video.player.subtitle.model.Style;

/**
 * One laid-out piece of text to draw: its characters, where it goes and how it looks.
 */
public class RenderItem {
    private final String mText;
    private final RectF mRect;
    private final Style.RenderParams mRenderParams;

    /**
     * @param text characters of the piece
     * @param rect where the piece is drawn, in surface pixels
     * @param renderParams colours, font and decoration of the piece
     */
    public RenderItem(String text, RectF rect, Style.RenderParams renderParams) {
        mText = text;
        mRect = rect;
        mRenderParams = renderParams;
    }

    /** @return characters of the piece */
    public String getText() {
        return mText;
    }

    /** @return where the piece is drawn */
    public RectF getRect() {
        return mRect;
    }

    /** @return colours, font and decoration of the piece */
    public Style.RenderParams getRenderParams() {
        return mRenderParams;
    }
}
