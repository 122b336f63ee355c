// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): a storage plan granted to the account
package com.amazon.clouddrive.model;

/**
 * A storage plan granted to the account, with its expiry.
 */
public class CloudDriveGrant {

    private final String mGrantId;
    private final String mExpiration;

    /**
     * @param grantId the plan id
     * @param expiration the expiry date
     */
    public CloudDriveGrant(String grantId, String expiration) {
        mGrantId = grantId;
        mExpiration = expiration;
    }

    /** @return the plan id */
    public String getGrantId() {
        return mGrantId;
    }

    /** @return the expiry date */
    public String getExpiration() {
        return mExpiration;
    }
}
