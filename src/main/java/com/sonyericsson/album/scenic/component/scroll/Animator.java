package com.sonyericsson.album.scenic.component.scroll;

import com.sonyericsson.album.pinchgrid.PinchGridUiBase;
import com.sonyericsson.album.scenic.component.scroll.common.DoubleLinkedArrayList;
import com.sonyericsson.scenic.math.Vector3;

/**
 * Interface for the Template Method pattern, and the glue between the UI animator and ScrollWidget.
 * All features of the ScrollWidget relating to animation is routed here.
 */
public abstract class Animator {

    /**
     * Passed as the reason argument of startAnimation. All are plain ints in one numbering, so
     * each new value must stay unique.
     */
    public static final int ANIMATION_REASON_NONE = 0;
    public static final int ANIMATION_REASON_ITEM_CLICKED = 1;
    public static final int ANIMATION_REASON_ITEM_CLICKED_RESUMED = 2;
    public static final int ANIMATION_REASON_INTRO = 3;
    public static final int ANIMATION_REASON_SOFT_REFRESH = 4;
    public static final int ANIMATION_REASON_HARD_REFRESH = 5;
    public static final int ANIMATION_IN_LEFT = 6;
    public static final int ANIMATION_IN_RIGHT = 7;
    public static final int ANIMATION_OUT_LEFT = 8;
    public static final int ANIMATION_OUT_RIGHT = 9;
    public static final int ANIMATION_DRILL_DOWN_IN_ENTER = 10;
    public static final int ANIMATION_DRILL_DOWN_IN_EXIT = 11;
    public static final int ANIMATION_DRILL_DOWN_OUT_ENTER = 12;
    public static final int ANIMATION_DRILL_DOWN_OUT_EXIT = 13;
    public static final int ANIMATION_REASON_ITEM_PINCHED_OUT_RESUMED = 14;
    public static final int ANIMATION_REASON_STATE_CHANGE = 15;
    public static final int ANIMATION_REASON_ITEM_SLOPPY_BACK_RESUMED = 16;
    public static final int ANIMATION_REASON_ITEM_MOVED = 17;

    /**
     * Lets the fade controller keep track of ongoing animations.
     *
     * @param fadeController The fade controller
     */
    public abstract void setFadeController(PinchGridUiBase.FadeToBlackController fadeController);

    /**
     * Aborts ongoing animation if any.
     */
    public abstract void abortAnimation();

    /**
     * Reset method which prepares the animator for new animation paths.
     *
     * @param items A list of visible items in the ScrollWidget
     * @param lastIndex The index of the last selected item in the ScrollWidget.
     *            If no items has been selected, it is -1.
     * @param visibleStartIdx The index of the first visible item in the ScrollWidget.
     * @param pos The position of the ScrollWidget
     * @param scroll The ScrollWidget's scroll position
     * @param scrollMax The maximum scrollable value
     */
    public abstract void reset(DoubleLinkedArrayList<UiItem> items, int lastIndex,
            int visibleStartIdx, Vector3 pos, float scroll, float scrollMax);

    /**
     * Start an animation sequence in the view. The specific implementation handles which
     * animation that is appropriate.
     *
     * @param reason For which reason the animation is started.
     * @return The animation timeout in milliseconds, or 0 if no animation will run.
     */
    public abstract int startAnimation(int reason);
}
