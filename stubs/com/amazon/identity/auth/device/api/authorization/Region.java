// Stand-in for Amazon login (com.amazon.identity.auth, not served by any registry): sign-in regions.
package com.amazon.identity.auth.device.api.authorization;

/**
 * Sign-in regions.
 */
public enum Region {
    /** Chosen from the device. */
    AUTO("Auto"),
    /** North America. */
    NA("NA"),
    /** Europe. */
    EU("EU"),
    /** Far East. */
    FE("FE");

    private final String mStringValue;

    Region(String stringValue) {
        mStringValue = stringValue;
    }

    /** @return the region's name */
    public String getStringValue() {
        return mStringValue;
    }
}
