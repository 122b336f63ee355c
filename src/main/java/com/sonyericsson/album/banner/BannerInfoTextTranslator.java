package com.sonyericsson.album.banner;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.sonyericsson.album.R;
import com.sonyericsson.album.common.util.DateFormatter;
import com.sonyericsson.album.list.AlbumItem;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * This is the utility class for translating for periodic banner info text.
 */
public final class BannerInfoTextTranslator {

    /**
     * Returned for every case where no text applies, so callers never receive null.
     */
    private static final String EMPTY_TEXT = "";

    /**
     * Constructor hidden to ensure non-instantiability.
     */
    private BannerInfoTextTranslator() {
    }

    /**
     * Translates banner info type to text. Having to freedom to pass null or empty values
     * as parameters, this method avoid any exception and check every possibility.
     *
     * @param context Application context.
     * @param item {@link AlbumItem} whose type of contains banner info.
     * @return A banner text infos whose type is defined by {@link AlbumItem#getBannerType()}.
     */
    public static String getBannerInfoText(Context context, AlbumItem item) {
        // A null context or item yields empty text instead of an exception.
        if (context == null || item == null) {
            return EMPTY_TEXT;
        }

        // In case banner info text is turned off by setting
        if (!isBannerInfoTextAvailable(context)) {
            return EMPTY_TEXT;
        }

        // Items without a banner type get no text.
        RandomBannerType bannerType = item.getBannerType();
        if (bannerType == null) {
            return EMPTY_TEXT;
        }

        DateFormatter df = new DateFormatter(context);
        switch (bannerType) {
            case FAVORITE:
                return context.getString(R.string.album_slideshow_sub_favorites_txt);

            case SAME_DAY:
                return getSameDayString(context, item);

            case TODAY:
                return context.getString(R.string.album_slideshow_sub_today_txt);

            default:
                // Other types show the formatted taken date. If it equals today's formatted date,
                // the "today" text is shown instead, so the match works at the formatter's
                // granularity.
                String itemDateTaken = df.getDate(item.getDateTaken());
                String today = df.getDate(Calendar.getInstance(TimeZone.getDefault())
                        .getTimeInMillis());
                if (itemDateTaken.equals(today)) {
                    return context.getString(R.string.album_slideshow_sub_today_txt);
                }
                return itemDateTaken;
        }
    }

    private static String getSameDayString(Context context, AlbumItem item) {
        DifferenceDateMetadata data = DifferenceDateMetadata.create(item);
        int diffYear = data.getDiffYear();
        int diffMonth = data.getDiffMonth();

        Resources res = context.getResources();
        // At 12 months or more the year count is shown, otherwise the month count. For example, an
        // item from March two years ago, seen in May, gives 26 months, shown as 2 years.
        if (data.isDifferentOverOneYear()) {
            return res.getQuantityString(R.plurals.album_slideshow_sub_year_txt, diffYear,
                    diffYear);
        } else {
            return res.getQuantityString(R.plurals.album_slideshow_sub_month_txt, diffMonth,
                    diffMonth);
        }
    }

    /**
     * Info text is shown only for the recommend setting, which is also the value used when unset.
     */
    private static boolean isBannerInfoTextAvailable(Context context) {
        String prefsValue = context.getString(R.string.prefs_banner_recommend);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String bannerPreference = pref.getString(context
                .getString(R.string.prefs_banner_contents_type), prefsValue);

        return prefsValue.equals(bannerPreference);
    }
}
