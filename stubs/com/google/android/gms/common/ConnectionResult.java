// Stand-in for Google Play services (not served by any registry): the outcome of connecting to Play
// services. Play services are missing on this machine.
package com.google.android.gms.common;

/**
 * The outcome of connecting to Play services, by status code.
 */
public class ConnectionResult {

    /** Connected. */
    public static final int SUCCESS = 0;
    /** Play services are not installed. */
    public static final int SERVICE_MISSING = 1;
    /** Play services must be updated. */
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    /** Play services are disabled. */
    public static final int SERVICE_DISABLED = 3;
    /** The installed Play services are not genuine. */
    public static final int SERVICE_INVALID = 9;
    /** The device's date is wrong. */
    public static final int DATE_INVALID = 12;
    /** Play services are being updated. */
    public static final int SERVICE_UPDATING = 18;

    private final int mStatusCode;

    /**
     * @param statusCode the status code
     */
    public ConnectionResult(int statusCode) {
        mStatusCode = statusCode;
    }

    /** @return the status code */
    public int getErrorCode() {
        return mStatusCode;
    }

    /** @return a readable message for the status code, or null when connected */
    public String getErrorMessage() {
        switch (mStatusCode) {
            case SUCCESS:
                return null;
            case SERVICE_MISSING:
                return "SERVICE_MISSING";
            case SERVICE_VERSION_UPDATE_REQUIRED:
                return "SERVICE_VERSION_UPDATE_REQUIRED";
            case SERVICE_DISABLED:
                return "SERVICE_DISABLED";
            case SERVICE_INVALID:
                return "SERVICE_INVALID";
            case DATE_INVALID:
                return "DATE_INVALID";
            case SERVICE_UPDATING:
                return "SERVICE_UPDATING";
            default:
                return "UNKNOWN_ERROR_CODE(" + mStatusCode + ")";
        }
    }

    /** @return whether the connection succeeded */
    public boolean isSuccess() {
        return mStatusCode == SUCCESS;
    }

    /** @return whether the user can fix the failure; never, as nothing can install Play services here */
    public boolean hasResolution() {
        return false;
    }
}
