/*
 * Produces SQL text for selecting, grouping, ordering and filtering PDC rows, with the path and
 * second column names passed in by the caller. A match needs the path to fit the PDC regular
 * expression and a fixed-length id cut from the file name to equal a substring of the second
 * column. The negated selection is the De Morgan inverse of the plain one. The local and group
 * variants use ? placeholders instead of inlining the pattern.
 */
package com.sonyericsson.album.aggregator.properties;

import com.sonyericsson.album.common.util.PdcFileNameUtil;

/**
 * Build the PDC related query.
 */
class PdcQueryBuilder {
    /**
     * Wrapped in single quotes so it can be inlined as an SQL string literal.
     */
    private static final String PDC_REGEXP = "'" + PdcFileNameUtil.PDC_REGEXP + "'";

    /**
     * The sample name is 45 characters long; the file-name tail is cut at this distance from the
     * end of the path.
     */
    private static final int PDC_FILENAME_MAX_LENGTH  = "DSCPDC_dddd_BURSTyyyyMMddHHmmssSSS_COVER.JPEG".length();

    /**
     * 17 characters, "DSCPDC_dddd_BURST"; the id starts right after this prefix.
     */
    private static final int PDC_FILE_NAME_PREFIX_LENGTH  = "DSCPDC_dddd_BURST".length();

    private static final int PDC_FOLDER_NAME_PREFIX_LENGTH = "/DSC_".length();

    static String getPredictiveCaptureSelection(String dataColumnName, String bucketId) {
        final String folderInPdc = "(" + dataColumnName + " REGEXP " + PDC_REGEXP + ")";

        final String folderIdInPdc = "(" +
                getFileId(dataColumnName) + "=" +
                getFolderId(bucketId) +
                ")";
        return "(" + folderInPdc + " AND " + folderIdInPdc + ")";
    }

    /**
     * The pattern is a bound argument here, so the caller's selectionArgs must supply it as the
     * first value.
     */
    static String getLocalPredictiveCaptureSelection(String dataColumnName, String bucketId) {
        final String folderInPdc = "(" + dataColumnName + " REGEXP ?)";

        final String folderIdInPdc = "(" +
                getFileId(dataColumnName) + "=" +
                getFolderId(bucketId) +
                ")";
        return "(" + folderInPdc + " AND " + folderIdInPdc + ")";
    }

    /**
     * Keeps, from each group, the row whose path string is the greatest.
     */
    static String getPredictiveCaptureCoverHaving(String dataColumnName) {
        return dataColumnName + "= MAX (" + dataColumnName + ")";
    }

    static String getNotPredictiveCaptureSelection(String dataColumnName, String bucketId) {
        final String folderInPdc = "(" + dataColumnName + " NOT REGEXP " + PDC_REGEXP + ")";

        final String folderIdInPdc = "(" +
                getFileId(dataColumnName) + "<>" +
                getFolderId(bucketId) +
                ")";
        return "(" + folderInPdc + " OR " + folderIdInPdc + ")";
    }

    /**
     * The bucket value placeholder comes before the pattern placeholder, so selectionArgs must be
     * given in that order.
     */
    static String getPredictiveCaptureGroupSelection(String dataColumnName, String bucketId) {
        final String folderIdInPdc = "(" + bucketId + "=?)";

        final String folderInPdc = "(" + dataColumnName + " REGEXP ?)";

        return "(" + folderIdInPdc + " AND " + folderInPdc + ")";

    }

    static String getPredictiveCaptureSortOrder(String dataColumnName) {
        return dataColumnName + " DESC ";
    }

    /**
     * Selects the date part that follows the PDC file name prefix.
     */
    private static String getFileId(String dataColumnName) {
        // Tail start = LENGTH - 45. INSTR gives the 1-based position k of "/DSCPDC_" in that tail,
        // and the id starts at start + k + 17. For example, a length of 60 with k = 3 gives 15 + 3
        // + 17 = 35, the character just after the prefix.
        final String dataLength = " LENGTH (" + dataColumnName + ")";
        final String fileNameOffset = dataLength + "-" + PDC_FILENAME_MAX_LENGTH;
        final String takeFileName = " SUBSTR (" + dataColumnName + "," + fileNameOffset + ")";
        final String containDSCPDCIndex = " INSTR (" + takeFileName + ", '/DSCPDC_')";
        final String idStartIndex = fileNameOffset + "+" + containDSCPDCIndex + "+" + PDC_FILE_NAME_PREFIX_LENGTH;
        return " SUBSTR (" + dataColumnName + "," + idStartIndex + "," + PdcFileNameUtil.PDC_DATE_LENGTH + ")";
    }

    /**
     * Selects the part of the given column that follows the folder name prefix.
     */
    private static String getFolderId(String bucketId) {
        // SQL SUBSTR is 1-based, so a start of 5 drops the first four characters.
        return " SUBSTR (" + bucketId + "," + PDC_FOLDER_NAME_PREFIX_LENGTH + ")";
    }

    /**
     * The column expression is returned unchanged for use as the GROUP BY term.
     */
    static String getPredictiveCaptureCoverGroup(String id) {
        return id;
    }
}
