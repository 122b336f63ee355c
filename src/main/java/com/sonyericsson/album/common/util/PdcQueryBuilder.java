package com.sonyericsson.album.common.util;

import com.sonyericsson.album.common.util.dependency.CommonDependency;
import com.sonyericsson.album.common.util.dependency.DependencyManager;

/**
 * Utility class for building selection and sort order for Predictive Capture File types.
 */
public class PdcQueryBuilder {

    private static final String PDC_REGEXP = "'" + PdcFileNameUtil.PDC_REGEXP + "'";
    /**
     * 45 characters, the longest PDC file name expected; the SQL window below starts this far
     * before the end of the path.
     */
    private static final int PDC_FILENAME_MAX_LENGTH = "DSCPDC_dddd_BURSTyyyyMMddHHmmssSSS_COVER.JPEG".length();
    private static final int PDC_FILE_NAME_PREFIX_LENGTH = "DSCPDC_dddd_BURST".length();
    private static final int PDC_FOLDER_NAME_PREFIX_LENGTH = "/DSC_".length();


    /**
     * For a path ending "/DSCPDC_0001_BURST20131123133713153_COVER.JPEG" with length L, the window
     * starts at L-45 and includes the slash. INSTR returns 1, so the date starts at L-45+1+17 =
     * L-27. PdcFileNameUtil.PDC_DATE_LENGTH characters are read from there. Names longer than 45
     * characters push the slash out of the window.
     */
    private static String getFileId(String fullpathColumn) {

        // Example input: /some/sub/folder/DSCPDC_0001_BURST20131123133713153_COVER.JPEG
        // Locates "/DSCPDC_" near the end of the path and extracts the date part after the burst prefix.

        String getLength = " LENGTH (" + fullpathColumn + ")";
        String getDateStartIndex = getLength + "-" + PDC_FILENAME_MAX_LENGTH;
        String getSubstrAfterDataStartIndex = " SUBSTR (" + fullpathColumn + "," + getDateStartIndex + ")";
        String searchForPdcFileName = " INSTR (" + getSubstrAfterDataStartIndex + ", '" + "/" + "DSC"
                + "PDC_" + "')";

        String extractPdcYYYYMMDD_HHMMSS_FFF = " SUBSTR ("
                + fullpathColumn
                + ","
                + getDateStartIndex
                    + "+" + searchForPdcFileName + "+" + PDC_FILE_NAME_PREFIX_LENGTH
                + ","
                + PdcFileNameUtil.PDC_DATE_LENGTH
                + ")";
        return extractPdcYYYYMMDD_HHMMSS_FFF;
    }

    /**
     * SQL SUBSTR is 1-based, so starting at 5 drops four characters: "DSC_20131123133713153"
     * becomes "20131123133713153". The rest of the value is kept unchanged.
     */
    private static String getFolderId(String dataFilenameWithDate) {

        // Extracts the column value after the folder name prefix
        String getSubstrAfterDataStartIndex = " SUBSTR (" + dataFilenameWithDate + ","
                + PDC_FOLDER_NAME_PREFIX_LENGTH + ")";

        return getSubstrAfterDataStartIndex;
    }

    /**
     * Returns a selection matching local image names against the PDC pattern,
     * where the file id extracted from the name equals the folder id.
     * @param pathColumn The path column.
     * @param folderColumn The column holding the folder name.
     * @param prefix The prefix put in front of the local PDC regexp.
     */
    public static String getLocalPredictiveCaptureSelection(String pathColumn, String folderColumn,
            String prefix) {
        // The prefix is placed inside the quotes, directly before the local PDC regexp.
        String matchNameRegex = "(" + pathColumn + " REGEXP '" + prefix + PdcFileNameUtil.LOCAL_PDC_REGEXP
                + "')";

        // A name that matches the pattern is only selected when the date in the file name equals
        // the folder suffix.
        String matchDirIdRegex = "(" + getFileId(pathColumn) + "=" + getFolderId(folderColumn) + ")";
        String regex = "(" + matchNameRegex
                + " AND " + matchDirIdRegex + ")";
        return regex;
    }

    /**
     * Returns a selection representing a RegEx rejection of image names assuming
     * the standard PDC pattern. I.e when true is returned, the filename points to a
     * non-PDC file.
     *
     * The function extracts the date from the filename and from the folder and checks if they match.
     *
     * @param pathColumn The path column.
     * @param folderColumn The column holding the folder name.
     */
    public static String getNotPredictiveCaptureSelection(String pathColumn, String folderColumn) {

        // This is the negation of getPredictiveCaptureSelection, so the two selections split rows
        // between them.
        String matchNameRegex = "(" + pathColumn + " NOT REGEXP " + PDC_REGEXP + ")";


        String matchDirIdRegex = "(" + getFileId(pathColumn) + "<>" + getFolderId(folderColumn) + ")";
        // A row is selected if its name does not match the PDC pattern, or if the id in its
        // name differs from the id of its folder.
        String fileNameDoesNotMatch = "(" + matchNameRegex + " OR " + matchDirIdRegex + ")";
        return fileNameDoesNotMatch;
    }

    // Placeholder to make code more readable.  Always returns the value passed in without change
    public static String getPredictiveCaptureCoverGroup(String groupByTemplate)
    {
        return groupByTemplate;
    }

    /**
     * Meant for a HAVING clause: only the row whose path equals the group's greatest path is kept.
     * Equal paths within a group would keep more than one row.
     */
    public static String getPredictiveCaptureCoverHaving(String pathColumn) {

        // Keeps only the item with the greatest path in each group
        String sqlFunctionIsSameResultForTieGroups = " MAX (" + pathColumn + ")";
        String areCoversWithTheSamePdcFileId = pathColumn + "=" + sqlFunctionIsSameResultForTieGroups;

        return areCoversWithTheSamePdcFileId;
    }

    public static String getPredictiveCaptureGroupSelection(String pathColumn, String groupIdColumn) {
        // Two placeholders; bind the group id first, then the folder regexp.
        String matchesGroupId = "(" + groupIdColumn + "=?)";
        String matchGroupByFolder = "(" + pathColumn + " REGEXP ?)";
        String cursorSelectGroupsByFolderAndId = "(" + matchesGroupId + " AND " + matchGroupByFolder
                + ")";

        return cursorSelectGroupsByFolderAndId;
    }

    public static String getPredictiveCaptureSelection(String pathColumn, String folderColumn) {
        String matchNameRegex = "(" + pathColumn + " REGEXP " + PDC_REGEXP + ")";
        String matchDirIdRegex = "(" + getFileId(pathColumn) + "=" + getFolderId(folderColumn) + ")";
        String selectPdc = "(" + matchNameRegex + " AND " + matchDirIdRegex + ")";

        return selectPdc;
    }

    public static String getPredictiveCaptureSortOrder(String idColumn) {
        // The trailing space leaves room for further clauses to be appended.
        return idColumn + " DESC ";
    }

    /**
     * Checks for Regexp support.
     * @return {@code true} if the current device supports predictive capture
     * queries, {@code false} otherwise.
     */
    public static boolean isPdcQuerySupported() {
        // Same dependency check as the slow motion selection, since both rely on SQLite REGEXP.
        return DependencyManager.isAvailable(CommonDependency.SQLITE_REGEXP_SUPPORT);
    }

}
