package com.sonyericsson.album.scenic.component.scroll;

import com.sonyericsson.album.pinchgrid.PinchGridUiBase;
import com.sonyericsson.album.ui.GridItem;
import com.sonyericsson.album.ui.banner.BannerUiItem;
import com.sonyericsson.scenic.math.Vector3;

/**
 * Animation path that controls the animation of a {@link UiItem}. It
 * moves between two positions optionally decreasing over time its transparency or overlay, for
 * example.
 */
public class UiItemAnimationPath extends AnimationPath {

    /**
     * Used as exponents on timePos: with 3, timePos 0.5 gives 0.5^3 = 0.125, so the change is slow
     * early and fast late.
     */
    private static final int FADE_IN_AGGRESSIVE_FACTOR = 3;
    private static final int FADE_OUT_AGGRESSIVE_FACTOR = 3;

    public Vector3 mTmp = new Vector3();
    public Vector3 mOffset = new Vector3();
    public Vector3 mFrom = new Vector3();
    private float mPathPosOffset;
    private boolean mIsScaling;
    private boolean mIsScalingDown;
    private float mScaleFactor;
    private int mFlags;
    protected UiItem mUiItem;
    private PinchGridUiBase.FadeToBlackController mFadeController;

    /**
     * Flags that specifies the visual behaviour during the animation.
     */
    public static final int FLAGS_DONT_FADE = 0x0;
    public static final int FLAGS_FADE_IN = 0x1;
    public static final int FLAGS_FADE_OUT = 0x2;
    public static final int FLAGS_FADE_MASK = FLAGS_FADE_IN | FLAGS_FADE_OUT;
    public static final int FLAGS_OVERRIDE_LAYOUT_ASPECT = 0x4;
    public static final int FLAGS_FADE_FRAME = 0x8;
    public static final int FLAGS_FADE_TO_BLACK = 0x10;
    public static final int FLAGS_FADE_FROM_BLACK = 0x20;
    public static final int FLAGS_FADE_FROM_WHITE = 0x40;
    public static final float FADE_FROM_WHITE_START_VALUE = 0.5f;

    /**
     * Constructor.
     *
     * @param name The name of the animation path.
     * @param durationMillis The duration in milliseconds.
     */
    public UiItemAnimationPath(String name, float durationMillis) {
        super(name, durationMillis);
    }

    /**
     * Sets up the item to run from one point to another with specific transition flags.
     *
     * @param uiItem The {@link UiItem} to animate.
     * @param fromX The x coordinate to start animation from.
     * @param fromY The y coordinate to start animation from.
     * @param fromZ The z coordinate to start animation from.
     * @param toX The x coordinate to animate to.
     * @param toY The y coordinate to animate to.
     * @param toZ The z coordinate to animate to.
     * @param flags Flags to control transition. A combination of the FLAGS_* values.
     * @param pathPosOffset a value between 0-1 representing a percentage of the animation path
     *            length as an offset. So if a animation path length is 0.5 secs and the pathPosOff
     *            set is 0.5, the actual animated length of the path will be 0.25 secs. This value
     *            is to enable animation paths to be reused. One path with the full animation from
     *            0 to 1 can be used, and just using this parameter so only a part of the path
     *            animation is used.
     */
    public void reset(UiItem uiItem, float fromX, float fromY, float fromZ, float toX, float toY,
            float toZ, int flags, float pathPosOffset) {
        reset(uiItem, fromX, fromY, fromZ, toX, toY, toZ, flags);
        mPathPosOffset = pathPosOffset;
    }

    /**
     * Sets up the item to run from one point to another with specific transition flags.
     *
     * @param uiItem The {@link UiItem} to animate.
     * @param fromX The x coordinate to start animation from.
     * @param fromY The y coordinate to start animation from.
     * @param fromZ The z coordinate to start animation from.
     * @param toX The x coordinate to animate to.
     * @param toY The y coordinate to animate to.
     * @param toZ The z coordinate to animate to.
     * @param flags Flags to control transition. A combination of the FLAGS_* values.
     */
    public void reset(UiItem uiItem, float fromX, float fromY, float fromZ, float toX, float toY,
            float toZ, int flags) {
        // Cleared here; the overload taking pathPosOffset sets it after this call.
        mPathPosOffset = 0;
        mUiItem = uiItem;
        mFrom.x = fromX;
        mFrom.y = fromY;
        mFrom.z = fromZ;
        mOffset.x = toX;
        mOffset.y = toY;
        mOffset.z = toZ;
        // Holds the delta, so a position is mFrom + mOffset * timePos.
        mOffset.sub(mFrom); // mOffset will have toPos - fromPos
        mFlags = flags;
        mIsScaling = false;
        // Only FADE_IN on its own starts at 0. FADE_OUT, no fade, or both fade bits together start
        // at 1.
        if ((mFlags & FLAGS_FADE_MASK) == FLAGS_FADE_IN) {
            mUiItem.setTransparent(0f);
        } else {
            mUiItem.setTransparent(1f);
        }
        mUiItem.setFlag(UiItem.FLAG_IS_FADING_FROM_WHITE, (mFlags & FLAGS_FADE_FROM_WHITE) != 0);
    }

    /**
     * Enables scaling during the animation.
     *
     * @param scale scale factor at the end of the animation
     */
    public void enableScaling(float scale) {
        mIsScaling = true;
        mIsScalingDown = scale < 1f;
        // mScaleFactor is always at least 1: a scale of 0.5 stores 2, and mIsScalingDown records
        // the direction.
        mScaleFactor = mIsScalingDown ? 1f / scale : scale;
    }

