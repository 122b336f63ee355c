package com.sonyericsson.album.fullscreen.multiimage;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;

import com.sonyericsson.album.R;
import com.sonyericsson.album.fullscreen.imagenode.UiDrawableController;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.ui.banner.drawable.UiDrawable;
import com.sonyericsson.album.ui.banner.drawable.UiLayerDrawable;
import com.sonyericsson.album.util.MathUtil;
import com.sonyericsson.album.util.ScalableDisplayUtils;
import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.math.Vector4;

/**
 * To render a frame border that is the same size as the current image.
 * Assumptions: {@link #updateDimension} will be called at least once after load() has been called.
 * {@link #resize} will always be called prior to a call to {@link #updateDimension}.
 */
public class BorderDrawableController extends UiDrawableController {

    private final Camera mCamera;

    private final DefaultStuff mDefaultStuff;

    private UiLayerDrawable mUiLayerDrawable;

    private int mBorderWidth;

    private SceneNode mSceneNode;

    private UiDrawableListener mListener;

    private BorderDrawableSetter mBorderDrawableSetter;

    private float mCameraViewPortWidth;

    private float mCameraViewPortHeight;

    private float mHitMeshWidth;

    private float mHitMeshHeight;

    /**
     * Creates a new instance of this class.
     * @param defaultStuff for information from the real world.
     * @param camera The camera, whose view port sizes the frame when no hit mesh size is known.
     * @param borderSetter delegate to call into when setting the border.
     */
    public BorderDrawableController(@NonNull final DefaultStuff defaultStuff,
            @NonNull final Camera camera,
            BorderDrawableSetter borderSetter) {
        mDefaultStuff = defaultStuff;
        Context context = mDefaultStuff.mAndroidContext;

        mCamera = camera;
        mBorderDrawableSetter = borderSetter;

        Resources res = context.getResources();
        mBorderWidth = res.getDimensionPixelSize(
                R.dimen.pdc_highlight_driven_border_width);

        if (ScalableDisplayUtils.hasScalableDisplay(context)) {
            // The compound assignment truncates the scaled width back to whole pixels.
            mBorderWidth *= ScalableDisplayUtils.getPhysicalDisplayScaleFactor(context);
        }
    }

    @Override
    public void init(SceneNode sceneNode, UiDrawableListener listener) {
        mSceneNode = sceneNode;
        mListener = listener;
    }

    @Override
    public void load() {
        reload();
    }

    @Override
    public void resize(float surfaceWidth, float surfaceHeight,
            float screenWidth, float screenHeight, float hitMeshWidth, float hitMeshHeight) {
        // Before the first load there is no drawable, and the sizes from this call are not stored.
        if (mUiLayerDrawable == null) {
            return;
        }
        // GL units per layout pixel. Example: a surface 2.0 units wide with a 1000 px layout width
        // gives 0.002, so a 1000 px screen becomes a view port 2.0 units wide.
        float pxPriGLUnit = surfaceWidth / mDefaultStuff.mLayoutSettings.mPXSurfaceWidth;
        mCameraViewPortWidth = screenWidth * pxPriGLUnit;
        mCameraViewPortHeight = screenHeight * pxPriGLUnit;
        mUiLayerDrawable.resizeGeometry(0, 0, 0, hitMeshWidth, hitMeshHeight,
                surfaceWidth, surfaceHeight);

        // The drawable is rebuilt when the width or the height differs from the stored hit mesh
        // size.
        if (mHitMeshWidth != hitMeshWidth || mHitMeshHeight != hitMeshHeight) {
            mHitMeshWidth = hitMeshWidth;
            mHitMeshHeight = hitMeshHeight;
            reload();
        }
    }

    @Override
    public void updateDimension(float scale, Vector3 trans) {
        if (mUiLayerDrawable == null) {
            return;
        }
        mUiLayerDrawable.getTransform().setIdentity();
        float widthScale = 1;
        // Near-zero scales are treated as unset, so the inverse cannot blow up. Example: a scale
        // of 2 gives 0.5, cancelling the image scale for the border.
        if (scale > 0.00000001f) { // Not always set to 0, instead really low value.
            widthScale = 1 / scale;
        }
        mUiLayerDrawable.getTransform().scale(widthScale, widthScale, 1);
        // The z offset is the same value as TextDrawablePositionSetter.DEFAULT_Z_POSITION.
        mUiLayerDrawable.getTransform().translate(-trans.x, -trans.y, 0.00005f);

        mBorderDrawableSetter.setBorderUiDrawable(
                mUiLayerDrawable, mCameraViewPortWidth, mCameraViewPortHeight);
    }

    @Override
    public void destroy() {
        // Clearing the drawable makes any late onLoaded from it fail the identity check in
        // onLoaded.
        destroyUiDrawable();
        mSceneNode = null;
        mListener = null;
    }

    @Override
    public void onLoaded(UiDrawable uiDrawable) {
        // Callbacks from a drawable that reload or destroy has already replaced are ignored.
        if (mUiLayerDrawable == uiDrawable) {
            if (mSceneNode != null) {
                mSceneNode.addChild(mUiLayerDrawable);
            }
            if (mListener != null) {
                mListener.onLoaded(this);
            }
        }
    }

    private void reload() {
        // The old drawable is detached from the scene and its pending requests are cancelled
        // before a new one is created.
        destroyUiDrawable();

        Vector4 frameColor = mDefaultStuff.getFrameColor();

        int dWidth;
        int dHeight;
        if (mHitMeshWidth > 0 && mHitMeshHeight > 0) {
            // The GL-unit size is converted to pixels, truncated toward zero.
            dWidth = (int) (mHitMeshWidth * mDefaultStuff.mLayoutSettings.mGLToPxRatio);
            dHeight = (int) (mHitMeshHeight * mDefaultStuff.mLayoutSettings.mGLToPxRatio);
        } else {
            // No hit mesh size known yet, fall back to the camera view port.
            dWidth = mCamera.getViewPortWidth();
            dHeight = mCamera.getViewPortHeight();
        }
        int color = MathUtil.convertColor(frameColor);
        mUiLayerDrawable = mDefaultStuff.getDrawableFactory().createBorderDrawable(
                dWidth, dHeight, color, mBorderWidth);
        mUiLayerDrawable.load(this);
        // The drawable stays hidden until setFocus(true).
        mUiLayerDrawable.setVisible(false);
    }

    private void destroyUiDrawable() {
        if (mSceneNode != null && mUiLayerDrawable != null) {
            mSceneNode.removeChild(mUiLayerDrawable);
        }
        if (mUiLayerDrawable != null) {
            mUiLayerDrawable.cancelRequests();
            mUiLayerDrawable = null;
        }
    }

    @Override
    public void setFocus(boolean hasFocus) {
        if (mUiLayerDrawable != null) {
            mUiLayerDrawable.setVisible(hasFocus);
        }
    }
}
