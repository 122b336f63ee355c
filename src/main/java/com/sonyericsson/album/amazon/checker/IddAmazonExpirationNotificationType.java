package com.sonyericsson.album.amazon.checker;

import android.support.annotation.NonNull;

/**
 * The type of IddAmazonExpirationNotification values.
 *                  KEY                             VALUES
 *             EXPIRED     ->     is_available_expired_popup   ->      expired
 *             REMAINING   ->     is_available_remain_popup    ->      remaining
 */
public enum IddAmazonExpirationNotificationType {

    EXPIRED("is_available_expired_popup", "expired"),
    REMAINING("is_available_remain_popup", "remaining");

    /**
     * Set only by the constructor.
     */
    private String mTypeAmazonKey;
    private String mTypeValue;

    IddAmazonExpirationNotificationType(String typeAmazonKey, String typeValue) {
        mTypeAmazonKey = typeAmazonKey;
        mTypeValue = typeValue;
    }

    /**
     * Return type by amazon key.
     * @param typeAmazonKey the amazon type key
     * @return IddAmazonExpirationNotificationType enum value.
     */
    public static IddAmazonExpirationNotificationType getType(@NonNull String typeAmazonKey) {
        // A null key throws NullPointerException here.
        if (typeAmazonKey.equals(EXPIRED.getTypeAmazonKey())) {
            return EXPIRED;
        } else if (typeAmazonKey.equals(REMAINING.getTypeAmazonKey())) {
            return REMAINING;
        }
        // An unknown key returns null even though the return type is not marked Nullable, so
        // callers must check.
        return null;
    }

    public String getTypeAmazonKey() {
        return mTypeAmazonKey;
    }

    public String getTypeValue() {
        return mTypeValue;
    }
}
