// Stand-in for the phone's Walkman media-service library (com.draratro.walkman.media, not served by any registry): where a player draws subtitles.
package com.draratro.walkman.media;

import android.graphics.Rect;
import android.view.Surface;

/**
 * Where a player draws subtitles.
 */
public class SubtitleSurfaceOutput {

    private final Surface mSurface;
    private final Rect mSurfaceRect;
    private final Rect mOutputRect;
    private final int mOrientation;
    private final int mDisplayWidth;
    private final int mDisplayHeight;
    private final int mAspectWidth;
    private final int mAspectHeight;

    /**
     * @param surface The surface
     * @param surfaceRect The area of the surface
     * @param outputRect The area drawn into
     * @param orientation The orientation
     * @param displayWidth The display width
     * @param displayHeight The display height
     * @param aspectWidth The aspect width
     * @param aspectHeight The aspect height
     */
    public SubtitleSurfaceOutput(Surface surface, Rect surfaceRect, Rect outputRect, int orientation,
            int displayWidth, int displayHeight, int aspectWidth, int aspectHeight) {
        mSurface = surface;
        mSurfaceRect = surfaceRect;
        mOutputRect = outputRect;
        mOrientation = orientation;
        mDisplayWidth = displayWidth;
        mDisplayHeight = displayHeight;
        mAspectWidth = aspectWidth;
        mAspectHeight = aspectHeight;
    }
}
