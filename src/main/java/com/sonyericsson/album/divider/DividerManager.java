/*
 * Groups items into month dividers as addDivider receives them one by one, and hands every lookup
 * to a DividerHelper. Only a date earlier than the start of the current month closes that month,
 * so the grouping expects items newest first. A month that has reached twelve items gets its own
 * divider. Smaller months merge into a span until the running count reaches twelve, and that
 * divider's title names the span. The call with last set adds the final divider, publishes the
 * positions and moves to FINISHED, after which a further non-last add throws.
 */
package com.sonyericsson.album.divider;

import android.content.Context;

import com.sonyericsson.album.common.util.DateFormatter;
import com.sonyericsson.album.util.Preconditions;

import java.util.Calendar;

/**
 * The DividerManager class handles dividers for lists of items. The class specifically works for a
 * string representation of month and year. The class takes care of managing span when used.
 */
public class DividerManager implements DividerHandler {

    private static final int MIN_NUMBER_OF_ITEMS_PER_MONTH = 12;
    private static final String HYPHEN = " - ";
    private final DividerHelper mDividerHelper;
    private final Calendar mCalendar;
    private final Context mContext;
    private final DateFormatter mDateFormatter;
    private long mStartSpan;
    private long mCurrentDate = 0;
    /**
     * Start of the month of mCurrentDate, as returned by getPrevMonthLimit.
     */
    private long mPreviousMonth = 0;
    /**
     * Items counted since the last divider, including those of spanned months.
     */
    private int mItemCount = 0;
    private boolean mIsSpan = false;
    private State mState = State.UNSET;

    /**
     * Creates the Divider Manager.
     * NOTE: The divider manager must be updated with ALL items before it is
     * activated.
     *
     * @param context The context
     */
    protected DividerManager(final Context context) {
        mContext = Preconditions.checkNotNull(context.getApplicationContext());
        mCalendar = Calendar.getInstance();
        mDateFormatter = new DateFormatter(mContext);
        mDividerHelper = new DividerHelper();
        mStartSpan = 0;
    }

    @Override
    public boolean isDivider(final int pos) {
        return mDividerHelper.isDivider(pos);
    }

    @Override
    public int getNoOfDividers() {
        return mDividerHelper.getNoOfDividers();
    }

    @Override
    public boolean isFinished() {
        return mState.equals(State.FINISHED);
    }

    @Override
    public int[] getDividerPositions() {
        return mDividerHelper.getDividerPositions();
    }

    @Override
    public Divider getDivider(final int pos) {
        return mDividerHelper.getDivider(pos);
    }

    @Override
    public int getCursorPosition(final int ix) {
        return mDividerHelper.getCursorPosition(ix);
    }

    @Override
    public void addDivider(final long date, final int pos, final boolean last) {
        if (!last) {
            if (mState.equals(State.FINISHED)) {
                throw new IllegalStateException("Not allowed to add items in this state");
            }

            // first time set current month and year prev month
            if (mDividerHelper.getNoOfDividers() == 0) {
                mCurrentDate = date;
                mCalendar.setTimeInMillis(date);
                mPreviousMonth = getPrevMonthLimit(mCalendar);
                mDividerHelper.addDivider(pos, false);
            }
            if (date < mPreviousMonth) {
                // Example: a month of 5 items followed by one of 10. At the first date of the
                // older month the count is 5, so a span starts at the newer month. At the next
                // earlier month the count is 15, so a divider titled older month - newer month is
                // added and the count resets.
                if (mItemCount < MIN_NUMBER_OF_ITEMS_PER_MONTH) {
                    if (!mIsSpan) {
                        mIsSpan = true;
                        mStartSpan = mCurrentDate;
                    }
                } else {
                    Divider divider = new Divider(getTitle(), Divider.DIVIDER_ICON_NONE);
                    mDividerHelper.addDivider(divider, pos);
                    mItemCount = 0;
                    mIsSpan = false;
                }
                mCalendar.setTimeInMillis(date);
                mCurrentDate = date;
                mPreviousMonth = getPrevMonthLimit(mCalendar);
            }
            mItemCount++;
        } else {
            Divider divider = new Divider(getTitle(), Divider.DIVIDER_ICON_NONE);
            mDividerHelper.addDivider(divider, pos, true);
            mDividerHelper.generateDivPositions();
            mState = State.FINISHED;
        }
    }

    @Override
    public boolean isRoadSign(final int pos) {
        return mDividerHelper.isRoadSign(pos);
    }

    /**
     * Clears every calendar field and sets day 1 of the same year and month, so it returns
     * midnight on the first of the month and leaves the calendar set to that time.
     */
    private static long getPrevMonthLimit(final Calendar cal) {
        final int year = cal.get(Calendar.YEAR);
        final int month = cal.get(Calendar.MONTH);

        cal.clear();
        cal.set(year, month, 1);
        long firstInMonth = cal.getTimeInMillis();

        return firstInMonth;
    }

    private String getTitle() {
        String title = generateTitle(mCurrentDate);

        if (mIsSpan) {
            // The older month comes first, because mCurrentDate has moved past mStartSpan.
            title += HYPHEN + generateTitle(mStartSpan);
        }

        return title;
    }

    private String generateTitle(final long date) {
        return mDateFormatter.getLocalizedMonthYear(mContext, date);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    private enum State {
        UNSET, FINISHED
    }

}
