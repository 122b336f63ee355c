// Stand-in for the phone maker's Google Analytics/Tag Manager helper library
// (com.velnenor.gagtmhelper, not served by any registry): reporting of uncaught exceptions,
// which has nowhere to send them on this device.
package com.velnenor.gagtmhelper;

import android.content.Context;

/**
 * Reports uncaught exceptions to analytics.
 */
public final class GaGtmExceptionParser {

    private static boolean sEnabled;

    private static int sMaxReportedRows;

    private GaGtmExceptionParser() {
    }

    /**
     * Enables the reporting of uncaught exceptions.
     *
     * @param context a context.
     */
    public static void enableExceptionParsing(Context context) {
        sEnabled = true;
    }

    /**
     * Sets how many stack trace rows are reported.
     *
     * @param rows the number of rows.
     */
    public static void setMaxReportedRows(int rows) {
        sMaxReportedRows = rows;
    }
}
