package com.sonyericsson.scenic.animation;

import com.sonyericsson.scenic.controller.TransformationPath;
import com.sonyericsson.scenic.math.Vector3;

/**
 * Moves from a start position to an end position using a smooth in and out easing function.
 *
 */
public class EaseInOutPath extends TransformationPath {
    static class EaseTimePosFunc implements TimePosFunc {
        /**
         * Cubic ease in and out: the first half is 0.5*(2p)^3 and the second half mirrors it. 0,
         * 0.5 and 1 map to themselves, and 0.25 maps to 0.0625.
         */
        public float getPos(float pos) {
            pos *= 2.0f;
            if (pos < 1) return 0.5f * pos * pos * pos;
            pos -= 2;
            return 0.5f * (pos * pos * pos + 2);
        }
    }

    private Vector3 mFrom;
    private Vector3 mOffset;
    private Vector3 _tmp;
    private TimePosFunc mEaseFunc;

    /**
     * Creates a new EaseInOutPath.
     * @param name the name of the path.
     * @param duration the duration of the path.
     * @param from start pose for the path motion.
     * @param to end pose for the path motion.
     */
    public EaseInOutPath(String name, float duration, Vector3 from, Vector3 to) {
        super(name, duration);
        mFrom = new Vector3(from);
        // Stored as start plus offset, so updatePath gives from at 0 and to at 1.
        mOffset = new Vector3(to).sub(from);
        _tmp = new Vector3();
        mEaseFunc = new EaseTimePosFunc();
        setTimePosFunc(mEaseFunc);

    }

    public void updatePath(float pathPosition) {
        // Reuses _tmp so no vector is allocated each frame.
        _tmp.set(mOffset).mul(pathPosition).add(mFrom);
        // Reset first so the transform holds only this translation.
        getTransform().setIdentity().translate(_tmp);
    }
}
