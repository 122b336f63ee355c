/*
 * Shows a text UiLayerDrawable built from the given string and size, hanging it under a scene node
 * once its load reports back. The calls run in order: init supplies the parent node and the
 * listener; load starts loading the drawable with this object as callback; onLoaded attaches it
 * and notifies the listener. resize turns pixel sizes into content units, and updateDimension
 * cancels out the image scale and camera offset before the position setter places the text.
 * destroy detaches the drawable and cancels its requests; resize and updateDimension return early
 * after that.
 */
package com.sonyericsson.album.fullscreen.imagenode;

import com.sonyericsson.album.fullscreen.multiimage.TextDrawablePositionSetter;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.ui.banner.drawable.UiDrawable;
import com.sonyericsson.album.ui.banner.drawable.UiLayerDrawable;
import com.sonyericsson.album.ui.banner.drawable.material.UiMaterial;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.math.Vector3;

/**
 * An implementation of the UiDrawableController used to deliver UiDrawable (text).
 */
public class TextUiDrawableController extends UiDrawableController {
    UiDrawableListener mListener;
    private UiLayerDrawable mTextDrawable;
    private SceneNode mSceneNode;
    private final DefaultStuff mDefaultStuff;
    private final TextDrawablePositionSetter mTextDrawablePositionSetter;
    private float mMaxWidth;
    private float mMaxHeight;
    private float mCameraViewPortWidth;
    private float mCameraViewPortHeight;

    public TextUiDrawableController(DefaultStuff defaultStuff, TextDrawablePositionSetter textDrawablePositionSetter, String text, int drawableWidth, int drawableHeight, int gravity) {
        mDefaultStuff = defaultStuff;
        mTextDrawablePositionSetter = textDrawablePositionSetter;
        mTextDrawable = defaultStuff.getDrawableFactory().createTextDrawable(text, drawableWidth, drawableHeight, gravity);
    }

    @Override
    public void init(SceneNode sceneNode, UiDrawableListener uiDrawableListener) {
        mSceneNode = sceneNode;
        mListener = uiDrawableListener;
    }

    @Override
    public void load() {
        mTextDrawable.load(this);
    }

    @Override
    public void onLoaded(UiDrawable uiDrawable) {
        if (mSceneNode != null) {
            mSceneNode.addChild(mTextDrawable);
        }

        if (mListener != null) {
            mListener.onLoaded(this);
        }
    }

    @Override
    public void resize(float contentWidth, float contentHeight, float cameraViewPortWidth, float cameraViewPortHeight, float ignoredX, float ignoredY) {
        mMaxWidth = contentWidth;
        mMaxHeight = contentHeight;

        // The bounds are stored even after destroy, when there is no drawable left to resize.
        if (mTextDrawable == null) {
            return;
        }

        // Converts pixels into content units: 2.0 units of width on a 1080 px surface makes a 540
        // px wide text material 1.0 unit wide.
        float unitsPerPixel = contentWidth / mDefaultStuff.mLayoutSettings.mPXSurfaceWidth;
        UiMaterial material = mTextDrawable.getMaterial();
        float uiDrawableWidth = unitsPerPixel * material.getWidth();
        float uiDrawableHeight = unitsPerPixel * material.getHeight();

        // Stored in units for updateDimension, which passes them to the position setter; they stay
        // 0 until resize has run.
        mCameraViewPortWidth = cameraViewPortWidth * unitsPerPixel;
        mCameraViewPortHeight = cameraViewPortHeight * unitsPerPixel;
        mTextDrawable.resize(0f, 0f, 0f, uiDrawableWidth, uiDrawableHeight, mMaxWidth, mMaxHeight);
    }

    @Override
    public void updateDimension(float scale, Vector3 vector3) {
        if (mTextDrawable == null) {
            return;
        }
        // Resetting each call keeps the scaling from building up over repeated updates.
        mTextDrawable.getTransform().setIdentity();

        float scaling = 1.0f;
        // Guards against a zero or near-zero scale, which leaves scaling at 1. A scale of 2 gives
        // 0.5, so the text keeps its on-screen size while the image is zoomed.
        if (scale > 1.e-8f) {
            scaling = 1.0f / scale;
        }

        mTextDrawable.getTransform().scale(scaling, scaling, 1.0f);
        // Moves by the negated offset, with a small z so the text sits in front of the image.
        mTextDrawable.getTransform().translate(-vector3.x, -vector3.y, 0.00005f);

        mTextDrawablePositionSetter.setTextUiDrawablePosition(mTextDrawable, mCameraViewPortWidth, mCameraViewPortHeight);
    }

    @Override
    public void setFocus(boolean b) {

    }

    @Override
    public void destroy() {
        // The drawable is detached while the references are still set; they are cleared only
        // afterwards.
        if (mSceneNode != null && mTextDrawable != null) {
            mSceneNode.removeChild(mTextDrawable);
        }
        if (mTextDrawable != null) {
            mTextDrawable.cancelRequests();
        }
        mTextDrawable = null;
        mSceneNode = null;
        mListener = null;
    }
}
