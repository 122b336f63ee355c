/*
 * Holds the drawing attributes of one text run in mutable fields and paints that run onto a Canvas
 * with a Paint the caller supplies. Callers reset the fields with clear(), apply setters, then
 * call render(). render sets up the paint's typeface, size and decorations. It then draws an
 * optional background rectangle, then an edge pass chosen by the edge type, and last the text fill
 * on top. The Paint is shared state: render leaves it in FILL style with the text color and the
 * new typeface and size, and resets only underline and strike-through.
 */
package com.sonyericsson.album.video.player.subtitle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.sonyericsson.album.video.common.SubtitleConstants;

/**
 * Draws one piece of subtitle text with its background, edge and decorations. Set the values
 * after clear(), then render.
 */
class TextRenderer {
    private static final float EDGE_WIDTH_DIP = 2f;

    private final float mEdgeWidth;
    private String mText = "";
    private int mTextColor = Color.WHITE;
    private float mTextSize = 0f;
    private Typeface mTypeface = Typeface.DEFAULT;
    private int mTypefaceStyle = Typeface.NORMAL;
    private SubtitleConstants.EdgeType mEdgeType = SubtitleConstants.EdgeType.NONE;
    private int mEdgeColor = Color.TRANSPARENT;
    private int mBackgroundColor = Color.TRANSPARENT;
    private boolean mUnderline = false;
    private boolean mStrikeThru = false;

    TextRenderer(Context context) {
        // Converts the edge width from dip to pixels with the display density, so a density of 2.0
        // gives a 4 px edge or shadow offset.
        mEdgeWidth = EDGE_WIDTH_DIP * context.getResources().getDisplayMetrics().density;
    }

    void clear() {
        mText = "";
        mTextColor = Color.WHITE;
        mTextSize = 0f;
        mTypeface = Typeface.DEFAULT;
        mTypefaceStyle = Typeface.NORMAL;
        mEdgeType = SubtitleConstants.EdgeType.NONE;
        mEdgeColor = Color.TRANSPARENT;
        mBackgroundColor = Color.TRANSPARENT;
        mUnderline = false;
        mStrikeThru = false;
    }

    void setText(String text) {
        mText = text != null ? text : "";
    }

    void setTextColor(int color) {
        mTextColor = color;
    }

    void setTextSize(float size) {
        mTextSize = size;
    }

    void setTypeface(Typeface typeface, int style) {
        mTypeface = typeface;
        mTypefaceStyle = style;
    }

    void setEdgeType(SubtitleConstants.EdgeType edgeType, int edgeColor) {
        mEdgeType = edgeType;
        mEdgeColor = edgeColor;
    }

    void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    void setUnderlineText(boolean underline) {
        mUnderline = underline;
    }

    void setStrikeThruText(boolean strikeThru) {
        mStrikeThru = strikeThru;
    }

    /**
     * Draws the text with its top-left corner at (left, top).
     */
    void render(Canvas canvas, float left, float top, Paint paint) {
        paint.setTypeface(Typeface.create(mTypeface, mTypefaceStyle));
        // A size of 0, which clear() sets, keeps whatever size the paint already has.
        if (mTextSize > 0) {
            paint.setTextSize(mTextSize);
        }
        paint.setUnderlineText(mUnderline);
        paint.setStrikeThruText(mStrikeThru);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // fm.top is negative (it lies above the baseline), so subtracting it puts the tallest
        // glyph's top at top; with top 100 and fm.top -30 the baseline is 130.
        float baseline = top - fm.top;
        float width = paint.measureText(mText);

        // A fully transparent background skips the rectangle. The rectangle spans the measured
        // width and the font's full extent from fm.top to fm.bottom.
        if (Color.alpha(mBackgroundColor) != 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(mBackgroundColor);
            canvas.drawRect(left, top, left + width, top + fm.bottom - fm.top, paint);
        }

        // The edge is drawn before the text fill so the fill covers the inner half of the stroke,
        // or sits over the offset copy. RIGHT_SHADOW shifts the copy down-right by the full edge
        // width, RAISED up-left by half of it, and DEPRESSED down-right by half of it.
        switch (mEdgeType) {
            case UNIFORM:
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeWidth(mEdgeWidth);
                paint.setColor(mEdgeColor);
                canvas.drawText(mText, left, baseline, paint);
                break;
            case RIGHT_SHADOW:
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(mEdgeColor);
                canvas.drawText(mText, left + mEdgeWidth, baseline + mEdgeWidth, paint);
                break;
            case RAISED:
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(mEdgeColor);
                canvas.drawText(mText, left - mEdgeWidth / 2, baseline - mEdgeWidth / 2, paint);
                break;
            case DEPRESSED:
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(mEdgeColor);
                canvas.drawText(mText, left + mEdgeWidth / 2, baseline + mEdgeWidth / 2, paint);
                break;
            case NONE:
            default:
                break;
        }

        // Style goes back to FILL because the UNIFORM case left the paint stroking.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(mTextColor);
        canvas.drawText(mText, left, baseline, paint);
        // Decorations are cleared so they do not carry over to later draws that use the same
        // Paint.
        paint.setUnderlineText(false);
        paint.setStrikeThruText(false);
    }
}
