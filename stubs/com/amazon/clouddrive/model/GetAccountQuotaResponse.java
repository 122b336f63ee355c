// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): the account quota
package com.amazon.clouddrive.model;

import java.util.List;

/**
 * The account quota: total and free bytes, when they were counted and the granted plans.
 */
public class GetAccountQuotaResponse {

    private final long mQuota;
    private final long mAvailable;
    private final String mLastCalculated;
    private final List<CloudDriveGrant> mGrants;

    /**
     * @param quota total bytes
     * @param available free bytes
     * @param lastCalculated when the numbers were counted
     * @param grants the granted plans
     */
    public GetAccountQuotaResponse(long quota, long available, String lastCalculated,
            List<CloudDriveGrant> grants) {
        mQuota = quota;
        mAvailable = available;
        mLastCalculated = lastCalculated;
        mGrants = grants;
    }

    /** @return total bytes */
    public long getQuota() {
        return mQuota;
    }

    /** @return free bytes */
    public long getAvailable() {
        return mAvailable;
    }

    /** @return when the numbers were counted */
    public String getLastCalculated() {
        return mLastCalculated;
    }

    /** @return the granted plans */
    public List<CloudDriveGrant> getGrants() {
        return mGrants;
    }
}
