package com.sonyericsson.album.places.overlay;

import android.net.Uri;

import com.google.android.maps.GeoPoint;
import com.sonyericsson.album.util.MediaType;

/**
 * MarkerOverlayItem is a class holding properties for markers
 * in a {@link MarkerOverlay}.
 *
 */
public final class MarkerOverlayItem {

    /**
     * Flag for overlay items in normal state i.e. no interaction with the item
     */
    public static final int ITEM_STATE_NORMAL_MASK = 0;

    /**
     * Flag for overlay items in pressed state i.e. when an overlay item is touched once
     */
    public static final int ITEM_STATE_PRESSED_MASK = 1;

    /**
     * Flag for overlay items in selected state i.e. when an overlay item is touched once and
     * then touched again
     */
    public static final int ITEM_STATE_SELECTED_MASK = 2;

    /**
     * Flag for overlay items in focused state
     */
    public static final int ITEM_STATE_FOCUSED_MASK = 1 << 2;

    /**
     * CURRENT_LOCATION and FORMER_LOCATION index mState. The former slot holds the state before
     * the last setState, giving one step of undo.
     */
    private static final int CURRENT_LOCATION = 0;

    private static final int FORMER_LOCATION = 1;

    private final MarkerItem mItem;
    private final int[] mState;
    private final String mText;
    /**
     * Defaults to false. When true, MarkerOverlay draws a missing-media marker instead of the pin
     * and thumbnail.
     */
    private boolean mMediaIsMissing;

    /**
     * Constructor
     *
     * @param item {@link MarkerItem} containing some needed data construct upon
     * @param text Badge text for this marker.
     */
    public MarkerOverlayItem(MarkerItem item, String text) {
        mState = new int[2];
        mItem = item;
        mText = text;
        mState[CURRENT_LOCATION] = 0;
        mState[FORMER_LOCATION] = 0;
    }

    /**
     * Returns the former cluster point for the icon.
     *
     * @return the cluster point for the icon. {@code null}
     *         if non existing.
     */
    public GeoPoint getFormerClusterPoint() {
        return mItem.getFormerClusterPoint();
    }

    /**
     * Returns the Date Modified for the item
     *
     * @return the Date Modified for the item
     */
    public long getDateModified() {
        return mItem.getDateModified();
    }

    /**
     * Returns the mime type for the item
     *
     * @return the mime type for the item
     */
    public String getMimeType() {
        return mItem.getMimeType();
    }

    /**
     * Returns the uri for the item
     *
     * @return the uri for the item
     */
    public Uri getUri() {
        return mItem.getUri();
    }

    /**
     * Returns the id for the item
     *
     * @return the id for the item
     */
    public int getId() {
        return mItem.getId();
    }

    /**
     * Returns if the item that the marker represents is a DRM content
     *
     * @return true if the item that the marker represents is a DRM content
     */
    public boolean isDrm() {
        return mItem.isDrm();
    }

    /**
     * Returns the media type the marker represents
     *
     * @see MediaType
     *
     * @return the media type of the item, <code>MediaType.VIDEO</code> if the item
     *         represents a video
     */
    public MediaType getType() {
        return mItem.getType();
    }

    /**
     * Get the state that this overlay item has, typically used
     * to check states of {@link #ITEM_STATE_FOCUSED_MASK},
     * {@link #ITEM_STATE_SELECTED_MASK} or {@link #ITEM_STATE_PRESSED_MASK}
     *
     * @return the state of this item
     *
     * @see #ITEM_STATE_FOCUSED_MASK
     * @see #ITEM_STATE_SELECTED_MASK
     * @see #ITEM_STATE_PRESSED_MASK
     */
    protected int getState() {
        // Values 1 and 2 also serve as indexes in MarkerOverlay: highlight slot state - 1 and
        // PINS[state].
        int currentState = mState[CURRENT_LOCATION];
        // Without badge text, a stored SELECTED reads as 0. The item is then drawn as normal, and
        // clearState and getItem skip it for that mask.
        if (currentState == ITEM_STATE_SELECTED_MASK && mText == null) {
            return 0;
        }
        return currentState;
    }

    /**
     * Resets the state for this draw iteration to the last drawn state
     */
    protected void resetState() {
        // Only one step back: a second call changes nothing, because the former slot is not
        // shifted.
        mState[CURRENT_LOCATION] = mState[FORMER_LOCATION];
    }

    /**
     * Sets the state for this overlay item, can be one of
     * {@link #ITEM_STATE_FOCUSED_MASK}, {@link #ITEM_STATE_SELECTED_MASK} or
     * {@link #ITEM_STATE_PRESSED_MASK}
     *
     * @param state the new state for this overlay item
     *
     * @see #ITEM_STATE_FOCUSED_MASK
     * @see #ITEM_STATE_SELECTED_MASK
     * @see #ITEM_STATE_PRESSED_MASK
     */
    protected void setState(int state) {
        // The former slot must be saved before the current one is overwritten.
        mState[FORMER_LOCATION] = mState[CURRENT_LOCATION];
        mState[CURRENT_LOCATION] = state;
    }

    /**
     * Get the text property for this item.
     *
     * @return The text is shown in pin on the map.
     */
    protected String getText() {
        return mText;
    }

    /**
     * Get the GeoPoint property for this item.
     *
     * @return GeoPoint for marker.
     */
    protected GeoPoint getPoint() {
        return mItem.getPoint();
    }

    /**
     * Returns the absolute path to this item's media file.
     *
     * @return Media file path.
     */
    public String getPath() {
        return mItem.getPath();
    }

    /**
     * Returns the rotation degree for this item's media file.
     *
     * @return Degree for the media file rotation.
     */
    public int getRotation() {
        return mItem.getRotation();
    }

    /**
     * Mark that the media file of this overlay item is missing.
     *
     * @param isMissing True or false if media is missing or not.
     */
    public void setMediaMissing(boolean isMissing) {
        mMediaIsMissing = isMissing;
    }

    /**
     * Return if the media file of this overlay is missing or not.
     *
     * @return True if the media file is missing.
     */
    public boolean getMediaMissing() {
        return mMediaIsMissing;
    }

    /**
     * Returns the file type of this media file.
     *
     * @return the file type of the item
     */
    public int getSomcFileType() {
        return mItem.getSomcFileType();
    }

    /**
     * Gets the width of a item
     *
     * @return the width of the item
     */
    public int getWidth() {
        return mItem.getWidth();
    }
}
