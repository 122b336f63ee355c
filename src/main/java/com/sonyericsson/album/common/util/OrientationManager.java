/*
 * Watches the device's sensor angle and decides when to call showUi on a caller-supplied
 * ShowUiStrategy while the system auto-rotate setting is off and the activity is not in
 * multi-window mode. Each usable reading is rounded to a 30-degree DegreeAreaOnSensor. The
 * screen's current configuration picks a Portrait, Landscape or Seascape OrientationMode family,
 * and that family's states form a small machine moving between out-of-range and in-range states.
 * The last raw angle, area and mode live in three fields that every callback path rewrites through
 * updateLastDegreeAndOrientation. Readings only arrive between enable() and disable().
 */
package com.sonyericsson.album.common.util;

import android.app.Activity;
import android.content.res.Configuration;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.view.OrientationEventListener;

import com.sonyericsson.album.common.logging.Log;

/**
 * The activity is kept only to read its configuration, the settings provider and its multi-window
 * state; the listener itself is built on the application context.
 */
public class OrientationManager {

    private static final String TAG = "OrientationManager";
    /**
     * Sentinel for an unknown angle, equal to the value OrientationEventListener reports when no
     * angle can be found; also the starting value of mLastOrientation.
     */
    private static final int INVALID = -1;

    private final OrientationEventListener mOrientationEventListener;
    private final ShowUiStrategy mShowUiStrategy;
    private final Activity mActivity;

    /**
     * Raw angle of the previous callback, written on every path including ignored readings, so it
     * can be INVALID; the INVALID branches of getCurrentOrientationMode depend on this.
     */
    private int mLastOrientation;
    /**
     * Area of the last reading that got past the early returns; null at first, so the first such
     * reading never matches the same-area check.
     */
    private DegreeAreaOnSensor mLastDegreeArea;
    /**
     * Starts as PORTRAIT_OUTRANGE whatever the real screen orientation is; the family check in
     * onOrientationChanged replaces it once the configuration is read.
     */
    private OrientationMode mLastOrientationMode;

