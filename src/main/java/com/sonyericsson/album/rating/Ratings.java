/*
 * Maps each rating level to a score on a 0–99 scale and converts scores back to levels. Each
 * constant stores one MediaStoreScore value, and fromScore buckets any int by comparing it against
 * those stored values from highest to lowest. A separate PlayMemoriesScore class holds a 0–5 scale
 * whose values the enum does not store.
 */
package com.sonyericsson.album.rating;

/**
 * Defines all possible ratings for a media item.
 */
public enum Ratings {

    NON_FAVORITE(Ratings.MediaStoreScore.UNSET),
    LOWEST_FAVORITE(Ratings.MediaStoreScore.LOWEST),
    LOW_FAVORITE(Ratings.MediaStoreScore.LOW),
    MID_FAVORITE(Ratings.MediaStoreScore.MID),
    HIGH_FAVORITE(Ratings.MediaStoreScore.HIGH),
    HIGHEST_FAVORITE(Ratings.MediaStoreScore.HIGHEST);

    private final int mScore;

    private Ratings(final int score) {
        mScore = score;
    }

    public int getScore() {
        return mScore;
    }

    /**
     * Every level above NON_FAVORITE counts as a favorite, including LOWEST_FAVORITE.
     */
    public boolean isFavorite() {
        return this != NON_FAVORITE;
    }

    /**
     * Each test is strictly greater than the score of the next lower level, so 60 gives
     * HIGH_FAVORITE but 59 gives MID_FAVORITE. Zero and negative scores give NON_FAVORITE, and
     * anything above 79 gives HIGHEST_FAVORITE. Because of this, fromScore(r.getScore()) returns r
     * for every level.
     */
    public static Ratings fromScore(final int score) {
        if (score > HIGH_FAVORITE.mScore) {
            return HIGHEST_FAVORITE;
        } else if (score > MID_FAVORITE.mScore) {
            return HIGH_FAVORITE;
        } else if (score > LOW_FAVORITE.mScore) {
            return MID_FAVORITE;
        } else if (score > LOWEST_FAVORITE.mScore) {
            return LOW_FAVORITE;
        } else if (score > NON_FAVORITE.mScore) {
            return LOWEST_FAVORITE;
        }
        return NON_FAVORITE;
    }

    public static class MediaStoreScore {
        public static final int UNSET = 0;
        /**
         * Each threshold is one below a multiple of 20, so the levels split 0–99 into bands of 20.
         */
        public static final int LOWEST = 20 - 1;
        public static final int LOW = 40 - 1;
        public static final int MID = 60 - 1;
        public static final int HIGH = 80 - 1;
        public static final int HIGHEST = 100 - 1;
    }

    public static class PlayMemoriesScore {
        public static final int UNSET = 0;
        public static final int LOWEST = 1;
        public static final int LOW = 2;
        public static final int MID = 3;
        public static final int HIGH = 4;
        public static final int HIGHEST = 5;
    }
}
