/*
 * A scroll container for the list view. It estimates its distance to the top from a fixed property
 * array rather than from tracked item state.
 */
package com.sonyericsson.album.listview;

import android.content.Context;

import com.sonyericsson.album.scenic.component.scroll.ScrollContainerUiBase;
import com.sonyericsson.album.scenic.component.scroll.layout.Property;

/**
 * The container of ui items in the list view.
 */
public class ListViewContainerUiBase extends ScrollContainerUiBase {

    /**
     * Starts as the default properties and is never reassigned here, so every top-distance
     * estimate uses those defaults.
     */
    private float[] mTargetProperties = Property.getDefault();

    public ListViewContainerUiBase(Context context) {
        super(context);
    }

    @Override
    protected float getTopScrollApproximation() {
        return calculateDistanceToTop(mTargetProperties);
    }

}