    public OrientationManager(@NonNull Activity context, @NonNull ShowUiStrategy showUiStrategy) {
        mLastDegreeArea = null;
        mLastOrientation = INVALID;
        mLastOrientationMode = Portrait.PORTRAIT_OUTRANGE;
        mActivity = context;
        mShowUiStrategy = showUiStrategy;
        mOrientationEventListener = new OrientationEventListener(context.getApplicationContext()) {

            @Override
            public void onOrientationChanged(int orientation) {
                // If auto-rotate is on, or its setting can't be read, only the raw angle is
                // recorded; area and mode stay as they were.
                if (isAutoRotateMode()) {
                    updateLastDegreeAndOrientation(mLastDegreeArea, orientation, mLastOrientationMode);
                    return;
                }

                if (MultiWindowUtil.isInMultiWindowMode(mActivity)) {
                    updateLastDegreeAndOrientation(mLastDegreeArea, orientation, mLastOrientationMode);
                    return;
                }

                // An unknown angle is stored as INVALID, so the next valid reading takes the
                // INVALID branches of getCurrentOrientationMode.
                if (INVALID == orientation) {
                    updateLastDegreeAndOrientation(mLastDegreeArea, orientation, mLastOrientationMode);
                    return;
                }

                // Null only for angles whose rounded value falls outside 0..360.
                DegreeAreaOnSensor degreeArea = getDegreeArea(orientation);
                if (null == degreeArea) {
                    updateLastDegreeAndOrientation(mLastDegreeArea, orientation, mLastOrientationMode);
                    return;
                }

                // Angles 0-14 round to 0 and 345-359 round to 360; folding 0 into 360 makes both
                // sides of zero one area, so the same-area check and the modes' switches see a
                // single value.
                if (DegreeAreaOnSensor.DEGREE_AREA_0.equals(degreeArea)) {
                    degreeArea = DegreeAreaOnSensor.DEGREE_AREA_360;
                }

                // Begins from the out-of-range state of the family matching the current screen
                // configuration.
                OrientationMode tempOrientationMode = getOrientationMode();

                // The last state, possibly in-range, is kept only if it belongs to the same family
                // and still accepts the new area; otherwise the machine restarts from
                // out-of-range, as after the configuration flips from landscape to portrait.
                if (mLastOrientationMode.isSameOrientation(tempOrientationMode) && mLastOrientationMode.isEffectiveRange(degreeArea, orientation)) {
                    tempOrientationMode = mLastOrientationMode;
                }

                // While the UI is showing, the new area and the kept or reset mode are recorded
                // but no transition is computed, so showUi can't fire.
                if (mShowUiStrategy.isUiShowing()) {
                    updateLastDegreeAndOrientation(degreeArea, orientation, tempOrientationMode);
                    return;
                }

                // Transitions are only evaluated when the reading crosses into a different
                // 30-degree area; movement inside one area just refreshes the raw angle and mode.
                if (degreeArea == mLastDegreeArea) {
                    updateLastDegreeAndOrientation(degreeArea, orientation, tempOrientationMode);
                    return;
                }

                // Example in landscape: previous reading 340 (area 330, LANDSCAPE_OUTRANGE), new
                // reading 350 (area 360); isClockwise(350, 340) is true and area 360 is effective
                // and not 330, so LANDSCAPE_INRANGE_CLOCKWISE is returned.
                OrientationMode currentOrientationMode = tempOrientationMode.getCurrentOrientationMode(orientation, mLastOrientation, degreeArea);
                // The UI is shown only on entering an in-range state from a different state; going
                // on from 350 to 20 (area 30) keeps LANDSCAPE_INRANGE_CLOCKWISE, so nothing more
                // is shown.
                if (!mLastOrientationMode.equals(currentOrientationMode) && currentOrientationMode.isInRangeToShowUi()) {
                    mShowUiStrategy.showUi();
                }
                updateLastDegreeAndOrientation(degreeArea, orientation, currentOrientationMode);
            }
        };
    }

    /**
     * Any non-portrait configuration counts as landscape unless SeascapeModeUtil reports seascape.
     */
    private OrientationMode getOrientationMode() {
        if(Configuration.ORIENTATION_PORTRAIT == mActivity.getResources().getConfiguration().orientation) {
            return Portrait.PORTRAIT_OUTRANGE;
        }
        if(SeascapeModeUtil.isInSeascapeMode(mActivity)) {
            return Seascape.SEASCAPE_OUTRANGE;
        }
        return Landscape.LANDSCAPE_OUTRANGE;
    }

    /**
     * A setting value of 1 means auto-rotate is on; when the setting is missing a warning is
     * logged and true is returned, which makes onOrientationChanged skip every decision.
     */
    private boolean isAutoRotateMode() {
        boolean autoRotateMode = true;
        try {
            int autoRotate = Settings.System.getInt(mActivity.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION);
            autoRotateMode = (1 == autoRotate);
        } catch (Settings.SettingNotFoundException e) {
            Log.w(TAG, "Accelerometer rotation not found. " + e.toString());
        }
        return autoRotateMode;
    }

    /**
     * Only writer of the three state fields; every path of onOrientationChanged ends here, so they
     * always describe the latest callback.
     */
    private void updateLastDegreeAndOrientation(DegreeAreaOnSensor degreeAreaOnSensor, int orientation, OrientationMode orientationMode) {
        mLastOrientation = orientation;
        mLastDegreeArea = degreeAreaOnSensor;
        mLastOrientationMode = orientationMode;
    }