    @Override
    public void updatePath(float timePos) {
        // Fit timePos into relative timePos specified by offset.
        // So if a animation path length is 0.5 secs and the pathPosOff
        // set is 0.5, the actual animated length of the path will be 0.25 secs.
        timePos = mPathPosOffset + timePos * (1.0f - mPathPosOffset);

        if (mFadeController != null) {
            // These branches exclude each other: FADE_FROM_WHITE wins over FADE_TO_BLACK, which
            // wins over FADE_FROM_BLACK.
            if ((mFlags & FLAGS_FADE_FROM_WHITE) != 0) {
                mFadeController.setAlphaLevel(1f - timePos);
                if (mUiItem instanceof GridItem) {
                    GridItem gridItem = (GridItem)mUiItem;
                    gridItem.setFlag(UiItem.FLAG_IS_FADING_FROM_WHITE, true);
                }
            } else if ((mFlags & FLAGS_FADE_TO_BLACK) != 0) {
                mFadeController.setAlphaLevel(timePos);
                if (mUiItem instanceof GridItem) {
                    GridItem gridItem = (GridItem)mUiItem;
                    gridItem.setFlag(UiItem.FLAG_IS_FADING_FROM_WHITE, false);
                }
            } else if ((mFlags & FLAGS_FADE_FROM_BLACK) != 0) {
                mFadeController.setAlphaLevel(1f - timePos);
            }

        }

        // With both fade bits set, neither branch matches and transparency keeps its reset value.
        if ((mFlags & FLAGS_FADE_MASK) == FLAGS_FADE_IN) {
            mUiItem.setTransparent((float)Math.pow(timePos, FADE_IN_AGGRESSIVE_FACTOR));
        } else if ((mFlags & FLAGS_FADE_MASK) == FLAGS_FADE_OUT) {
            mUiItem.setTransparent((float)Math.pow(1f - timePos, FADE_OUT_AGGRESSIVE_FACTOR));
        }
        if (mUiItem instanceof BannerUiItem) {
            BannerUiItem banner = (BannerUiItem)mUiItem;
            banner.setCustomAnimationProgress(timePos);
        }

        // mTmp is reused each frame, so no vector is allocated. Offset (10, 0, 0) from (5, 0, 0)
        // at timePos 0.5 gives (10, 0, 0).
        mTmp.set(mOffset).mul(timePos).add(mFrom);
        pathTransform.setIdentity()
                .translate(mTmp);

        if (mIsScaling) {
            float scale = 1f;
            if (mIsScalingDown) {
                // Runs from mScaleFactor at timePos 0 down to 1 at the end. A factor of 2 at
                // timePos 0.5 gives 1.5.
                scale = (1f - timePos) * (mScaleFactor - 1f) + 1f;
                if (mUiItem instanceof GridItem) {
                    GridItem gridItem = (GridItem)mUiItem;
                    gridItem.setOverrideOverlay(1f - timePos);
                }
                // z keeps scale 1; only the x and y extent changes.
                pathTransform.scale(scale, scale, 1f);
                if ((mFlags & FLAGS_OVERRIDE_LAYOUT_ASPECT) != 0 && mUiItem instanceof GridItem) {
                    GridItem gridItem = (GridItem)mUiItem;
                    gridItem.setOverrideLayoutAspectRatio(1f - timePos);
                }
                if ((mFlags & FLAGS_FADE_FRAME) != 0 && mUiItem instanceof GridItem) {
                    GridItem gridItem = (GridItem)mUiItem;
                    gridItem.setFrameTransparency(timePos);
                }
                float colorization = timePos;
                if ((mFlags & FLAGS_FADE_FROM_WHITE) != 0) {
                    // Colorization is capped at 0.5. timePos 0 gives 0.5, and timePos 0.8 gives
                    // 0.2.
                    colorization = Math.min(FADE_FROM_WHITE_START_VALUE, 1f - timePos);
                }
                if (mUiItem instanceof GridItem) {
                    GridItem gridItem = (GridItem)mUiItem;
                    gridItem.setImageColorization(colorization);
                }
            } else {
                // Grows from 1 at timePos 0 to mScaleFactor at the end. A factor of 3 at timePos
                // 0.5 gives 2.
                scale = timePos * (mScaleFactor - 1f) + 1f;
                pathTransform.scale(scale, scale, 1f);

                if (mUiItem instanceof GridItem) {
                    GridItem gridItem = (GridItem)mUiItem;

                    gridItem.setOverrideOverlay(timePos);
                    if ((mFlags & FLAGS_OVERRIDE_LAYOUT_ASPECT) != 0) {
                        gridItem.setOverrideLayoutAspectRatio(timePos);
                    }
                    if ((mFlags & FLAGS_FADE_FRAME) != 0) {
                        gridItem.setFrameTransparency(1f - timePos);
                    }
                    gridItem.setImageColorization(1f - timePos);
                }
            }
        }
    }

    public UiItem getUiItem() {
        return mUiItem;
    }

    /**
     * Sets the fade controller for controlling the fade.
     *
     * @param controller the fade controller.
     */
    public void setFadeController(PinchGridUiBase.FadeToBlackController controller) {
        mFadeController = controller;
    }
}
