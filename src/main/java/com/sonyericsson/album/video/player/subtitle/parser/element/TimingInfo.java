/*
 * Holds an element's begin, dur and end time expressions and resolves them into an absolute Timing
 * clamped to the interval its parent allows.
 */
package com.sonyericsson.album.video.player.subtitle.parser.element;

import com.sonyericsson.album.video.player.subtitle.model.Timing;
import com.sonyericsson.album.video.player.subtitle.util.TimeExpression;

public class TimingInfo {
    public TimeExpression begin = null;
    public TimeExpression dur = null;
    public TimeExpression end = null;

    /**
     * Offset values count from beginValueMin, and other values count from containerBeginTime.
     * Begin is clamped into the range from beginValueMin to endValueMax, and end lies between
     * begin and endValueMax. Example: min 1000, max 5000, begin offset 500 and dur 4000 give begin
     * 1500 and end 5500, which is clamped to 5000.
     */
    public Timing get(int beginValueMin, int endValueMax, int containerBeginTime) {
        int begin = beginValueMin;
        if (this.begin != null) {
            if (this.begin.isOffset) {
                begin += this.begin.value;
            } else {
                begin = containerBeginTime + this.begin.value;
            }
            if (begin < beginValueMin) {
                begin = beginValueMin;
            }
            if (endValueMax < begin) {
                begin = endValueMax;
            }
        }

        int end = endValueMax;
        // An explicit end takes precedence over dur, so dur is used only when end is absent.
        if (this.end != null) {
            if (this.end.isOffset) {
                // An offset end counts from beginValueMin, not from the resolved begin.
                end = beginValueMin + this.end.value;
            } else {
                end = containerBeginTime + this.end.value;
            }
            if (endValueMax < end) {
                end = endValueMax;
            }
            if (end < begin) {
                end = begin;
            }
        } else if (dur != null) {
            // Unlike an offset end, dur counts from the resolved begin.
            end = begin + dur.value;
            if (endValueMax < end) {
                end = endValueMax;
            }
            if (end < begin) {
                end = begin;
            }
        }

        return new Timing(begin, end);
    }
}
