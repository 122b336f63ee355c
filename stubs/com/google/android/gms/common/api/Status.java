// Stand-in for Google Play services (not served by any registry): the status of a Play services call.
package com.google.android.gms.common.api;

/**
 * The status of a Play services call.
 */
public final class Status implements Result {
    /** Success. */
    public static final int SUCCESS = 0;
    /** The call was interrupted. */
    public static final int INTERRUPTED = 14;
    /** The call was canceled. */
    public static final int CANCELED = 16;
    /** The client is not connected; Play services are missing here. */
    public static final int API_NOT_CONNECTED = 17;

    private final int mStatusCode;

    /** @param statusCode the status code */
    public Status(int statusCode) {
        mStatusCode = statusCode;
    }

    /** @return the status code */
    public int getStatusCode() {
        return mStatusCode;
    }

    /** @return true on success */
    public boolean isSuccess() {
        return mStatusCode <= SUCCESS;
    }

    /** @return true if the call was interrupted */
    public boolean isInterrupted() {
        return mStatusCode == INTERRUPTED;
    }

    /** @return true if the call was canceled */
    public boolean isCanceled() {
        return mStatusCode == CANCELED;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + mStatusCode + "}";
    }
}
