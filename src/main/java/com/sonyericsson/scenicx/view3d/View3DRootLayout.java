package com.sonyericsson.scenicx.view3d;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The layout that View3DManager puts next to the OpenGL view to hold the proxy Views of the
 * View3D hierarchy. Each proxy layout is placed at the screen rectangle its 3D node projects to,
 * so regular Views line up with the 3D scene.
 */
public class View3DRootLayout extends FrameLayout {

    /**
     * Constructor.
     *
     * @param context Context to create the layout in.
     */
    public View3DRootLayout(final Context context) {
        super(context);
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right,
            final int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The projected rectangles are in screen coordinates; children are placed relative to
        // this layout's own position, as View3DGroupLayout does for its children.
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child instanceof View3DGroupLayout) {
                final View3DGroupLayout group = (View3DGroupLayout) child;
                final int offsetLeft = group.getMeasuredLeft() - left;
                final int offsetTop = group.getMeasuredTop() - top;
                child.layout(offsetLeft, offsetTop, offsetLeft + child.getMeasuredWidth(),
                        offsetTop + child.getMeasuredHeight());
            }
        }
    }
}
