package com.sonyericsson.album.fullscreen;

import com.sonyericsson.album.fullscreen.image.ImageProvider;
import com.sonyericsson.album.fullscreen.image.QualitySteps;
import com.sonyericsson.album.list.AlbumItem;

/**
 * Config for a manual burst preview job.
 *
 */
public class ManualBurstPreviewJobConfig extends PreviewJobConfig {

    /**
     * Constructor.
     *
     * @param item The Album item associated with the image.
     * @param listener The image provider listener.
     * @param qualitySteps the minimum and optimal quality steps for this request
     * @param forTiling If true, this request is for tiling.
     */
    ManualBurstPreviewJobConfig(AlbumItem item, ImageProvider.ImageProviderListener listener,
            QualitySteps qualitySteps, boolean forTiling) {
        // All arguments go to PreviewJobConfig unchanged.
        super(item, listener, qualitySteps, forTiling);
    }

    @Override
    protected int getRequestPriority() {
        // The request priority is the config's own priority value, with no adjustment for manual
        // burst.
        return getPriority();
    }

}
