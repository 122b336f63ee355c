package com.sonyericsson.album.common.mediaprovider;

/**
 * Enum with help methods that maps media store score to a 6-level rating system.
 */
public enum Ratings {

    NON_FAVORITE(MediaStoreScore.UNSET),
    LOWEST_FAVORITE(MediaStoreScore.LOWEST),
    LOW_FAVORITE(MediaStoreScore.LOW),
    MID_FAVORITE(MediaStoreScore.MID),
    HIGH_FAVORITE(MediaStoreScore.HIGH),
    HIGHEST_FAVORITE(MediaStoreScore.HIGHEST);

    private final int mScore;

    Ratings(int score) {
        mScore = score;
    }

    public int getScore() {
        return mScore;
    }

    public boolean isFavorite() {
        return this != NON_FAVORITE;
    }

    /**
     * Each level covers the scores above the previous level's value up to its own, so 1 to 19
     * gives LOWEST_FAVORITE, 60 gives HIGH_FAVORITE and 80 gives HIGHEST_FAVORITE. Any score of 0
     * or below gives NON_FAVORITE, and any score above 79, even past 99, gives HIGHEST_FAVORITE.
     */
    public static Ratings fromScore(int score) {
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
        } else {
            return NON_FAVORITE;
        }
    }

    /**
     * These are the upper bounds of each band. They must stay ascending because fromScore compares
     * against them from highest to lowest.
     */
    public static class MediaStoreScore {

        public static final int UNSET = 0; //No rating
        public static final int LOWEST = 19; //Very bad
        public static final int LOW = 39; //Disappointing
        public static final int MID = 59; //Fairly good
        public static final int HIGH = 79; //Pretty interesting
        public static final int HIGHEST = 99; //Favorite en excellent
    }

    /**
     * These are the same six levels on a 0 to 5 scale. fromScore and getScore read only
     * MediaStoreScore.
     */
    public static class PlayMemoriesScore {

        public static final int UNSET = 0; //No rating
        public static final int LOWEST = 1; //Very bad
        public static final int LOW = 2; //Disappointing
        public static final int MID = 3; //Fairly good
        public static final int HIGH = 4; //Pretty interesting
        public static final int HIGHEST = 5; //Favorite en excellent
    }
}
