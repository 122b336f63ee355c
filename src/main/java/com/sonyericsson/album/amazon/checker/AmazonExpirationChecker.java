/*
 * Turns an expiration timestamp string into a remaining-day count and two flags. Everything is
 * computed once, in the constructor, against the device time read when the object was built. Both
 * calendars use UTC, and the string is parsed with a fixed pattern and compared to that
 * construction-time clock. The difference is rounded up to whole days, after which the getters
 * only return stored results. Empty or unparseable input leaves the day count at INVALID_DAY and
 * both flags null.
 */
package com.sonyericsson.album.amazon.checker;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.sonyericsson.album.amazon.debug.logging.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Utility class to check Amazon expiration date.
 */
public final class AmazonExpirationChecker {

    public static final int INVALID_DAY = -1;
    private static final String TIMEZONE = "UTC";
    private static final String AMAZON_EXPIRATION_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final long ONE_DAY_IN_MILLIS = 24 * 60 * 60 * 1000L;
    private static final int DAYS_IN_MONTH = 31;
    private final TimeZone mTimeZone = TimeZone.getTimeZone(TIMEZONE);
    /**
     * Calendar.getInstance fills this with the current time during field initialization, so every
     * comparison uses the moment of construction, not the moment a getter is called.
     */
    private final Calendar mDeviceCalendar = Calendar.getInstance(mTimeZone);
    private final Calendar mAmazonCalendar = Calendar.getInstance(mTimeZone);
    private final int mRemainingDays;
    /**
     * Boxed so that null can mean unknown when the date is missing or could not be parsed.
     */
    private final Boolean mIsExpirationWithinOneMonth;
    private final Boolean mIsExpired;

    /**
     * Default constructor.
     * @param amazonExpirationDate Amazon expiration date
     */
    public AmazonExpirationChecker(@Nullable String amazonExpirationDate) {
        if (TextUtils.isEmpty(amazonExpirationDate)) {
            mRemainingDays = INVALID_DAY;
            mIsExpirationWithinOneMonth = null;
            mIsExpired = null;
            return;
        }
        Date date = getParsedExpiration(amazonExpirationDate);
        if (date == null) {
            mRemainingDays = INVALID_DAY;
            mIsExpirationWithinOneMonth = null;
            mIsExpired = null;
            return;
        }
        mRemainingDays = getRemainingDays(date);
        mIsExpirationWithinOneMonth = isExpirationWithinOneMonth(mRemainingDays);
        mIsExpired = isExpired(mRemainingDays);
    }

    /**
     * Rounds a positive partial day up: 1 day plus 1 ms gives 2. A negative difference truncates
     * toward zero with no adjustment, so minus half a day gives 0.
     */
    private int getDiffDays(Calendar endCalendar, Calendar startCalendar) {
        long diff = endCalendar.getTimeInMillis() - startCalendar.getTimeInMillis();
        int days = (int) (diff / ONE_DAY_IN_MILLIS);
        if (0 < diff % ONE_DAY_IN_MILLIS) {
            days += 1;
        }
        return days;
    }

    @Nullable
    private Date getParsedExpiration(@NonNull String amazonExpirationDate) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(AMAZON_EXPIRATION_TIME_FORMAT);
        // The Z in the pattern is a quoted literal, so the zone must be set here for the text to
        // be read as UTC.
        simpleDateFormat.setTimeZone(mTimeZone);
        Date date = null;
        try {
            date = simpleDateFormat.parse(amazonExpirationDate);
        } catch (ParseException e) {
            Logger.e("Parse failed", e);
        }
        return date;
    }

    private int getRemainingDays(Date date) {
        mAmazonCalendar.setTime(date);
        int remainingDays = getDiffDays(mAmazonCalendar, mDeviceCalendar);
        // Zero and negative counts collapse to INVALID_DAY, so isExpired then sees -1 and reports
        // true, while the one-month check reports false.
        if (remainingDays <= 0) {
            return INVALID_DAY;
        }
        return remainingDays;
    }

    private boolean isExpirationWithinOneMonth(int remainingDays) {
        // Inclusive window of 1 to 31 days: a count of 31 qualifies, 32 does not.
        return remainingDays <= DAYS_IN_MONTH && 0 < remainingDays;
    }

    private boolean isExpired(int remainingDays) {
        return remainingDays < 0;
    }

    public int getRemainingDays() {
        return mRemainingDays;
    }

    @Nullable
    public Boolean isExpirationWithinOneMonth() {
        return mIsExpirationWithinOneMonth;
    }

    @Nullable
    public Boolean isExpired() {
        return mIsExpired;
    }
}
