package com.sonyericsson.album.places.overlay;

/**
 * Implementation interface.
 */
public interface OverlayListener {

    /**
     * Triggered on single tap.
     */
    void onSingleTap();

    /**
     * Triggered on single tap of unselected item.
     *
     * @param marker The selected marker.
     */
    void onItemClicked(MarkerOverlayItem marker);

    /**
     * Triggered on long press of unselected item.
     *
     * @param marker The long-pressed marker.
     */
    void onItemLongPressed(MarkerOverlayItem marker);

    /**
     * Triggered on entering or leaving out-of-cache bounds.
     *
     * @param inside True if entering out-of-cache bounds, else false.
     */
    void onOutsideCacheBounds(boolean inside);
}
