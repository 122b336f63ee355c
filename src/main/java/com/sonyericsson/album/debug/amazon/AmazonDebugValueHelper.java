/*
 * Reads and writes the flags behind the Amazon debug screen. The function-available flag lives in
 * the app's default SharedPreferences under a key taken from a string resource. Every other value
 * goes through an AmazonDebugSettings instance under literal keys. Each getter and its setter or
 * toggle must use the same key, and getters read storage on every call instead of caching.
 */
package com.sonyericsson.album.debug.amazon;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.sonyericsson.album.R;
import com.sonyericsson.album.amazon.debug.AmazonDebugSettings;
import com.sonyericsson.album.settings.BooleanValue;
import com.sonyericsson.album.settings.StringValue;

public class AmazonDebugValueHelper {
    /**
     * Used when nothing is stored yet: the function counts as available and the expiration debug
     * mode as off.
     */
    private static final boolean DEFAULT_AMAZON_FUNCTION_AVAILABLE = true;
    private static final boolean DEFAULT_AMAZON_EXPIRATION_DEBUG_AVAILABLE = false;
    private final SharedPreferences mPrefs;
    private final Context mContext;
    private final AmazonDebugSettings mAmazonDebugSettings;

    public AmazonDebugValueHelper(@NonNull Context context) {
        mContext = context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        mAmazonDebugSettings = AmazonDebugSettings.create(context);
    }

    public String getDebugExpiration() {
        // The default StringValue wraps null. The adapter's subtitle binder tests the result with
        // TextUtils.isEmpty before showing it.
        return mAmazonDebugSettings.get("debug_key_expiration_date",
                new StringValue(null)).get();
    }

    public boolean isAmazonExpirationDebugAvailable() {
        return mAmazonDebugSettings.get("debug_key_expiration_available",
                new BooleanValue(DEFAULT_AMAZON_EXPIRATION_DEBUG_AVAILABLE)).get();
    }

    /**
     * Check if Amazon function is enable or not.
     * @return {@code true} to enable Amazon function
     */
    public boolean isAmazonFunctionAvailable() {
        String key = mContext.getString(R.string.debug_prefs_amazon_function_available);
        // The resource key must match the one in setAmazonFunctionAvailable. With no stored entry,
        // the result is DEFAULT_AMAZON_FUNCTION_AVAILABLE.
        return mPrefs.getBoolean(key, DEFAULT_AMAZON_FUNCTION_AVAILABLE);
    }

    public boolean isForceToShowRecommend() {
        return mAmazonDebugSettings.get("key_debug_prefs_recommend_popup_show",
                new BooleanValue(false)).get();
    }

    public boolean isNeedDelayPopup() {
        return mAmazonDebugSettings.get("key_debug_prefs_popup_is_delay",
                new BooleanValue(false)).get();
    }

    public void setAmazonExpirationDebugAvailable(boolean available) {
        mAmazonDebugSettings.set("debug_key_expiration_available",
                new BooleanValue(available), true);
    }

    /**
     * Set Amazon function enable or not.
     * @param available
     *            {@code true} to enable Amazon function
     */
    public void setAmazonFunctionAvailable(boolean available) {
        String key = mContext.getString(R.string.debug_prefs_amazon_function_available);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so an immediate getBoolean already returns the new value.
        mPrefs.edit().putBoolean(key, available).apply();
    }

    public void setDebugExpiration(String expiration) {
        mAmazonDebugSettings.set("debug_key_expiration_date",
                new StringValue(expiration), true);
    }

    public void setRegion(String region) {
        if(mAmazonDebugSettings == null) {
            return;
        }
        mAmazonDebugSettings.set("debug_key_region", new StringValue(region),
                true);
    }

    public void toggleForceToShowRecommend() {
        // Reads the current flag and stores its negation; since the read defaults to false, the
        // first toggle on an empty store writes true.
        mAmazonDebugSettings.set("key_debug_prefs_recommend_popup_show",
                new BooleanValue(!isForceToShowRecommend()), true);
    }

    public void toggleNeedDelayPopup() {
        mAmazonDebugSettings.set("key_debug_prefs_popup_is_delay",
                new BooleanValue(!isNeedDelayPopup()), true);
    }
}
