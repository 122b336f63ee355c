package com.sonyericsson.album.places;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * Gallery Widget for custom functionality.
 */
public class GalleryWidget extends Gallery {

    /**
     * normal ctor.
     */
    public GalleryWidget(final Context context) {
        super(context);
    }

    /**
     * Ctor to support inflation of Layout XMLs.
     *
     * @param context Application context.
     * @param attrs Attributes from the XML.
     */
    public GalleryWidget(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ctor to support inflation of Layout XMLs.
     *
     * @param context Application context.
     * @param attrs Attributes from the XML.
     * @param defStyle The style to apply.
     */
    public GalleryWidget(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Once removed from its parent, the gallery consumes scroll events without moving, which stops
     * any ongoing motion.
     */
    @Override
    public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
        // If this is removed from the parent, interrupt the motion effect
        if (getParent() != null) {
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
        return true;
    }

    /**
     * Returns true to consume the tap when no adapter is set, as after
     * GalleryFragment.onDestroyView.
     */
    @Override
    public boolean onSingleTapUp(final MotionEvent e) {
        // There is no adapter to handle the tap. Do nothing.
        if (getAdapter() == null) {
            return true;
        }
        return super.onSingleTapUp(e);
    }
}
