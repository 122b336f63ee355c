/*
 * Sends analytics events for banner screens. The reason it sends depends on the banner type of the
 * album item. Same-day items report a year-based or month-based reason with a count. Random items
 * taken on the current date are reported as today. The private enum holds the reason strings.
 */
package com.sonyericsson.album.banner.idd;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Pair;

import com.sonyericsson.album.banner.DifferenceDateMetadata;
import com.sonyericsson.album.banner.RandomBannerType;
import com.sonyericsson.album.common.util.DateFormatter;
import com.sonyericsson.album.idd.IddScreenBannerEvent;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.tracker.Screen;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * IDD Banner Info Tracker.
 *
 */
public final class IddBannerInfoTracker {

    /**
     * Send banner info data.
     * @param context {@link Context}
     * @param screen {@link Screen} to track.
     * @param albumItem {@link AlbumItem}
     */
    public static void sendBannerIddInfo(Context context, Screen screen, AlbumItem albumItem) {
        // If any argument is null, nothing is sent.
        if (context == null || null == albumItem || null == screen) {
            return;
        }

        // The random-banner screen sends an event carrying only the screen name and returns before
        // the item's banner type is read.
        if (screen.equals(Screen.RANDOM_BANNER)) {
            IddScreenBannerEvent.trackEvent(screen.name());
            return;
        }

        RandomBannerType bannerType = albumItem.getBannerType();
        // An item with no banner type sends no event.
        if (bannerType == null) {
            return;
        }
        switch (bannerType) {
            case SAME_DAY:
                // Same-day is the only case that sends a second value along with the reason.
                Pair<String, String> sameDayBannerPair = getSameDayPair(albumItem);
                IddScreenBannerEvent.trackEvent(screen.name(), sameDayBannerPair.first, sameDayBannerPair.second);
                break;
            case FAVORITE:
                IddScreenBannerEvent.trackEvent(screen.name(),
                        IddBannerReason.FAVORITES.mValue);
                break;
            case TODAY:
                IddScreenBannerEvent.trackEvent(screen.name(),
                        IddBannerReason.TODAY.mValue);
                break;
            case RANDOM_IMAGE:
                // A random item taken today is reported as today.
                if (isTodayAlbumItem(context, albumItem)) {
                    IddScreenBannerEvent.trackEvent(screen.name(),
                            IddBannerReason.TODAY.mValue);
                } else {
                    IddScreenBannerEvent.trackEvent(screen.name(),
                            IddBannerReason.RANDOM_IMAGE.mValue);
                }
                break;
            case RANDOM_VIDEO:
                // A random item taken today is reported as today.
                if (isTodayAlbumItem(context, albumItem)) {
                    IddScreenBannerEvent.trackEvent(screen.name(),
                            IddBannerReason.TODAY.mValue);
                } else {
                    IddScreenBannerEvent.trackEvent(screen.name(),
                            IddBannerReason.RANDOM_VIDEO.mValue);
                }
                break;
            // Any other banner type sends no event.
            default:
                break;
        }
    }

    /**
     * Banner reasons sent for analytics.
     */
    private enum IddBannerReason {
        FAVORITES("Favorites"),
        TODAY("today"),
        /* Banner type sent to Analytics in Same Day Category. */
        MONTH("month_ago_today"),
        YEAR("year_ago_today"),
        RANDOM_IMAGE("RandomImage"),
        RANDOM_VIDEO("RandomVideo");

        /**
         * This is the string sent as the reason. The outer class reads it directly.
         */
        private final String mValue;

        IddBannerReason(final String text) {
            mValue = text;
        }

    }

    /**
     * When the item is more than a year apart, the reason is YEAR and the value is diffYear times
     * 12, so a two-year gap sends "24". Otherwise the reason is MONTH and the value is diffMonth
     * as it is.
     */
    private static Pair<String, String> getSameDayPair(AlbumItem albumItem) {
        DifferenceDateMetadata dateMetadata = DifferenceDateMetadata.create(albumItem);
        int diffYear = dateMetadata.getDiffYear();
        int diffMonth = dateMetadata.getDiffMonth();

        if (dateMetadata.isDifferentOverOneYear()) {
            return new Pair<String, String>(IddBannerReason.YEAR.mValue,
                    String.valueOf(diffYear * 12));
        } else {
            return new Pair<String, String>(IddBannerReason.MONTH.mValue,
                    String.valueOf(diffMonth));
        }
    }

    /**
     * Formats the item's date-taken time and the current time in the default time zone with the
     * same DateFormatter, and returns true only when the two strings are equal.
     */
    private static boolean isTodayAlbumItem(@NonNull Context context, @NonNull AlbumItem albumItem) {
        DateFormatter dateFormatter = new DateFormatter(context);
        return dateFormatter.getDate(albumItem.getDateTaken()).equals(
                dateFormatter.getDate(Calendar.getInstance(TimeZone.getDefault()).getTimeInMillis()));
    }
}
