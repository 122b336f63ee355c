package com.sonyericsson.album.util.logging;

import android.os.Environment;

import com.sonyericsson.album.debug.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * Utility class for PerformanceLog.
 */
public class LogUtil {

    /**
     * Filename of the result file.
     *
     * @see {@link #FILE_PATH} for the path on disk.
     */
    private static final String FILENAME = "album_performance_results.txt";

    /** Result file path, external storage + filename */
    protected static final String FILE_PATH = Environment.getExternalStorageDirectory() + "/" + FILENAME;

    /** Flag for presenting identifiers sorted to log file, add if needed */
    public static final int LOG_SORT_ORDER = LogUtil.LOG_SORT_ORDER_APPEARANCE;

    /**
     * Tells if the log contents will be sorted by id (in alphabetical order).
     *
     * @see {@link LogItem#mId}
     */
    public static final int LOG_SORT_ORDER_ALPHABETICAL = 0;

    /**
     * Tells if the log contents will be sorted by the appearance order. This means that the run
     * that is started first will also be first in the outputted result list.
     */
    public static final int LOG_SORT_ORDER_APPEARANCE = 1;

    /**
     * Flag value to check if internal values not set.
     *
     * @see {@link LogItem#mStartTime}, {@link LogItem#mStopTime}
     */
    protected static final long VALUE_NOT_SET_IX = -1;

    /**
     * Flag for writing results to log file, true for writing and false for not. If needed
     * add flag elsewhere, now just enable it here.
     *
     * @see {@link #INCLUDE_RUN_LOG}, {@link #INCLUDE_STATISTICS_LOG}
     */
    public static final boolean WRITE_RESULTS_TO_FILE = false;

    /**
     * Flag for writing the full set of results as separate item list of each tag name.
     * If needed add flag like {@link #WRITE_RESULTS_TO_FILE} does.
     *
     * @see {@link #INCLUDE_STATISTICS_LOG}
     */
    public static final boolean INCLUDE_RUN_LOG = true;

    /**
     * Flag for writing the statistics of the ran tests, mainly run amount, mean, median and
     * deviation of values. Included through appearance or run order list (if included).
     * If needed add flag like {@link #WRITE_RESULTS_TO_FILE} does.
     *
     * @see {@link #INCLUDE_RUN_LOG}
     */
    public static final boolean INCLUDE_STATISTICS_LOG = true;

    /** Whether to append result to file or overwrite, true for appending and false for overwriting. */
    private static final boolean APPEND_FILE = true;

    /** Album instance identifier, add needed (dummy values only) */
    public static final String INSTANCE_ID_ALBUM = "ALBUM";

    /* Log identifiers */

    /** Dummy values for the measured distances, add needed (dummy values only) */
    public static final String ID_ALBUM_STARTUP = "ALBUM_STARTUP";
    /**
     * Ids outside the isLogActionEnabled whitelist are left out of the run list. Their timings
     * still appear in the statistics, because countStats does not check the whitelist.
     */
    public static final String ID_ALBUM_LIST_ITEM_TO_ALBUM = "ALBUM_LIST_ITEM_TO_ALBUM";
    public static final String ID_ALBUM_GRID_ITEM_TO_FULLSCREEN = "ALBUM_GRID_ITEM_TO_FULLSCREEN";

    /**
     * Adds string to file.
     *
     * @param str String to append to file
     * @param filepath Exact path of the file
     */
    protected static void toFile(final String str, final String filepath) {
        PrintWriter pw = null;
        try {
            File file = getFile(filepath);
            // Each call appends one result block to the file in UTF-8 rather than overwriting it,
            // because APPEND_FILE is true.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file, APPEND_FILE),
                    "UTF-8");
            pw = new PrintWriter(outputStreamWriter);
            pw.println(str);
            Logger.d("Saved performance log results to file: " + file.getAbsolutePath());
        } catch (IOException ex) {
            Logger.d("Could not write performance log results to file system: ", ex);
        } finally {
            // Closing the PrintWriter also closes the writer and stream beneath it.
            if (pw != null) {
                pw.flush();
                pw.close();
            }
        }
    }

    /**
     * Gets file if file construction succeeds.
     *
     * @param filepath Path to get
     * @return File, if exist or could be created
     * @throws IOException if file could not be created
     */
    private static File getFile(final String filepath) throws IOException {
        // An existing file is returned as is. createNewFile returns false when the file appeared
        // meanwhile, and that case is still returned without error. A missing parent directory
        // makes createNewFile throw IOException.
        File file = new File(filepath);
        if (!file.exists()) {
            boolean created = file.createNewFile();
            if (created) {
                Logger.d("Created new file for performance logging: " + file.getAbsolutePath());
            }
        }
        return file;
    }

    /**
     * Method for checking if id should be logged.
     * Uses whitelist to check if id added to it.
     *
     * @param id Log tag
     * @return True, if called id included to whitelist
     */
    public static boolean isLogActionEnabled(final String id) {
        // Only ALBUM_STARTUP is whitelisted. A null id throws NullPointerException here.
        if (id.equals(LogUtil.ID_ALBUM_STARTUP)) {
            return true;
        } else {
            return false;
        }
    }
}
