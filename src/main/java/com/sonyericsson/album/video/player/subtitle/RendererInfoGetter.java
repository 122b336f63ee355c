package com.sonyericsson.album.video.player.subtitle;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.sonyericsson.album.video.common.SubtitleConstants;

/**
 * What layout and drawing of a timed text need to know about the surface, the content, the
 * user's subtitle settings and the position being drawn.
 */
public interface RendererInfoGetter {

    /** @return width of the document's root area in pixels */
    float getRootWidth();

    /** @return height of the document's root area in pixels */
    float getRootHeight();

    /** @return width of the surface drawn on */
    int getRenderedWidth();

    /** @return height of the surface drawn on */
    int getRenderedHeight();

    /** @return width of the video content */
    int getContentWidth();

    /** @return height of the video content */
    int getContentHeight();

    /** @return text colour chosen by the user, or null to keep the document's */
    SubtitleConstants.Color getFgColor();

    /** @return text opacity chosen by the user, or null */
    SubtitleConstants.Opacity getFgOpacity();

    /** @return background colour chosen by the user, or null to keep the document's */
    SubtitleConstants.Color getBgColor();

    /** @return background opacity chosen by the user, or null */
    SubtitleConstants.Opacity getBgOpacity();

    /** @return edge type chosen by the user */
    SubtitleConstants.EdgeType getEdgeType();

    /** @return edge colour chosen by the user, or null */
    SubtitleConstants.Color getEdgeColor();

    /** @return scale of the user's pen size */
    float getFontScale();

    /** @return typeface chosen by the user, or null for the document's */
    Typeface getCustomTypeface();

    /** @return columns of the document's cell grid */
    int getCellResolutionColumn();

    /** @return rows of the document's cell grid */
    int getCellResolutionRow();

    /** @return paint used to measure and draw text */
    Paint getPaint();

    /** @return position being drawn, in milliseconds */
    int getRenderedPosition();
}