    // Compares along the shorter arc, wrapping the smaller value past 360 when needed.
    private static boolean isClockwise(int nowOrientation, int lastOrientation) {
        int preOrientation;
        int nextOrientation;
        // Example: now 10, last 350 gives a gap of 340, not shorter than 20, so now becomes 370,
        // which is at least 350, so clockwise; now 10, last 20 gives 10 < 20, so anticlockwise.
        if (nowOrientation <= lastOrientation) {
            preOrientation = nowOrientation;
            nextOrientation = lastOrientation;
            if (lastOrientation - nowOrientation >= 360 - (lastOrientation - nowOrientation)) {
                preOrientation = nowOrientation + 360;
            }
        } else {
            // With last INVALID, now 0..178 stays above -1 and counts as clockwise, while 179..359
            // wraps last to 359 and counts as anticlockwise.
            preOrientation = nowOrientation;
            nextOrientation = lastOrientation;
            if (nowOrientation - lastOrientation >= 360 - (nowOrientation - lastOrientation)) {
                nextOrientation = lastOrientation + 360;
            }
        }
        // Equal angles count as clockwise, and a gap of exactly 180 wraps too: now 0, last 180
        // gives 360 >= 180.
        if (preOrientation >= nextOrientation) {
            return true;
        }
        return false;
    }

    /**
     * Returns null for -1 and for any angle that doesn't round into 0..360.
     */
    private static DegreeAreaOnSensor getDegreeArea(int orientation) {
        if(-1 == orientation) {
            return null;
        }
        // Round to the nearest multiple of 30 degrees.
        switch(((orientation + 15) / 30) * 30) {
            // Example: 344 gives (359 / 30) * 30 = 330, 345 gives 360, and 14 gives 0.
            case 0:
                return DegreeAreaOnSensor.DEGREE_AREA_0;
            case 30:
                return DegreeAreaOnSensor.DEGREE_AREA_30;
            case 60:
                return DegreeAreaOnSensor.DEGREE_AREA_60;
            case 90:
                return DegreeAreaOnSensor.DEGREE_AREA_90;
            case 120:
                return DegreeAreaOnSensor.DEGREE_AREA_120;
            case 150:
                return DegreeAreaOnSensor.DEGREE_AREA_150;
            case 180:
                return DegreeAreaOnSensor.DEGREE_AREA_180;
            case 210:
                return DegreeAreaOnSensor.DEGREE_AREA_210;
            case 240:
                return DegreeAreaOnSensor.DEGREE_AREA_240;
            case 270:
                return DegreeAreaOnSensor.DEGREE_AREA_270;
            case 300:
                return DegreeAreaOnSensor.DEGREE_AREA_300;
            case 330:
                return DegreeAreaOnSensor.DEGREE_AREA_330;
            case 360:
                return DegreeAreaOnSensor.DEGREE_AREA_360;
            default:
                return null;
        }
    }

    /**
     * Readings start arriving only after this; the state fields keep their values across disable
     * and enable.
     */
    public void enable() {
        mOrientationEventListener.enable();
    }

    /**
     * Stops readings without resetting mLastOrientation, mLastDegreeArea or mLastOrientationMode.
     */
    public void disable() {
        mOrientationEventListener.disable();
    }

    /**
     * Thirteen 30-degree buckets from getDegreeArea; DEGREE_AREA_0 is folded into DEGREE_AREA_360
     * before onOrientationChanged hands an area to any mode.
     */
    private enum DegreeAreaOnSensor {
        DEGREE_AREA_0,
        DEGREE_AREA_30,
        DEGREE_AREA_60,
        DEGREE_AREA_90,
        DEGREE_AREA_120,
        DEGREE_AREA_150,
        DEGREE_AREA_180,
        DEGREE_AREA_210,
        DEGREE_AREA_240,
        DEGREE_AREA_270,
        DEGREE_AREA_300,
        DEGREE_AREA_330,
        DEGREE_AREA_360
    }

