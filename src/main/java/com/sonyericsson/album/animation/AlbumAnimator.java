/*
 * Starts per-item animations for a window of UI items, picking offsets, easing, fade flags and a
 * duration by animation type. reset captures a slice of items and the surface size; startAnimation
 * then gives each item an animation path taken from a pool, sets it up for the requested type,
 * starts it and returns the duration used. Paths go back to the pool through the listener
 * callbacks: onEvent detaches a stopped path from its item, and onRemoved appends it to the pool.
 * reset must come before startAnimation, because startAnimation reads only the items and surface
 * values stored by reset.
 */
package com.sonyericsson.album.animation;

import com.sonyericsson.album.pinchgrid.PinchGridUiBase;
import com.sonyericsson.album.scenic.component.scroll.AnimationPath;
import com.sonyericsson.album.scenic.component.scroll.AnimationTimePosFunctions;
import com.sonyericsson.album.scenic.component.scroll.Animator;
import com.sonyericsson.album.scenic.component.scroll.ItemTypes;
import com.sonyericsson.album.scenic.component.scroll.UiItem;
import com.sonyericsson.album.scenic.component.scroll.UiItemAnimationPath;
import com.sonyericsson.album.scenic.component.scroll.common.DoubleLinkedArrayList;
import com.sonyericsson.album.ui.GridItem;
import com.sonyericsson.album.ui.ListUiItem;
import com.sonyericsson.album.ui.banner.BannerUiItem;
import com.sonyericsson.scenic.controller.AnimationPathBase;
import com.sonyericsson.scenic.math.Vector3;

import java.util.ArrayList;
import java.util.Random;

/**
 * Animator that starts the item animations for a given animation type, using
 * pooled animation paths.
 */
public class AlbumAnimator extends Animator implements AnimationPath.ExtendedAnimationPathListener {

    /**
     * One generator shared by every instance, so each item in a loop draws its own jitter value
     * for its offset.
     */
    private static final Random sRandom = new Random();
    /**
     * Name given to each path the pool method creates when the pool is empty.
     */
    private static final String ANIMATION_PATH_NAME = "AlbumAnimatorPathName";

    /**
     * Durations handed to each path's startAnimation and returned by startAnimation; click uses
     * FASTER, resumed and drill-down use FAST, sliding uses MEDIUM, intro and refresh use STARTUP.
     */
    private static final int ANIMATION_TIME_FAST = 300;
    private static final int ANIMATION_TIME_FASTER = 250;
    private static final int ANIMATION_TIME_MEDIUM = 375;
    private static final int ANIMATION_TIME_STARTUP = 100;
    private static final int ANIMATION_TIME_DRILL_DOWN_HALF = 300;

    /**
     * The click case multiplies its scale by this and the resumed cases divide by it, so the two
     * factors stay inverse: 1080 becomes 1074.6, and 1/1080 becomes about 1/1074.6.
     */
    private static final float Z_TRANSLATION_AND_IMAGE_OFFSET_COMPENSATION = 0.995f;

    /**
     * With all three at 1.0 the drill-down depth formulas reduce to a plain random value in [0,
     * 1), negated for the entering and drill-down-out exit cases.
     */
    private static final float DRILL_DOWN_IN_DEPTH = 1.0f;
    private static final float DRILL_DOWN_OUT_DEPTH = 1.0f;
    private static final float DRILL_DOWN_DEPTH_JITTER_FACTOR = 1.0f;

    private static final float BANNER_MOVE_REDUCTION = 0.25f;
    /**
     * Scales the z end offset of the drill-down-in exit, so a jitter of 1.0 ends at 0.7.
     */
    private static final float IN_YOUR_FACE_REDUCTION = 0.7f;

    /**
     * Z offset at the end of the click animation and at the start of the resumed animations.
     */
    private static final float ITEM_CLICKED_Z_ADJUSTMENT = 0.01f;

