package com.prirevik.tile.util;

// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
/// <summary>Utility class calculating priority of tile requests.>
public class TileSystemPriority {
	// distance outside of above max
	public static final int DISTANCE_OUT_OF_RANGE = -5;

	public static final int MAX_TILEVIEW_PRIORITY = 5;
	public static final int MIN_TILEVIEW_PRIORITY = 0;

	private static final int NORM_MAX = 127;

	private static final int mViewDistMax = 2;
	private static final int mTileDistMax = 2;

	// how much importance (weight) to place on these:
	private static final int mTileViewWeight = 70;
	private static final int mTileDistWeight = 30;
	private static final int mTileLevelWeight = 900; // give more weight to level, higher level
														// (lower res) tiles are almost always
														// needed to draw image

    public static int calcRequestPrio(int tileViewPrio, int tileLevel, int tileDist) {
        // Level term is (8 - level) * 127 / 8. Level 0 gives 127, level 4 gives 63, level 8 gives
        // 0, and levels above 8 go negative.
        int prio;

        // higher level (e.g. lower res) tiles are almost always needed to draw image:
        int normTileLevelPrio = (8 - tileLevel) * NORM_MAX / 8;
        // Distance 0 gives 127, 1 gives 63, and 2 or more gives 0.
        int normTileDistPrio = Math.max(MIN_TILEVIEW_PRIORITY, mTileDistMax - tileDist) * NORM_MAX / mTileDistMax;

        // Maps view priority 0..5 onto 0..127. For example, 5 gives 127 and 3 gives 76.
        int normTileViewPrio = tileViewPrio * NORM_MAX / MAX_TILEVIEW_PRIORITY;
        // The weights sum to 1000, so for inputs in range the result is a weighted average in
        // 0..127.
        prio = (normTileLevelPrio * mTileLevelWeight + normTileDistPrio * mTileDistWeight + normTileViewPrio
                * mTileViewWeight)
                / (mTileLevelWeight + mTileDistWeight + mTileViewWeight);

        // The +128 lifts level 0 above any weighted value, since those peak at 127.
        if (tileLevel < 1) {
            prio += 128; // we really should prioritize the baseLayer..
        }

        return prio;
    }

	public static int calculateViewPriority(int dist) {
		// Distance 0 gives 5, +1 gives 4, +2 gives 2, -1 gives 3 and -2 gives 1. Beyond ±2, or
		// DISTANCE_OUT_OF_RANGE, gives 0.
		int retval = MIN_TILEVIEW_PRIORITY;

		if (dist != DISTANCE_OUT_OF_RANGE && Math.abs(dist) <= mViewDistMax) {
			if (dist == 0) {
				retval = MAX_TILEVIEW_PRIORITY;
			} else if (dist > 0) {
				retval = MAX_TILEVIEW_PRIORITY - dist * 2 + 1;
			} else {
				retval = MAX_TILEVIEW_PRIORITY + dist * 2;
			}
		}

		return retval;
	}

}