    /**
     * States for a landscape, non-seascape configuration; LANDSCAPE_OUTRANGE waits for entry, and
     * the two in-range states record whether entry came with increasing or decreasing angles and
     * are the only ones here that can trigger showUi.
     */
    private enum Landscape implements OrientationMode {
        LANDSCAPE_OUTRANGE {

            @Override
            public boolean isSameOrientation(OrientationMode mode) {
                return mode instanceof Landscape;
            }

            @Override
            public OrientationMode getCurrentOrientationMode(int orientation, int lastOrientation, DegreeAreaOnSensor degreeAreaOnSensor) {
                // Before any previous angle is known, area 360 or 90 enters directly without a
                // direction test.
                if(INVALID == lastOrientation) {
                    if(DegreeAreaOnSensor.DEGREE_AREA_360.equals(degreeAreaOnSensor)) {
                        return LANDSCAPE_INRANGE_CLOCKWISE;
                    }
                    if(DegreeAreaOnSensor.DEGREE_AREA_90.equals(degreeAreaOnSensor)) {
                        return LANDSCAPE_INRANGE_ANTICLOCKWISE;
                    }
                }
                // Entry needs the matching direction and an effective area, minus one edge per
                // direction: clockwise excludes 330, anticlockwise excludes 120, so those areas
                // keep an in-range state but never start one.
                if(isClockwise(orientation, lastOrientation)) {
                    if(LANDSCAPE_INRANGE_CLOCKWISE.isEffectiveRange(degreeAreaOnSensor, orientation)
                            && !DegreeAreaOnSensor.DEGREE_AREA_330.equals(degreeAreaOnSensor)) {
                        return LANDSCAPE_INRANGE_CLOCKWISE;
                    }
                } else {
                    if(LANDSCAPE_INRANGE_ANTICLOCKWISE.isEffectiveRange(degreeAreaOnSensor, orientation)
                            && !DegreeAreaOnSensor.DEGREE_AREA_120.equals(degreeAreaOnSensor)) {
                        return LANDSCAPE_INRANGE_ANTICLOCKWISE;
                    }
                }
                return LANDSCAPE_OUTRANGE;
            }

            // Accepts any angle above 90, whatever the area.
            @Override
            public boolean isEffectiveRange(DegreeAreaOnSensor degreeAreaOnSensor, int orientation) {
                return orientation > 90;
            }

            @Override
            public boolean isInRangeToShowUi() {
                return false;
            }

        },
        LANDSCAPE_INRANGE_CLOCKWISE {

            @Override
            public boolean isSameOrientation(OrientationMode mode) {
                return mode instanceof Landscape;
            }

            @Override
            public OrientationMode getCurrentOrientationMode(int orientation, int lastOrientation, DegreeAreaOnSensor degreeAreaOnSensor) {
                // An unknown last angle with area 90 jumps to the anticlockwise state; otherwise
                // the state holds while the area stays effective, with no direction test.
                if(INVALID == lastOrientation) {
                    if(DegreeAreaOnSensor.DEGREE_AREA_90.equals(degreeAreaOnSensor)) {
                        return LANDSCAPE_INRANGE_ANTICLOCKWISE;
                    }
                }
                if(isEffectiveRange(degreeAreaOnSensor, orientation)) {
                    return LANDSCAPE_INRANGE_CLOCKWISE;
                }
                return LANDSCAPE_OUTRANGE;
            }

            @Override
            public boolean isEffectiveRange(DegreeAreaOnSensor degreeAreaOnSensor, int orientation) {
                // Effective from 330 across 360 up to 90; 330 only keeps this state once entered.
                switch(degreeAreaOnSensor) {
                    case DEGREE_AREA_0:
                    case DEGREE_AREA_30:
                    case DEGREE_AREA_60:
                    case DEGREE_AREA_90:
                    case DEGREE_AREA_330:
                    case DEGREE_AREA_360:
                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public boolean isInRangeToShowUi() {
                return true;
            }

        },
        LANDSCAPE_INRANGE_ANTICLOCKWISE {

            @Override
            public boolean isSameOrientation(OrientationMode mode) {
                return mode instanceof Landscape;
            }

            @Override
            public OrientationMode getCurrentOrientationMode(int orientation, int lastOrientation, DegreeAreaOnSensor degreeAreaOnSensor) {
                // An unknown last angle with area 360 jumps to the clockwise state; otherwise the
                // state holds while the area stays effective.
                if(INVALID == lastOrientation) {
                    if(DegreeAreaOnSensor.DEGREE_AREA_360.equals(degreeAreaOnSensor)) {
                        return LANDSCAPE_INRANGE_CLOCKWISE;
                    }
                }
                if(isEffectiveRange(degreeAreaOnSensor, orientation)) {
                    return LANDSCAPE_INRANGE_ANTICLOCKWISE;
                }
                return LANDSCAPE_OUTRANGE;
            }

            @Override
            public boolean isEffectiveRange(DegreeAreaOnSensor degreeAreaOnSensor, int orientation) {
                // Effective from 360 up to 120; 120 only keeps this state once entered.
                switch(degreeAreaOnSensor) {
                    case DEGREE_AREA_0:
                    case DEGREE_AREA_30:
                    case DEGREE_AREA_60:
                    case DEGREE_AREA_90:
                    case DEGREE_AREA_360:
                    case DEGREE_AREA_120:
                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public boolean isInRangeToShowUi() {
                return true;
            }
        };

        /**
         * Areas around 270; PORTRAIT_INRANGE_LANDSCAPE stays in range only within them.
         */
        public static boolean isContained(DegreeAreaOnSensor degreeAreaOnSensor) {
            switch(degreeAreaOnSensor) {
                case DEGREE_AREA_270:
                case DEGREE_AREA_240:
                case DEGREE_AREA_300:
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Counterpart of Landscape for the seascape configuration: out-of-range accepts angles below
     * 270, clockwise entry excludes 240 and anticlockwise entry excludes 30.
     */
    private enum Seascape implements OrientationMode {
        SEASCAPE_OUTRANGE {

            @Override
            public boolean isSameOrientation(OrientationMode mode) {
                return mode instanceof Seascape;
            }

            @Override
            public boolean isEffectiveRange(DegreeAreaOnSensor degreeAreaOnSensor, int orientation) {
                return orientation < 270;
            }

            @Override
            public OrientationMode getCurrentOrientationMode(int orientation, int lastOrientation, DegreeAreaOnSensor degreeAreaOnSensor) {
                // Before any previous angle is known, area 360 enters anticlockwise and area 270
                // clockwise.
                if(INVALID == lastOrientation) {
                    if(DegreeAreaOnSensor.DEGREE_AREA_360.equals(degreeAreaOnSensor)) {
                        return SEASCAPE_INRANGE_ANTICLOCKWISE;
                    }
                    if(DegreeAreaOnSensor.DEGREE_AREA_270.equals(degreeAreaOnSensor)) {
                        return SEASCAPE_INRANGE_CLOCKWISE;
                    }
                }
                if(isClockwise(orientation, lastOrientation)) {
                    if(SEASCAPE_INRANGE_CLOCKWISE.isEffectiveRange(degreeAreaOnSensor, orientation)
                            && !DegreeAreaOnSensor.DEGREE_AREA_240.equals(degreeAreaOnSensor)) {
                        return SEASCAPE_INRANGE_CLOCKWISE;
                    }
                } else {
                    if(SEASCAPE_INRANGE_ANTICLOCKWISE.isEffectiveRange(degreeAreaOnSensor, orientation)
                            && !DegreeAreaOnSensor.DEGREE_AREA_30.equals(degreeAreaOnSensor)) {
                        return SEASCAPE_INRANGE_ANTICLOCKWISE;
                    }
                }
                return SEASCAPE_OUTRANGE;
            }

            @Override
            public boolean isInRangeToShowUi() {
                return false;
            }
        },
        SEASCAPE_INRANGE_CLOCKWISE {

            @Override
            public boolean isSameOrientation(OrientationMode mode) {
                return mode instanceof Seascape;
            }

            @Override
            public boolean isEffectiveRange(DegreeAreaOnSensor degreeAreaOnSensor, int orientation) {
                // Effective from 240 through 360; 240 only keeps this state once entered.
                switch(degreeAreaOnSensor) {
                    case DEGREE_AREA_270:
                    case DEGREE_AREA_0:
                    case DEGREE_AREA_330:
                    case DEGREE_AREA_360:
                    case DEGREE_AREA_240:
                    case DEGREE_AREA_300:
                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public OrientationMode getCurrentOrientationMode(int orientation, int lastOrientation, DegreeAreaOnSensor degreeAreaOnSensor) {
                // An unknown last angle with area 360 jumps to the anticlockwise state.
                if(INVALID == lastOrientation) {
                    if(DegreeAreaOnSensor.DEGREE_AREA_360.equals(degreeAreaOnSensor)) {
                        return SEASCAPE_INRANGE_ANTICLOCKWISE;
                    }
                }
                if(isEffectiveRange(degreeAreaOnSensor, orientation)) {
                    return SEASCAPE_INRANGE_CLOCKWISE;
                }
                return SEASCAPE_OUTRANGE;
            }

            @Override
            public boolean isInRangeToShowUi() {
                return true;
            }
        },
        SEASCAPE_INRANGE_ANTICLOCKWISE {

            @Override
            public boolean isSameOrientation(OrientationMode mode) {
                return mode instanceof Seascape;
            }

            @Override
            public boolean isEffectiveRange(DegreeAreaOnSensor degreeAreaOnSensor, int orientation) {
                // Effective from 270 through 360 to 30; 30 only keeps this state once entered.
                switch(degreeAreaOnSensor) {
                    case DEGREE_AREA_0:
                    case DEGREE_AREA_30:
                    case DEGREE_AREA_270:
                    case DEGREE_AREA_330:
                    case DEGREE_AREA_360:
                    case DEGREE_AREA_300:
                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public OrientationMode getCurrentOrientationMode(int orientation, int lastOrientation, DegreeAreaOnSensor degreeAreaOnSensor) {
                // An unknown last angle with area 270 jumps to the clockwise state.
                if(INVALID == lastOrientation) {
                    if(DegreeAreaOnSensor.DEGREE_AREA_270.equals(degreeAreaOnSensor)) {
                        return SEASCAPE_INRANGE_CLOCKWISE;
                    }
                }
                if(SEASCAPE_INRANGE_ANTICLOCKWISE.isEffectiveRange(degreeAreaOnSensor, orientation)) {
                    return SEASCAPE_INRANGE_ANTICLOCKWISE;
                }
                return SEASCAPE_OUTRANGE;
            }

            @Override
            public boolean isInRangeToShowUi() {
                return true;
            }
        };

        /**
         * Areas around 90; PORTRAIT_INRANGE_SEASCAPE stays in range only within them.
         */
        public static boolean isContained(DegreeAreaOnSensor degreeAreaOnSensor) {
            switch(degreeAreaOnSensor) {
                case DEGREE_AREA_60:
                case DEGREE_AREA_90:
                case DEGREE_AREA_120:
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Portrait states ignore direction and the last angle: from any of them, area 90 leads to
     * PORTRAIT_INRANGE_SEASCAPE and area 270 to PORTRAIT_INRANGE_LANDSCAPE.
     */
    private enum Portrait implements OrientationMode {
        PORTRAIT_OUTRANGE {
            @Override
            public boolean isSameOrientation(OrientationMode mode) {
                return mode instanceof Portrait;
            }

            @Override
            public boolean isEffectiveRange(DegreeAreaOnSensor degreeAreaOnSensor, int orientation) {
                // Rejects only 90 and 270, so the family check keeps PORTRAIT_OUTRANGE in every
                // other area.
                switch(degreeAreaOnSensor) {
                    case DEGREE_AREA_270:
                    case DEGREE_AREA_90:
                        return false;
                    default:
                        return true;
                }
            }

            @Override
            public OrientationMode getCurrentOrientationMode(int orientation, int lastOrientation, DegreeAreaOnSensor degreeAreaOnSensor) {
                // Example: reading 95 rounds to 90, giving PORTRAIT_INRANGE_SEASCAPE, a change
                // into an in-range state, so showUi is called if the UI is hidden.
                if(DegreeAreaOnSensor.DEGREE_AREA_90.equals(degreeAreaOnSensor)) {
                    return PORTRAIT_INRANGE_SEASCAPE;
                }
                if(DegreeAreaOnSensor.DEGREE_AREA_270.equals(degreeAreaOnSensor)) {
                    return PORTRAIT_INRANGE_LANDSCAPE;
                }
                return PORTRAIT_OUTRANGE;
            }

            @Override
            public boolean isInRangeToShowUi() {
                return false;
            }
        },
        PORTRAIT_INRANGE_LANDSCAPE {
            @Override
            public boolean isSameOrientation(OrientationMode mode) {
                return mode instanceof Portrait;
            }

            @Override
            public boolean isEffectiveRange(DegreeAreaOnSensor degreeAreaOnSensor, int orientation) {
                return Landscape.isContained(degreeAreaOnSensor);
            }

            @Override
            public OrientationMode getCurrentOrientationMode(int orientation, int lastOrientation, DegreeAreaOnSensor degreeAreaOnSensor) {
                // Swinging straight from the 270 side to area 90 switches to the other in-range
                // state, which counts as a change and can show the UI again.
                if(DegreeAreaOnSensor.DEGREE_AREA_90.equals(degreeAreaOnSensor)) {
                    return PORTRAIT_INRANGE_SEASCAPE;
                }
                if(isEffectiveRange(degreeAreaOnSensor, orientation)) {
                    return PORTRAIT_INRANGE_LANDSCAPE;
                }
                return PORTRAIT_OUTRANGE;
            }

            @Override
            public boolean isInRangeToShowUi() {
                return true;
            }

        },
        PORTRAIT_INRANGE_SEASCAPE {

            @Override
            public boolean isSameOrientation(OrientationMode mode) {
                return mode instanceof Portrait;
            }

            @Override
            public boolean isEffectiveRange(DegreeAreaOnSensor degreeAreaOnSensor, int orientation) {
                return Seascape.isContained(degreeAreaOnSensor);
            }

            @Override
            public OrientationMode getCurrentOrientationMode(int orientation, int lastOrientation, DegreeAreaOnSensor degreeAreaOnSensor) {
                // Swinging straight to area 270 switches to PORTRAIT_INRANGE_LANDSCAPE, again a
                // change that can show the UI.
                if(DegreeAreaOnSensor.DEGREE_AREA_270.equals(degreeAreaOnSensor)) {
                    return PORTRAIT_INRANGE_LANDSCAPE;
                }
                if(isEffectiveRange(degreeAreaOnSensor, orientation)) {
                    return PORTRAIT_INRANGE_SEASCAPE;
                }
                return PORTRAIT_OUTRANGE;
            }

            @Override
            public boolean isInRangeToShowUi() {
                return true;
            }

        };

    }

    /**
     * One state of a family's machine; onOrientationChanged asks the last state whether it still
     * applies and the chosen state where to go next.
     */
    private interface OrientationMode {

        /**
         * True when mode is of the same enum family, so a kept state never crosses families.
         */
        boolean isSameOrientation(OrientationMode mode);

        /**
         * Decides whether the last state is kept for this area or angle before a transition is
         * computed.
         */
        boolean isEffectiveRange(DegreeAreaOnSensor degreeAreaOnSensor, int orientation);

        /**
         * Next state for the new reading; lastOrientation may be INVALID.
         */
        OrientationMode getCurrentOrientationMode(int orientation, int lastOrientation, DegreeAreaOnSensor degreeAreaOnSensor);

        /**
         * True for states whose entry may call showUi.
         */
        boolean isInRangeToShowUi();

    }

    /**
     * Supplied by the caller; showUi is only called on a reading for which isUiShowing returned
     * false.
     */
    public interface ShowUiStrategy {

        boolean isUiShowing();

        void showUi();

    }

}