    /**
     * Items captured by the last reset; read by startAnimation and abortAnimation.
     */
    private final ArrayList<UiItem> mItems;
    /**
     * Used as a stack: paths are taken from and appended to the end. The list comes from the
     * constructor by reference, so several animators may share it.
     */
    private final ArrayList<UiItemAnimationPath> mTransformationPathPool;
    private float mSurfaceWidth;
    private float mSurfaceHeight;
    /**
     * Compared with each item's aspect ratio to choose whether scaling fits the width or the
     * height. A surfaceHeight of 0 makes this Infinity or NaN rather than throwing.
     */
    private float mSurfaceAspectRatio;
    /**
     * Null until set; passed to the paths only in the click and resumed cases.
     */
    private PinchGridUiBase.FadeToBlackController mFadeController;

    /**
     * Sets the fade controller instance.
     *
     * @param fadeController The controller instance.
     */
    @Override
    public void setFadeController(PinchGridUiBase.FadeToBlackController fadeController) {
        mFadeController = fadeController;
    }

    /**
     * Creates an AlbumAnimator.
     */
    public AlbumAnimator() {
        // Gives this instance a pool of its own, which starts empty and fills as paths are
        // removed.
        this(new ArrayList<UiItemAnimationPath>());
    }

    /**
     * Creates an AlbumAnimator with a shared animation pool. Please note that
     * the calling code is responsible for making sure that the animator is used
     * in a thread-safe manner (i.e. concurrent access is prevented).
     *
     * @param transformationPathPool The animation pool to use
     */
    public AlbumAnimator(ArrayList<UiItemAnimationPath> transformationPathPool) {
        // Stored as given, not copied, so paths pooled here are visible to every animator holding
        // the same list.
        mTransformationPathPool = transformationPathPool;
        mItems = new ArrayList<UiItem>();
    }

    @Override
    public void reset(DoubleLinkedArrayList<UiItem> items, int fromIndex, int toIndex,
            Vector3 offset, float surfaceWidth, float surfaceHeight) {
        // Cleared first so items from an earlier window are never animated again.
        mItems.clear();
        // The range includes both ends; when fromIndex > toIndex the list stays empty, and
        // startAnimation then starts nothing but still returns the type's duration.
        for (int i = fromIndex; i <= toIndex; i++) {
            mItems.add(items.get(i));
        }

        mSurfaceHeight = surfaceHeight;
        mSurfaceWidth = surfaceWidth;
        // For a 1080 by 1920 surface this is 0.5625.
        mSurfaceAspectRatio = mSurfaceWidth / mSurfaceHeight;
    }

