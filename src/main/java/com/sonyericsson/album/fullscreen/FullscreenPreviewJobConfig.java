package com.sonyericsson.album.fullscreen;

import com.sonyericsson.album.fullscreen.image.ImageProvider;
import com.sonyericsson.album.fullscreen.image.QualitySteps;
import com.sonyericsson.album.list.AlbumItem;

/**
 * Class containing data needed for decoder to decode image in fullscreen.
 */
public class FullscreenPreviewJobConfig extends PreviewJobConfig {

    FullscreenPreviewJobConfig(AlbumItem item, ImageProvider.ImageProviderListener listener,
            QualitySteps steps, boolean optimizeExif) {
        super(item, listener, steps, optimizeExif);
    }

    @Override
    protected int getRequestPriority() {
        // Example with 3 steps: indices 0 and 1 get priority 3, index 2 gets 1. A single step
        // always gets 3.
        int steps = getStepSize();
        if (steps == 1) {
            return FullscreenRequestPriority.FULLSCREEN_LOW_RES_PREVIEW;
        }

        // All but the last quality step get the higher priority.
        if (getCurrentQualityIndex() < steps - 1) {
            return FullscreenRequestPriority.FULLSCREEN_LOW_RES_PREVIEW;
        }
        return FullscreenRequestPriority.FULLSCREEN_HIGH_RES_PREVIEW;
    }
}
