package com.sonyericsson.album.debug.notice;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import com.sonyericsson.album.notice.INoticeValueHelper;
import com.sonyericsson.album.tracker.GtmValues;
import com.sonyericsson.album.util.LocaleUtils;

import java.util.Calendar;

/**
 * The helper class used by the notice debug view {@link NoticeFragment}.
 */
public class NoticeDebugValueHelper implements INoticeValueHelper {

    /**
     * The 'T' is a literal separator. HH gives 24-hour time, so the result has minute precision
     * with no seconds.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm";
    private final SharedPreferences mSharedPreferences;

    /**
     * The constructor.
     * @param context The application context.
     */
    public NoticeDebugValueHelper(Context context) {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Indicates if the debug notice functionality is enabled or not.
     * @param context The application context.
     * @return If the debug notice functionality is enabled.
     */
    public static boolean isDebugNoticeEnabled(Context context) {
        // A missing key reads as disabled, so the debug notice stays off until it is toggled in
        // the debug view.
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean(NoticeValues.ENABLE_NOTICE_DEBUG_KEY, false);
    }

    @Override
    public long getGenericInfoVersion() {
        // Returns 0 when no version has been entered, the same value reset() writes.
        return mSharedPreferences.getLong(NoticeValues.GENERIC_INFO_VERSION_KEY, 0);
    }

    @Override
    public long getPmoDownloadInfoVersion() {
        // The debug view sets no download information; the served value is kept.
        return GtmValues.getPmoDownloadInfoVersion();
    }

    @Override
    public String getGenericInfoUri() {
        // Picks the Japan URI only when LocaleUtils.isJapanese() returns true. Each URI falls back
        // to its default from NoticeValues when unset.
        return LocaleUtils.isJapanese() ? getGenericInfoUriJapan() : getGenericInfoUriGlobal();
    }

    /**
     * Returns the uri set for non-Japanese region.
     * @return The uri set for non-Japanese region.
     */
    public String getGenericInfoUriGlobal() {
        return mSharedPreferences.getString(NoticeValues.GENERIC_INFO_URI_KEY,
                NoticeValues.GENERIC_INFO_DEFAULT_URI);
    }

    /**
     * Returns the uri set for Japanese region.
     * @return The uri set for Japanese region.
     */
    public String getGenericInfoUriJapan() {
        return mSharedPreferences.getString(NoticeValues.GENERIC_INFO_URI_JAPAN_KEY,
                NoticeValues.GENERIC_INFO_DEFAULT_URI_JAPAN);
    }

    String getCurrentDateString() {
        return DateFormat.format(DATE_FORMAT, Calendar.getInstance()).toString();
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk later. That lets
     * callers refresh views straight after this call.
     */
    void reset() {
        mSharedPreferences.edit()
                .putBoolean(NoticeValues.ENABLE_NOTICE_DEBUG_KEY, false)
                .putLong(NoticeValues.GENERIC_INFO_VERSION_KEY, 0)
                .putString(NoticeValues.GENERIC_INFO_URI_KEY, NoticeValues.GENERIC_INFO_DEFAULT_URI)
                .putString(NoticeValues.GENERIC_INFO_URI_JAPAN_KEY,
                        NoticeValues.GENERIC_INFO_DEFAULT_URI_JAPAN)
                .putLong(NoticeValues.LATEST_APP_VERSION_CODE_KEY, 0)
                .putString(NoticeValues.APP_UPDATE_NOTICE_DATE_KEY, getCurrentDateString())
                .putInt(NoticeValues.APP_UPDATE_NOTICE_INTERVAL_TYPE_KEY, 5)
                .putInt(NoticeValues.APP_UPDATE_NOTICE_INTERVAL_KEY, 0)
                .putBoolean(NoticeValues.APP_UPDATE_NOTICE_FORCE_KEY, false)
                .apply();
    }
}
