/*
 * Wraps an arbitrary Android View in a FrameLayout whose drawing goes into a SurfaceTextureDrawer
 * instead of a screen canvas, so the view's pixels become a texture for the 3D scene. load
 * attaches the wrapped view as the only child and invalidates. The next dispatchDraw lazily
 * creates the drawer, with this object as its listener, and renders the children into the drawer's
 * canvas at the view's size. onSurfaceTextureDrawn then forwards each texture to the listener set
 * by load. onMeasure and onLayout size this layout to the wrapped view's measured size. cancel
 * detaches from the view host, drops the listener and releases the drawer, so a later draw builds
 * a new one.
 */
package com.sonyericsson.album.ui.banner.texturesource;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.ui.banner.FlowControl;
import com.sonyericsson.album.util.ScalableDisplayUtils;
import com.sonyericsson.album.util.TextureRef;
import com.sonyericsson.album.view3d.SurfaceTextureDrawer;
import com.sonyericsson.album.view3d.ViewHost;

/**
 * This texture source represents a FrameLayout which in turn contains a provided View.
 * This view can be any Android View.
 */
@SuppressLint("ViewConstructor")
public class ViewTextureSource extends FrameLayout implements UiTextureSource,
        SurfaceTextureDrawer.Listener {

    /**
     * Supplies the view host, the scenic engine and the surface texture manager used by the
     * drawer.
     */
    private final DefaultStuff mDefaultStuff;

    private final View mView;

    /**
     * Null until the first dispatchDraw, and again after cancel.
     */
    private SurfaceTextureDrawer mDrawer;

    /**
     * Set by load and cleared by cancel; while null, drawn textures are dropped.
     */
    private UiTextureSource.Listener mListener;

    /**
     * Reused on every draw to receive the incoming canvas's clip bounds.
     */
    private final Rect mClip = new Rect();

    /**
     * Constructs a ViewTextureSource.
     *
     * @param view             The view to show in the 3d scenario.
     * @param defaultStuff     The DefaultStuff that this object is part of.
     *
     */
    public ViewTextureSource(View view, DefaultStuff defaultStuff) {
        super(view.getContext());
        mDefaultStuff = defaultStuff;
        mView = view;
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Creates the drawer on the first draw, and again on the first draw after cancel has
        // released it.
        createDrawer();

        int width = mView.getWidth();
        int height = mView.getHeight();
        // When beginDraw refuses, nothing is drawn and endDraw is not called.
        if (mDrawer.beginDraw(width, height)) {
            try {
                // A null canvas draws unclipped, while an empty clip (getClipBounds returns false)
                // skips drawing the children entirely.
                if (canvas == null || canvas.getClipBounds(mClip)) {
                    if (canvas != null) {
                        mDrawer.getCanvas().clipRect(mClip);
                    }
                    super.dispatchDraw(mDrawer.getCanvas());
                }
            } finally {
                // Runs even if a child's draw throws, so every accepted beginDraw is paired with
                // endDraw.
                mDrawer.endDraw();
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // get scale factor for maximum width and height
        if (ScalableDisplayUtils.hasScalableDisplay(getContext())) {
            final float divideFactor = ScalableDisplayUtils.getPhysicalDisplayScaleFactor(getContext());
            // The compound assignment truncates back to int: with a factor of 0.5, a width of 1080
            // becomes 540.
            width *= divideFactor;
            height *= divideFactor;
        }

        // AT_MOST lets the wrapped view choose any size up to the scaled bounds.
        int wSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        int hSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);

        mView.measure(wSpec, hSpec);
        // This layout takes the child's measured size, so the drawn area matches the view.
        setMeasuredDimension(mView.getMeasuredWidth(), mView.getMeasuredHeight());
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // Sub views are being laid manually here, we don't do much as ViewGroup
        int width = mView.getMeasuredWidth();
        int height = mView.getMeasuredHeight();
        // The child is always pinned at the origin, and the bounds passed in by the parent are
        // ignored.
        mView.layout(0, 0, width, height);
    }

    @Override
    public void release() {
        // Not used for external texture sources.
    }

    @Override
    public void cancel() {
        ViewHost viewHost = mDefaultStuff.getViewHost();
        if (viewHost != null) {
            // Detaches this source from the host before its drawer is released.
            viewHost.remove(this);
        }
        mListener = null;
        if (mDrawer != null) {
            mDrawer.release();
            mDrawer = null;
        }
    }

    @Override
    public void load(UiTextureSource.Listener listener) {
        mListener = listener;
        // Keeps repeated loads from adding the same child a second time.
        if (mView.getParent() != this) {
            addView(mView);
        }
        // Schedules the dispatchDraw that produces the texture for the new listener.
        invalidate();
    }

    @Override
    public void onSurfaceTextureDrawn(TextureRef texture) {
        if (mListener != null) {
            mListener.onTexture(this, texture);
        }
    }

    /**
     * Returns the {@link View} this source wraps.
     *
     * @return The {@link View}.
     */
    public View getView() {
        return mView;
    }

    private void createDrawer() {
        if (mDrawer == null) {
            mDrawer = new SurfaceTextureDrawer(this,
                    mDefaultStuff.mScenicEngine,
                    mDefaultStuff.getSurfaceTextureManager());
        }
    }

    @Override
    public FlowControl getFlowControl() {
        return null;
    }

    @Override
    public boolean isExternal() {
        // Marks the source as external; cleanup happens in cancel, since release does nothing.
        return true;
    }
}
