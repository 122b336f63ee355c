package com.sonyericsson.album.video.player.subtitle.model;

/**
 * An item of the body (container, text or line break) with its active interval.
 */
public class TimedTextContent extends TimedTextItem {

    private Timing mTiming = new Timing(0, 0);

    protected TimedTextContent(TimedTextItem parent) {
        super(parent);
    }

    /**
     * Sets the active interval.
     *
     * @param timing interval in milliseconds
     */
    public void setTiming(Timing timing) {
        mTiming = timing;
    }

    /**
     * @return the active interval
     */
    public Timing getTiming() {
        return mTiming;
    }

    @Override
    protected void dump(int indent) {
        super.dump(indent);
        dump("timing=" + mTiming, indent);
    }
}
