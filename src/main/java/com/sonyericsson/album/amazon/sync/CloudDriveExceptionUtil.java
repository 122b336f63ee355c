/*
 * Translates a Cloud Drive SDK exception into a SyncError. It first tests the exception against
 * three broad families (action-required, no-retry and retry) and then against specific subtypes
 * inside each family. The order of the instanceof tests decides the result when a class matches
 * more than one check. Anything outside the three families yields UNKNOWN.
 */
package com.sonyericsson.album.amazon.sync;

import com.amazon.clouddrive.exceptions.ActionRequiredException;
import com.amazon.clouddrive.exceptions.AuthorizationException;
import com.amazon.clouddrive.exceptions.BadToken;
import com.amazon.clouddrive.exceptions.CloudDriveException;
import com.amazon.clouddrive.exceptions.Forbidden;
import com.amazon.clouddrive.exceptions.InvalidParameter;
import com.amazon.clouddrive.exceptions.NoRetryException;
import com.amazon.clouddrive.exceptions.NoRetryServiceException;
import com.amazon.clouddrive.exceptions.RebuildRequestException;
import com.amazon.clouddrive.exceptions.RetryException;
import com.amazon.clouddrive.exceptions.SystemFault;
import com.amazon.clouddrive.exceptions.SystemUnavailable;
import com.amazon.clouddrive.exceptions.TooManyRequests;

import java.util.Arrays;

/**
 *  Util for error conversion handling to SyncError.
 */
public class CloudDriveExceptionUtil {

    /**
     * Forbidden error codes that are reported as STORAGE_FULL rather than UNKNOWN.
     */
    private static final String[] ERROR_CODES_STORAGE_FULL = { "INSUFFICIENT_STORAGE",
            "NO_ACTIVE_SUBSCRIPTION_FOUND" };

    /**
     * Maps from CloudDriveException to the internal SyncError.
     *
     * @param exception the CloudDriveException
     *
     * @return the matching SyncError type.
     */
    public static SyncError toSyncError(CloudDriveException exception) {
        // Within the action-required family only a bad token maps to an authorization failure;
        // every other action-required case is UNKNOWN.
        if (exception instanceof ActionRequiredException) {
            if (exception instanceof BadToken) {
                return SyncError.AUTHORIZATION_FAILED;
            }
            return SyncError.UNKNOWN;
        } else if (exception instanceof NoRetryException) {
            if (exception instanceof AuthorizationException) {
                return SyncError.AUTHORIZATION_FAILED;
            } else if (exception instanceof Forbidden) {
                // A Forbidden whose code is in ERROR_CODES_STORAGE_FULL becomes STORAGE_FULL; a
                // null or unlisted code falls through to UNKNOWN.
                if (Arrays.asList(ERROR_CODES_STORAGE_FULL).contains(exception.getCode())) {
                    return SyncError.STORAGE_FULL;
                }
                return SyncError.UNKNOWN;
            } else if (exception instanceof InvalidParameter) {
                return SyncError.UNKNOWN;
            } else if (exception instanceof NoRetryServiceException) {
                return SyncError.SERVICE_UNAVAILABLE;
            } else if (exception instanceof RebuildRequestException) {
                return SyncError.NETWORK_TIMED_OUT;
            } else if (exception instanceof TooManyRequests) {
                return SyncError.SERVICE_UNAVAILABLE;
            } else {
                // Any other no-retry subtype not matched above is reported as a network problem.
                return SyncError.NETWORK_UNAVAILABLE;
            }
        } else if (exception instanceof RetryException) {
            // Server-side retryable faults map to SERVICE_UNAVAILABLE; any other retryable error
            // is treated as the network being unavailable.
            if (exception instanceof SystemFault || exception instanceof SystemUnavailable) {
                return SyncError.SERVICE_UNAVAILABLE;
            }
            return SyncError.NETWORK_UNAVAILABLE;
        }
        // Reached only for exceptions outside all three families.
        return SyncError.UNKNOWN;
    }
}
