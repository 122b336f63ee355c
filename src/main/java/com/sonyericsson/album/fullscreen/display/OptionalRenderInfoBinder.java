package com.sonyericsson.album.fullscreen.display;

/**
 * An OptionalRenderInfoBinder is an entry point for OptionalRenderInfo classes to deliver information
 * to a consuming class, e.g. provide information about sizes and extracting information
 * with individual parameter sizes to be used when binding attributes.
 */
interface OptionalRenderInfoBinder {

    /**
     * bindAttributes should apply relevant information for optional information
     * from 'info' and apply it to the actual attribute.
     * @param info the info data class
     */
    void bindAttributes(OptionalImageMeshRenderInfo info);
}
