/*
 * Chooses the login region for the Amazon authorization SDK from a country code, with an optional
 * debug override. setRegion first returns any non-AUTO stored region to AUTO. It then applies the
 * debug region when one is configured, or FE for the code "JP"; any other country code leaves AUTO
 * in place.
 */
package com.sonyericsson.album.amazon.service;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.amazon.identity.auth.device.StoredPreferences;
import com.amazon.identity.auth.device.api.authorization.Region;
import com.amazon.identity.auth.device.authorization.InternalAuthManager;
import com.sonyericsson.album.amazon.debug.AmazonDebugSettings;
import com.sonyericsson.album.settings.StringValue;

/**
 * To set region for amazon login with region and debug settings.
 */
class AmazonLoginRegionSetter {

    private static final String JP = "JP";

    private final Context mContext;
    private final AmazonDebugSettings mAmazonDebugSettings;

    /**
     * Instantiates a new amazon login region setter.
     *
     * @param context the context
     */
    AmazonLoginRegionSetter(@NonNull Context context) {
        mContext = context;
        mAmazonDebugSettings = AmazonDebugSettings.create(mContext);
    }

    /**
     * Reads the "debug_key_region" setting with an empty StringValue as the fallback; returns null
     * only when there is no debug settings object.
     */
    private String getDebugRegionStringValue() {
        if (mAmazonDebugSettings == null) {
            return null;
        }
        return mAmazonDebugSettings.get("debug_key_region", new StringValue(""))
                .get();
    }

    /**
     * The override counts as on only for a non-empty value other than "APP_DEFAULT"; for example
     * "" or "APP_DEFAULT" gives false, and "EU" gives true.
     */
    private boolean isDebugEnabled() {
        // check if custom region string enabled
        if (mAmazonDebugSettings == null) {
            return false;
        }
        final String regionStr = getDebugRegionStringValue();
        if (TextUtils.isEmpty(regionStr)) {
            return false;
        }
        return !"APP_DEFAULT".equals(regionStr);
    }

    /**
     * When the stored region is already AUTO nothing is written. Otherwise the stored region is
     * set once more and then AUTO, so the later steps in setRegion start from AUTO.
     */
    private void resetRegion() {
        Region currentRegion = StoredPreferences.getRegion(mContext);
        if (!Region.AUTO.equals(currentRegion)) {
            InternalAuthManager.getInstance(mContext).setRegion(mContext, currentRegion);
            InternalAuthManager.getInstance(mContext).setRegion(mContext, Region.AUTO);
        }
    }

    /**
     * Compares the debug string with each Region's string value. A value matching none of them
     * sets nothing, which leaves the AUTO set by resetRegion.
     */
    private void setRegionForDebug() {
        String regionStr = getDebugRegionStringValue();
        if (Region.NA.getStringValue().equals(regionStr)) {
            InternalAuthManager.getInstance(mContext).setRegion(mContext, Region.NA);
        } else if (Region.EU.getStringValue().equals(regionStr)) {
            InternalAuthManager.getInstance(mContext).setRegion(mContext, Region.EU);
        } else if (Region.FE.getStringValue().equals(regionStr)) {
            InternalAuthManager.getInstance(mContext).setRegion(mContext, Region.FE);
        } else if (Region.AUTO.getStringValue().equals(regionStr)) {
            // region auto detection
            InternalAuthManager.getInstance(mContext).setRegion(mContext, Region.AUTO);
        }
    }

    /**
     * Set region in SDK.
     *
     * @param countryCode the country code or empty string.
     */
    void setRegion(String countryCode) {
        // A null code counts as empty here too, and returning before resetRegion keeps whatever
        // region the SDK already holds.
        if (TextUtils.isEmpty(countryCode)) {
            return; // no change in region settings
        }
        // reset region regardless
        resetRegion();
        // The debug override takes precedence over the country code: with debug region "NA", a
        // "JP" code still ends in NA, not FE.
        if (isDebugEnabled()) {
            setRegionForDebug();
        } else if (JP.equals(countryCode)) {
            InternalAuthManager.getInstance(mContext).setRegion(mContext, Region.FE);
        }
    }

}
