package com.sonyericsson.album.fullscreen.display;

/**
 * Interface for optional render info, e.g. view specific information
 */
interface OptionalRenderInfo {

    /**
     * Resets this OptionalRenderInfo to be able to be reused.
     */
    void reset();

    /**
     * accepts a OptionalRenderInfoBinder which in turn extracts information
     * stored for its own purpose of binding information to attributes e.g.
     * for binding, retrieving and using i display-specific parameter sizes and offsets with
     * the attributePointer
     * @param binder the binder to accept
     */
    void accept(OptionalRenderInfoBinder binder);
}