    @Override
    public int startAnimation(int animationTypeIndex) {
        // Stays 0 for the early return and for any type that no case below sets.
        int time = 0;
        // Types 0 and 15 start no item animations
        if ((animationTypeIndex == ANIMATION_REASON_NONE)
                || (animationTypeIndex == ANIMATION_REASON_STATE_CHANGE)) {
            return time;
        }
        final int size = mItems.size();
        UiItem uiItem;
        UiItemAnimationPath dataPath;
        for (int i = 0; i < size; i++) {
            uiItem = mItems.get(i);
            // In the click and resumed types a list item animates its preview item instead, when
            // it has one; otherwise the list item itself is animated.
            if ((uiItem.getType() == ItemTypes.LIST)
                    && ((animationTypeIndex == ANIMATION_REASON_ITEM_CLICKED)
                    || (animationTypeIndex == ANIMATION_REASON_ITEM_CLICKED_RESUMED)
                    || (animationTypeIndex == ANIMATION_REASON_ITEM_PINCHED_OUT_RESUMED)
                    || (animationTypeIndex == ANIMATION_REASON_ITEM_SLOPPY_BACK_RESUMED))) {
                ListUiItem stackItem = (ListUiItem)uiItem;
                UiItem previewItem = stackItem.getPreviewItem();
                if (previewItem != null) {
                    uiItem = previewItem;
                }
            }
            // Every item gets its own path, from the pool or newly created, attached before it is
            // set up.
            dataPath = getTransformationPathFromPool();
            uiItem.addAnimationPath(dataPath);

            float width = uiItem.getWidth();
            float height = uiItem.getHeight();
            boolean isBanner = uiItem instanceof BannerUiItem;

            // Clears any banner custom animation left from an earlier run; the click and resumed
            // cases set it again below.
            if (isBanner) {
                ((BannerUiItem)uiItem).setCustomAnimation(BannerUiItem.CustomAnimation.NONE);
            }

            switch (animationTypeIndex) {
                case ANIMATION_REASON_ITEM_CLICKED: {
                    time = ANIMATION_TIME_FASTER;
                    if (isBanner) {
                        ((BannerUiItem)uiItem)
                                .setCustomAnimation(BannerUiItem.CustomAnimation.TO_FULLSCREEN);
                    }

                    float aspectRatio = uiItem.getAspectRatio();
                    // Square items (width and height within 0.001) have one side shrunk to the
                    // image's aspect ratio: 1 by 1 with aspect 2 becomes 1 by 0.5, and with aspect
                    // 0.5 becomes 0.5 by 1.
                    if (Math.abs((width - height)) < 0.001) {
                        if (aspectRatio > 1.0f) {
                            height /= aspectRatio;
                        } else {
                            width *= aspectRatio;
                        }
                    }

                    // Fits the item to the surface on the limiting axis: on a 1080 by 1920 surface
                    // (0.5625), a 1 by 0.5 item of aspect 2 is wider, so the factor is 1080 / 1 =
                    // 1080, and 1074.6 after compensation.
                    float scaleFactor = (aspectRatio > mSurfaceAspectRatio)
                        ? mSurfaceWidth / width
                        : mSurfaceHeight / height;
                    scaleFactor *= Z_TRANSLATION_AND_IMAGE_OFFSET_COMPENSATION;
                    // mFrom is used here to read the item's current world translation, whose x and
                    // y drive the offsets below.
                    uiItem.getRoot().getWorldTransform().getMatrix()
                            .getTranslate(dataPath.mFrom);
                    float xPos = dataPath.mFrom.x;
                    float yPos = dataPath.mFrom.y;

                    dataPath.setFadeController(mFadeController);
                    dataPath.setTimePosFunc(AnimationTimePosFunctions.sEaseOutTimePosFunc);
                    // The first three offsets are half the negated position and the next three the
                    // full negation plus the z adjustment, so an item at x = 2 gets -1 and then
                    // -2. The flag value depends on whether the item is a banner.
                    dataPath.reset(uiItem, -xPos * 0.5f, -yPos * 0.5f,
                            0.005f,
                            -xPos, -yPos,
                            ITEM_CLICKED_Z_ADJUSTMENT,
                            (isBanner) ? 20 : 21,
                            0.5f);
                    // Banners are not scaled; they rely on the TO_FULLSCREEN custom animation set
                    // above.
                    if (!isBanner) {
                        dataPath.enableScaling(scaleFactor);
                    }
                }
                    break;
                case ANIMATION_REASON_ITEM_CLICKED_RESUMED: // Intentional fall-through
                case ANIMATION_REASON_ITEM_PINCHED_OUT_RESUMED: // Intentional fall-through
                case ANIMATION_REASON_ITEM_SLOPPY_BACK_RESUMED: {
                    time = ANIMATION_TIME_FAST;
                    if (isBanner) {
                        ((BannerUiItem)uiItem)
                                .setCustomAnimation(BannerUiItem.CustomAnimation.FROM_FULLSCREEN);
                    }

                    float aspectRatio = uiItem.getAspectRatio();
                    if (Math.abs(width - height) < 0.001) {
                        if (aspectRatio > 1.0f) {
                            height /= aspectRatio;
                        } else {
                            width *= aspectRatio;
                        }
                    }
                    // Inverse of the click factor, item size over surface size: the same 1 by 0.5
                    // item gives 1 / 1080, divided by the compensation.
                    float scaleFactor = (aspectRatio > mSurfaceAspectRatio)
                            ? width / mSurfaceWidth
                            : height / mSurfaceHeight;
                    scaleFactor /= Z_TRANSLATION_AND_IMAGE_OFFSET_COMPENSATION;
                    uiItem.getRoot().getWorldTransform().getMatrix()
                            .getTranslate(dataPath.mFrom);
                    float xPos = dataPath.mFrom.x;
                    float yPos = dataPath.mFrom.y;

                    dataPath.setFadeController(mFadeController);
                    dataPath.setTimePosFunc(AnimationTimePosFunctions.sEaseOutTimePosFunc);
                    // Banners leave out FADE_FROM_BLACK, and a pinch-out resume adds
                    // FADE_FROM_WHITE whether or not the item is a banner.
                    int reapplyFlags = UiItemAnimationPath.FLAGS_OVERRIDE_LAYOUT_ASPECT
                            | UiItemAnimationPath.FLAGS_FADE_FRAME
                            | UiItemAnimationPath.FLAGS_FADE_FROM_BLACK;
                    if (isBanner) {
                        reapplyFlags = UiItemAnimationPath.FLAGS_OVERRIDE_LAYOUT_ASPECT
                                | UiItemAnimationPath.FLAGS_FADE_FRAME;
                    }
                    if (animationTypeIndex == ANIMATION_REASON_ITEM_PINCHED_OUT_RESUMED) {
                        reapplyFlags |= UiItemAnimationPath.FLAGS_FADE_FROM_WHITE;
                    }
                    // Starts at the full negated position with the z adjustment and ends at zero
                    // offsets, the reverse of where the click animation ends.
                    dataPath.reset(uiItem, -xPos, -yPos,
                            ITEM_CLICKED_Z_ADJUSTMENT,
                            0, 0, 0, reapplyFlags);
                    if (!isBanner) {
                        dataPath.enableScaling(scaleFactor);
                    }
                }
                    break;
                case ANIMATION_REASON_INTRO: // Intentional fall-through
                case ANIMATION_REASON_SOFT_REFRESH: // Intentional fall-through
                case ANIMATION_REASON_HARD_REFRESH: {
                    time = ANIMATION_TIME_STARTUP;
                    float jitteredDepth;
                    ItemTypes type = uiItem.getType();
                    // The cast assumes every IMAGE item is a GridItem; any other IMAGE item would
                    // throw ClassCastException. Dividers and road signs get a fixed depth of -1,
                    // and the rest get -(1 + r*4), which lies in (-5, -1].
                    if ((type == ItemTypes.DIVIDER)
                            || ((type == ItemTypes.IMAGE)
                            && ((GridItem)uiItem).isRoadSign())) {
                        jitteredDepth = -1.0f;
                    } else {
                        jitteredDepth = -DRILL_DOWN_DEPTH_JITTER_FACTOR * (1 + sRandom
                                .nextFloat() * 4.0f);
                    }

                    dataPath.setTimePosFunc(AnimationTimePosFunctions.sEaseOutTimePosFunc);
                    dataPath.reset(uiItem, 0, 0, jitteredDepth, 0, 0, 0,
                            UiItemAnimationPath.FLAGS_FADE_IN);
                }
                    break;
                case ANIMATION_IN_LEFT: {
                    time = ANIMATION_TIME_MEDIUM;
                    // Starts one surface width to the left plus up to one unit of jitter, for
                    // example -(3 + 0.4) = -3.4 with a width of 3, and slides to zero.
                    float xPos = -1.0f * (mSurfaceWidth + sRandom.nextFloat());
                    dataPath.setTimePosFunc(AnimationTimePosFunctions.sEaseOutTimePosFunc);
                    dataPath.reset(uiItem, xPos, 0, 0, 0, 0, 0,
                            UiItemAnimationPath.FLAGS_FADE_IN);
                }
                    break;
                case ANIMATION_IN_RIGHT: {
                    time = ANIMATION_TIME_MEDIUM;
                    // The value is used as a positive x start offset, starting just past the right
                    // edge.
                    float jitteredDepth = mSurfaceWidth + sRandom.nextFloat();
                    dataPath.setTimePosFunc(AnimationTimePosFunctions.sEaseOutTimePosFunc);
                    dataPath.reset(uiItem, jitteredDepth, 0, 0, 0, 0, 0,
                            UiItemAnimationPath.FLAGS_FADE_IN);
                }
                    break;
                case ANIMATION_OUT_LEFT: {
                    time = ANIMATION_TIME_MEDIUM;
                    float xPos = (-1.0f * (mSurfaceWidth + sRandom.nextFloat()));
                    // The exit cases use ease-in and the entry cases ease-out; here zero offsets
                    // move out to the left.
                    dataPath.setTimePosFunc(AnimationTimePosFunctions.sEaseInTimePosFunc);
                    dataPath.reset(uiItem, 0, 0, 0, xPos, 0, 0,
                            UiItemAnimationPath.FLAGS_FADE_OUT);
                }
                    break;
                case ANIMATION_OUT_RIGHT: {
                    time = ANIMATION_TIME_MEDIUM;
                    float xPos = mSurfaceWidth + sRandom.nextFloat();
                    dataPath.setTimePosFunc(AnimationTimePosFunctions.sEaseInTimePosFunc);
                    dataPath.reset(uiItem, 0, 0, 0, xPos, 0, 0,
                            UiItemAnimationPath.FLAGS_FADE_OUT);
                }
                    break;
                case ANIMATION_DRILL_DOWN_IN_ENTER: // Intentional fall-through
                case ANIMATION_REASON_ITEM_MOVED: {
                    time = ANIMATION_TIME_FAST;

                    float jitteredDepth;
                    ItemTypes type = uiItem.getType();
                    // Dividers start at -0.1, road signs at -1, and other items at a random depth
                    // in (-1, 0].
                    if (type == ItemTypes.DIVIDER) {
                        jitteredDepth = -0.1f;
                    } else if ((type == ItemTypes.IMAGE) && ((GridItem)uiItem).isRoadSign()) {
                        jitteredDepth = -1.0f;
                    } else {
                        jitteredDepth = -DRILL_DOWN_DEPTH_JITTER_FACTOR * (0f + (sRandom
                                .nextFloat() * DRILL_DOWN_IN_DEPTH));
                    }

                    dataPath.setTimePosFunc(AnimationTimePosFunctions.sEaseOutTimePosFunc);
                    dataPath.reset(uiItem, 0, 0, jitteredDepth, 0, 0, 0,
                            UiItemAnimationPath.FLAGS_FADE_IN);
                }
                    break;
                case ANIMATION_DRILL_DOWN_IN_EXIT: {
                    time = ANIMATION_TIME_FAST;
                    float jitteredDepth = 1.0f;
                    ItemTypes type = uiItem.getType();
                    // Dividers and road signs keep 1.0; other items draw a value in [0, 1), and
                    // the result is then reduced by IN_YOUR_FACE_REDUCTION as the z end offset.
                    if (!((type == ItemTypes.DIVIDER)
                            || ((type == ItemTypes.IMAGE) && ((GridItem)uiItem).isRoadSign()))) {
                        jitteredDepth = 0f + (sRandom.nextFloat() * DRILL_DOWN_OUT_DEPTH);
                    }

                    dataPath.setTimePosFunc(AnimationTimePosFunctions.sEaseInTimePosFunc);
                    dataPath.reset(uiItem, 0, 0, 0, 0, 0, jitteredDepth * IN_YOUR_FACE_REDUCTION,
                            UiItemAnimationPath.FLAGS_FADE_OUT);
                }
                    break;
                case ANIMATION_DRILL_DOWN_OUT_ENTER: {
                    time = ANIMATION_TIME_FAST;
                    // Banners start at a fixed z offset of 0.25; other items start at a random
                    // value in [0, 1).
                    final float jitterValue = (uiItem.getType() == ItemTypes.BANNER)
                            ? 0.25f : 1 * (0 + (sRandom.nextFloat() * 1.0f));
                    dataPath.setTimePosFunc(AnimationTimePosFunctions.sEaseOutTimePosFunc);
                    dataPath.reset(uiItem, 0, 0, jitterValue, 0, 0, 0,
                            UiItemAnimationPath.FLAGS_FADE_IN);
                }
                    break;
                case ANIMATION_DRILL_DOWN_OUT_EXIT: {
                    time = ANIMATION_TIME_FAST;

                    float jitteredDepth;
                    ItemTypes type = uiItem.getType();
                    // Same depth choice as drill-down-in enter, but used as the z end offset with
                    // a fade-out.
                    if (type == ItemTypes.DIVIDER) {
                        jitteredDepth = -0.1f;
                    } else if ((type == ItemTypes.IMAGE) && ((GridItem)uiItem).isRoadSign()) {
                        jitteredDepth = -1.0f;
                    } else {
                        jitteredDepth = -DRILL_DOWN_DEPTH_JITTER_FACTOR * (0f + (sRandom
                                .nextFloat() * DRILL_DOWN_IN_DEPTH));
                    }

                    dataPath.setTimePosFunc(AnimationTimePosFunctions.sEaseInTimePosFunc);
                    dataPath.reset(uiItem, 0, 0, 0, 0, 0, jitteredDepth,
                            UiItemAnimationPath.FLAGS_FADE_OUT);
                }
                    break;
                // For other types the path is still attached and started, without a reset, using
                // the time left from an earlier iteration, which is 0 because no case sets it.
                default:
                    break;
            }
            // Started only after its case has configured it.
            dataPath.startAnimation(time);
        }
        // Worked out again after the loop so that an empty item list still returns the duration
        // for the type; the values match those set inside the loop.
        switch (animationTypeIndex) {
            case ANIMATION_REASON_ITEM_CLICKED:
                time = ANIMATION_TIME_FASTER;
                break;
            case ANIMATION_REASON_ITEM_CLICKED_RESUMED: // Intentional fallthrough
            case ANIMATION_DRILL_DOWN_IN_ENTER: // Intentional fallthrough
            case ANIMATION_DRILL_DOWN_IN_EXIT: // Intentional fallthrough
            case ANIMATION_DRILL_DOWN_OUT_ENTER: // Intentional fallthrough
            case ANIMATION_DRILL_DOWN_OUT_EXIT: // Intentional fallthrough
            case ANIMATION_REASON_ITEM_PINCHED_OUT_RESUMED: // Intentional fallthrough
            case ANIMATION_REASON_ITEM_SLOPPY_BACK_RESUMED: // Intentional fallthrough
            case ANIMATION_REASON_ITEM_MOVED:
                time = ANIMATION_TIME_FAST;
                break;
            case ANIMATION_REASON_INTRO: // Intentional fallthrough
            case ANIMATION_REASON_SOFT_REFRESH: // Intentional fallthrough
            case ANIMATION_REASON_HARD_REFRESH:
                time = ANIMATION_TIME_STARTUP;
                break;
            case ANIMATION_IN_LEFT: // Intentional fallthrough
            case ANIMATION_IN_RIGHT: // Intentional fallthrough
            case ANIMATION_OUT_LEFT: // Intentional fallthrough
            case ANIMATION_OUT_RIGHT:
                time = ANIMATION_TIME_MEDIUM;
                break;
            default:
                // Keep the time of the last started animation
                break;
        }
        return time;
    }

