/*
 * Top of the timed-text tree: it has no parent and holds the head, the body, a rect and a Profile.
 * The Profile keeps timing values fixed at construction together with rates parsed from
 * attributes, and its getters fill in fallbacks when an attribute is absent. find checks the
 * root's own id and then searches only the head, so references found through getRoot().find reach
 * items under head, not under body.
 */
package com.sonyericsson.album.video.player.subtitle.model;

/**
 * Root of the TTML structure. <tt>
 */
public class TimedTextRoot extends TimedTextItem {

    /**
     * Parsed root attributes. Default values are specified only for the
     * cellResolution.
     */
    public static class Profile {

        /**
         * Final and set only through the private constructor, so a Profile is created only by
         * TimedTextRoot.
         */
        private final int mStartedTime;
        private final int mDuration;
        private final int mPeriodStartOffsetTime;

        public Float frameRate = null;
        public Integer subFrameRate = null;
        public Integer tickRate = null;
        /**
         * The default grid is 32 columns by 15 rows; these are the only attributes given defaults
         * here.
         */
        public int cellResolutionColumn = 32;
        public int cellResolutionRow = 15;

        private final float mFrameRateOfVideo;

        private Profile(int startedTime, int duration, int periodStartOffsetTime,
                float frameRateOfVideo) {
            mStartedTime = startedTime;
            mDuration = duration;
            mPeriodStartOffsetTime = periodStartOffsetTime;
            mFrameRateOfVideo = frameRateOfVideo;
        }

        /**
         * When no frame rate attribute was parsed, the video's frame rate passed to the
         * constructor is used.
         */
        public float getFrameRate() {
            return frameRate != null ? frameRate : mFrameRateOfVideo;
        }

        public int getSubFrameRate() {
            return subFrameRate != null ? subFrameRate : 1;
        }

        /**
         * E.g. tickRate null and subFrameRate 2 gives 2; both null gives 1; a set tickRate always
         * wins.
         */
        public int getTickRate() {
            // If tick rate is not described, the sub frame rate is used, or 1.
            return tickRate != null ? tickRate : subFrameRate != null ? subFrameRate : 1;
        }

        public int getStartedTime() {
            return mStartedTime;
        }

        public int getDuration() {
            return mDuration;
        }

        public int getPeriodStartOffsetTime() {
            return mPeriodStartOffsetTime;
        }
    }

    public TimedTextHead head;
    public TimedTextContents body;
    public final ParsedRect rect = new ParsedRect();

    public final Profile profile;

    public TimedTextRoot(int startedTime, int duration, int periodStartOffsetTime,
            float frameRateOfVideo) {
        super(null);
        profile = new Profile(startedTime, duration, periodStartOffsetTime, frameRateOfVideo);
    }

    /**
     * If the root's own id does not match, the search moves to the head; with no head the result
     * is null.
     */
    @Override
    TimedTextItem find(String id) {
        TimedTextItem item = super.find(id);
        return item != null ? item : head != null ? head.find(id) : item;
    }

    @Override
    protected void dump(int indent) {
        dump("tt", indent);
        super.dump(indent + 1);
        dump("rect=(" + rect.x + "," + rect.y + "-" + rect.w + "," + rect.h + ")", indent + 1);
        // Reads the Profile's private fields directly, which Java allows from the enclosing class.
        dump("startedTime=" + profile.mStartedTime, indent + 1);
        dump("duration=" + profile.mDuration, indent + 1);
        dump("frameRateOfVideo=" + profile.mFrameRateOfVideo, indent + 1);
        dump("frameRate=" + profile.frameRate, indent + 1);
        dump("subFrameRate=" + profile.subFrameRate, indent + 1);
        dump("tickRate=" + profile.tickRate, indent + 1);
        dump("cellResolution=(" + profile.cellResolutionColumn + ","
                + profile.cellResolutionRow + ")",
                indent + 1);
        if (head != null) {
            head.dump(indent + 1);
        }
        if (body != null) {
            body.dump(indent + 1);
        }
    }
}
