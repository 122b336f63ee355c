/*
 * Logs how many rows an insert or delete handled compared with how many were requested, under the
 * sync log category.
 */
package com.sonyericsson.album.online.playmemories.provider.syncer.composer;

import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;

/**
 * Utility class for composer information.
 */
public final class ComposeUtils {

    private ComposeUtils() {}

    public static void printInsertResults(int insertedRows, int originalSize, String type) {
        printResults(insertedRows, originalSize, "Persisted", type);
    }

    public static void printDeleteResults(int deletedRow, int originalSize, String type) {
        printResults(deletedRow, originalSize, "Deleted", type);
    }

    /**
     * Both lines can print for one call. For example, deleting 3 rows out of 5 logs Deleted 3/5
     * and Ignored 2/5, a call with 0 out of 0 logs nothing, and 5 out of 5 logs only the first
     * line.
     */
    private static void printResults(int rows, int originalSize, String operation, String type) {
        if (rows > 0) {
            Logger.d(LogCat.PLAY_MEMORIES_SYNC, operation + " " + rows + "/" + originalSize + " " + type);
        }
        if (rows < originalSize) {
            Logger.d(LogCat.PLAY_MEMORIES_SYNC, "Ignored " + (originalSize - rows) + "/" + originalSize + " " + type);
        }
    }
}
