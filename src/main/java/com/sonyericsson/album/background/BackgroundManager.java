package com.sonyericsson.album.background;

import com.sonyericsson.album.scenic.component.scroll.layout.Property;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.math.Vector4;

/**
 * <p>
 * The BackgroundManager class handles background node creation, updating and
 * fade.
 * </p>
 * Init must be called at least once to initialize the background node. Once
 * init has been called, the background node is updated to reflect the current
 * surface size on the next updateBackground() call.
 */
public class BackgroundManager {
    public static final int BACKGROUND_Z = -99;
    private DefaultStuff mDefaultStuff;
    private BackgroundNode mBackground;
    private SceneNode mRoot;
    private Camera mCamera;
    /**
     * Reused on every update instead of reallocated. Only indices 0 to 4 are written here.
     */
    private float[] mBGProperty = Property.getDefault();
    private Material mPortraitMaterial;
    private Material mLandscapeMaterial;

    /**
     * Constructor, requires target DefaultStuff.
     * 
     * @param backgroundStuff The DefaultStuff to get background properties
     */
    public BackgroundManager(DefaultStuff backgroundStuff) {
        mDefaultStuff = backgroundStuff;
    }

    /**
     * Initializes the background and adds the background node to the
     * sceneRoot.
     * 
     * @param sceneRoot The Root node of the scene to add this background to.
     */
    public void init(SceneNode sceneRoot) {
        mRoot = sceneRoot;

        // Find the camera in the scene
        mCamera = mRoot.findCamera();

        // Create the background if it doesn't exist.
        if (mBackground == null) {
            mBackground = new BackgroundNode(
                    mDefaultStuff.mSimpleShader,
                    mDefaultStuff.mQuadMesh,
                    mDefaultStuff.getBackgroundImageColor());
        }

        // add background to root element.
        sceneRoot.addChild(mBackground);
    }

    /**
     * Destroys the background node
     */
    public void destroy() {
        // Does nothing if init was never called, so the materials and mDefaultStuff are cleared
        // only after init has run.
        if (mRoot != null) {
            if (mBackground != null) {
                mRoot.removeChild(mBackground);

                // The isReleased check keeps the node from being released twice.
                if (!mBackground.isReleased()) {
                    mBackground.release();
                }
                mBackground = null;
            }
            mRoot = null;
            mPortraitMaterial = null;
            mLandscapeMaterial = null;
            mDefaultStuff = null;
        }
    }

    /**
     * Updates the position and scale of the background.
     * 
     * @param x x position in pixels
     * @param y y position in pixels
     * @param z z position, plane distance, zoom of other elements
     * @param width the width in pixels
     * @param height the height in pixels
     */
    public void updateBackground(int x, int y, int z, int width, int height) {
        // Requires init, since mCamera and mBackground are used without a null check. A surface
        // with equal width and height counts as landscape. The stored material for the current
        // orientation is reapplied without fade on every call, so a rotation swaps the image at
        // once. A null material leaves the current image in place.
        updateBackgroundNode(x, y, z, width, height);

        // Check orientation.
        boolean isPortrait = mDefaultStuff.mLayoutSettings.mPXSurfaceWidth
                < mDefaultStuff.mLayoutSettings.mPXSurfaceHeight;

        // Set the correct material based on orientation.
        if (isPortrait) {
            if (mPortraitMaterial != null) {
                mBackground.setBackgroundImage(mPortraitMaterial,
                        BackgroundNode.SET_WITHOUT_FADE);
            }
        } else if (mLandscapeMaterial != null) {
            mBackground.setBackgroundImage(mLandscapeMaterial,
                    BackgroundNode.SET_WITHOUT_FADE);
        }
    }

    /**
     * Sets the background color.
     * 
     * @param backgroundColor vector4
     */
    public void setBackgroundColor(Vector4 backgroundColor) {
        if (mBackground == null) {
            throw new IllegalStateException("Init must be "
                    + "called at least once before calling setBackgroundColor.");
        }
        mBackground.setBackgroundColor(backgroundColor);
    }

    /**
     * Updates underlying node.
     * 
     * @param x x position in pixels
     * @param y y position in pixels
     * @param z z position, plane distance, zoom of other elements
     * @param width the width in pixels
     * @param height the height in pixels
     */
    private void updateBackgroundNode(int x, int y, int z, int width, int height) {
        Vector3 pixelPosition = new Vector3();

        // The projection uses depth z - 1 while the node is placed at z. All three camera calls
        // share that depth so position and size stay consistent. The center uses integer division,
        // so x = 10 and width = 101 give 60.
        mCamera.calcPixelPositionAtNearDepth(
                z - 1,
                x + width / 2,
                y + height / 2,
                pixelPosition);

        // x is stored negated and y as returned. BackgroundNode.updateProperties reads [0], [1]
        // and [4] as translation and [2], [3] as scale.
        mBGProperty[0] = -pixelPosition.x;
        mBGProperty[1] = pixelPosition.y;
        mBGProperty[4] = z;

        // set xy scale to match target in float x
        mBGProperty[2] = mCamera.calcWidthAtNearDepth(z - 1, width);
        mBGProperty[3] = mCamera.calcHeightAtNearDepth(z - 1, height);

        mBackground.updateProperties(mBGProperty);
    }

    /**
     * Sets the backgroundnode to be visible and gradually show it.
     * 
     * @param shouldFade true: Background is gradually shown. False, backgorund
     *            is shown instantly.
     */
    public void showBackground(boolean shouldFade) {
        // Does nothing before init or after destroy.
        if (mBackground != null) {
            if (shouldFade) {
                mBackground.fadeIn();
            } else {
                mBackground.setVisible(true);
            }
        }
    }

    /**
     * Sets the backgroundnode to be invisible and gradually hide it.
     * 
     * @param shouldFade true: Background is gradually hidden. False, backgorund
     *            is hidden instantly.
     */
    public void hideBackground(boolean shouldFade) {
        if (mBackground != null) {
            if (shouldFade) {
                mBackground.fadeOut();
            } else {
                mBackground.setVisible(false);
            }
        }
    }

    /**
     * Set new texture(materials) to use when orientation changes.
     * 
     * @param portraitMaterial Material to use for portrait background.
     * @param landscapeMaterial Material to use for landscape background.
     */
    public void setBackgroundMaterial(Material portraitMaterial, Material landscapeMaterial) {
        // Requires init. The material for the current orientation must not be null, because it is
        // applied at once with a fade. The other one is kept so updateBackground can switch to it
        // after a rotation.
        mPortraitMaterial = portraitMaterial;
        mLandscapeMaterial = landscapeMaterial;

        // Check orientation.
        boolean isPortrait = mDefaultStuff.mLayoutSettings.mPXSurfaceWidth
                < mDefaultStuff.mLayoutSettings.mPXSurfaceHeight;

        if (isPortrait) {
            mBackground.setBackgroundImage(mPortraitMaterial,
                    BackgroundNode.SET_WITH_FADE);
        } else {
            mBackground.setBackgroundImage(mLandscapeMaterial,
                    BackgroundNode.SET_WITH_FADE);
        }
    }
}
