// Stand-in for the phone's Walkman media-service library (com.draratro.walkman.media, not served by any registry): where a player draws subtitles.
package com.draratro.walkman.media;

import android.graphics.Rect;
import android.view.Surface;

/**
 * Where a player draws subtitles: the same placement as a video output.
 */
public class SubtitleSurfaceOutput extends VideoSurfaceOutput {

    /**
     * @see VideoSurfaceOutput#VideoSurfaceOutput(Surface, Rect, Rect, int, int, int, int, int)
     */
    public SubtitleSurfaceOutput(Surface surface, Rect surfaceRect, Rect outputRect, int orientation,
            int displayWidth, int displayHeight, int aspectWidth, int aspectHeight) {
        super(surface, surfaceRect, outputRect, orientation, displayWidth, displayHeight, aspectWidth,
                aspectHeight);
    }
}
