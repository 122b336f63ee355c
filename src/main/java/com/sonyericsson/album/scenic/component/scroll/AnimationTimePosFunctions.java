package com.sonyericsson.album.scenic.component.scroll;

import com.sonyericsson.scenic.controller.AnimationPathBase;

/**
 * Class containing a set of predefined AnimationPathBase.TimePosFunc
 */
public class AnimationTimePosFunctions {

    /**
     * The gradient is high for the first half and low in the last half.
     */
    public static final EaseOutTimePosFunc sEaseOutTimePosFunc
      = new EaseOutTimePosFunc();

    /**
     * The gradient is low for the first half and high in the last half.
     */
    public static final EaseInTimePosFunc sEaseInTimePosFunc
      = new EaseInTimePosFunc();

    /**
     * Time Position Function which gives high gradient for the first half and
     * low gradient for the last half of the time line. The function is cubic,
     * which gives a power of 3 for easing the graph and
     * a subtraction over the power of 3 to get the curve.
     * <p>
     * 1 _______.
     * |      .
     * |     .
     * |    .
     * |   .
     * |  .
     * | .
     * __|__________________
     * 0                   1
     */
    public static class EaseOutTimePosFunc implements AnimationPathBase.TimePosFunc {

        @Override
        public float getPos(float time) {
            // 1 - (1 - t)^3. t = 0 gives 0, t = 0.5 gives 0.875 and t = 1 gives 1. Time is not
            // clamped, so inputs outside 0..1 leave that range.
            float inverse = (1 - time);
            return (1 - (inverse * inverse * inverse));
        }
    }

    /**
     * Time Position Function which gives low gradient for the first half and
     * high gradient in the last half of the time line. The function is
     * cubic, which gives a power of 3 of the time.
     * <p>
     * 1           ____.
     * |          .
     * |        .
     * |      .
     * |   _.
     * |__^__________________
     * 0                   1
     */
    public static class EaseInTimePosFunc implements AnimationPathBase.TimePosFunc {

        @Override
        public float getPos(float time) {
            // t^3, so t = 0.5 gives 0.125. Both functions keep no state, which lets the static
            // instances be shared.
            return (time * time * time);
        }
    }
}
