package com.sonyericsson.album.banner;

import android.util.Pair;

import com.sonyericsson.album.list.AlbumItem;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Data for the banner infos such as times difference between a date
 * and today.
 */
public class DifferenceDateMetadata {

    public static final int ONE_YEAR_MONTHS = 12;

    private int mDiffYear;
    private int mDiffMonth;

    /**
     * Creates a new instance with {@link AlbumItem} object. Associate data will
     * be calculated according to the date of a given {@link AlbumItem}.
     *
     * @return New {@link DifferenceDateMetadata} object, which have up to date months and year
     * different compare to now.
     */
    public static DifferenceDateMetadata create(AlbumItem item) {
        // Both calendars use UTC, so month and year boundaries fall at UTC midnight, not local
        // time.
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Calendar itemDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        itemDate.setTimeInMillis(item.getDateTaken());
        Pair<Integer, Integer> dates = createDiffYearMonth(now, itemDate);

        return new DifferenceDateMetadata(dates.first, dates.second);
    }

    private DifferenceDateMetadata(int diffYear, int diffMonth) {
        mDiffYear = diffYear;
        mDiffMonth = diffMonth;
    }

    /**
     * Checking if the item was taken one or more years ago compared to today.
     *
     * @return true if different over one year
     */
    public boolean isDifferentOverOneYear() {
        // Decided on the month count. A calendar year change alone, such as December to January,
        // is not enough.
        return mDiffMonth >= ONE_YEAR_MONTHS;
    }

    /**
     * Gets the date ages in years.
     *
     * @return dateAge in years
     */
    public int getDiffYear() {
        return mDiffYear;
    }

    /**
     * Gets the date ages in months.
     *
     * @return Number of months between now and media item taken date
     */
    public int getDiffMonth() {
        return mDiffMonth;
    }

    /**
     * Counts calendar month boundaries and ignores the day. For example, 31 Jan to 1 Feb is 1
     * month. Nov 2021 to Feb 2023 gives 2 years and 2*12+1-10 = 15 months. A future date gives
     * negative values.
     */
    private static Pair<Integer, Integer> createDiffYearMonth(Calendar now, Calendar itemDate) {
        final int nowMonth = now.get(Calendar.MONTH);
        final int itemMonth = itemDate.get(Calendar.MONTH);

        int diffYear = now.get(Calendar.YEAR) - itemDate.get(Calendar.YEAR);
        int diffMonths = (diffYear * ONE_YEAR_MONTHS) +  nowMonth - itemMonth;

        return new Pair<>(diffYear, diffMonths);
    }
}