    @Override
    public void abortAnimation() {
        if (mItems != null) {
            for (int i = 0, size = mItems.size(); i < size; i++) {
                // Reaches only the items from the last reset.
                mItems.get(i).abortAnimations();
            }
        }
    }

    /**
     * Takes the path from the end of the list so the removal shifts nothing. Only newly created
     * paths are given this animator as their listener for STOPPED and PAUSED, so a path taken from
     * a shared pool keeps reporting to the animator that created it.
     */
    private UiItemAnimationPath getTransformationPathFromPool() {
        final int size = mTransformationPathPool.size();
        if (size == 0) {
            UiItemAnimationPath transformationPath
                    = new UiItemAnimationPath(ANIMATION_PATH_NAME, 0f);
            transformationPath.setExtendedAnimationPathListener(this, EVENT_STOPPED | EVENT_PAUSED);
            return transformationPath;
        }
        return mTransformationPathPool.remove(size - 1);
    }

    private void poolAnimationPath(UiItemAnimationPath animationPath) {
        // Appended at the end, so the next take returns this path first.
        mTransformationPathPool.add(animationPath);
    }

    @Override
    public void onEvent(int eventId, AnimationPathBase path) {
        // PAUSED is subscribed to but ignored; only STOPPED detaches a path.
        switch (eventId) {
            case EVENT_STOPPED: {
                UiItemAnimationPath dataPath = (UiItemAnimationPath)path;
                // Detaches the path from the item it animated; paths return to the pool only in
                // onRemoved.
                dataPath.getUiItem().removeAnimationPath(dataPath);
                break;
            }
        }
    }

    @Override
    public void onRemoved(AnimationPath animationPath) {
        // The cast holds for paths created by the pool method, which are the ones registered with
        // this listener.
        poolAnimationPath((UiItemAnimationPath)animationPath);
    }
}
