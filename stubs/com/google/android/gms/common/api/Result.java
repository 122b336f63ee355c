// Stand-in for Google Play services (not served by any registry): the result of a Play services call.
package com.google.android.gms.common.api;

/**
 * The result of a Play services call.
 */
public interface Result {
    /** @return the status of the call */
    Status getStatus();
}
