/*
 * Builds an SQL selection for media-store queries that picks JPEG photos saved by three camera
 * modes: portrait selfie, mono and bokeh. getSpecificSavedSelection ORs folder clauses for each
 * storage root, built by getSpecificSelectionFromPath from the enum's folder paths. It then ANDs
 * them with a fixed REGEXP clause, built at class load from the enum's file-name identifiers. It
 * returns null when SQLite REGEXP support is missing, so callers must treat null as having no
 * selection.
 */
package com.sonyericsson.album.adapter;

import android.content.Context;
import android.text.TextUtils;

import com.sonyericsson.album.common.util.dependency.CommonDependency;
import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.util.StoragePaths;

/**
 *
 * Helper class for Camera specific selection query
 */

public class XperiaCameraQueryHelper {

    /**
     * %s takes a mode identifier, so the pattern needs a path ending in /DSC_<id>_, then exactly
     * 17 digits, then .jpg in any letter case.
     */
    private static final String FILENAME_BASE_REGEXP = ".*\\/DSC_%s_\\d{17}\\.([jJ][pP][gG])$"; // DSC_MMM_YYYYMMDD000000000.jpg
    private static final String PORTRAIT_SELFIE_REGEXP = "(_data REGEXP '"
                    + SpecificContentType.PORTRAIT_SELFIE.getFileNamePattern(FILENAME_BASE_REGEXP) + "')";
    private static final String MONO_REGEXP = "(_data REGEXP '"
            + SpecificContentType.MONO.getFileNamePattern(FILENAME_BASE_REGEXP) + "')";
    private static final String BOKEH_REGEXP = "(_data REGEXP '"
            + SpecificContentType.BOKEH.getFileNamePattern(FILENAME_BASE_REGEXP) + "')";

    private static final String SPECIFIC_SELECTION = "("
                    + PORTRAIT_SELFIE_REGEXP + " OR "
                    + MONO_REGEXP + " OR "
                    + BOKEH_REGEXP + ")";

    /**
     * Gets the special camera modes media selection queries, if supported
     *
     * @param context the context.
     * @return camera specific media query, if supported, null otherwise.
     */
    public static String getSpecificSavedSelection(Context context) {
        // The selection relies on the REGEXP operator, so without that support null is returned
        // instead.
        if (!isSupported()) {
            return null;
        }
        String  storagePath = StoragePaths.getInstance(context).getSdCardPath();
        String  extCardPath = StoragePaths.getInstance(context).getExtCardPath();

        String qeuryString = getSpecificSelectionFromPath(storagePath);
        // The external-card clauses are added only when that path is non-empty; with two roots the
        // parenthesised group holds six folder clauses, three per root, all joined by OR.
        if (!TextUtils.isEmpty(extCardPath)) {
            qeuryString += " OR " + getSpecificSelectionFromPath(extCardPath);
        }
        return "(" + qeuryString + ") AND " + SPECIFIC_SELECTION;
    }

    private static String getSpecificSelectionFromPath(String path) {
        SpecificContentType[] values = SpecificContentType.values();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < values.length; ++i) {
            String specificPath = values[i].mPath;
            // The GLOB needs at least one character after the folder, and the NOT GLOB drops
            // anything in a subfolder, so only direct children match; the root is joined to the
            // folder as given, with no separator added.
            builder.append("(_data GLOB '" + path + specificPath + "?*' AND _data NOT GLOB '" + path + specificPath
                    + "*/*')");
            // OR is placed between clauses only, never after the last one.
            if (i + 1 != values.length) {
                builder.append(" OR ");
            }
        }
        return builder.toString();
    }

    private static boolean isSupported() {
        return DependencyManager.isAvailable(CommonDependency.SQLITE_REGEXP_SUPPORT);
    }

    private enum SpecificContentType {
        PORTRAIT_SELFIE("PRT", "DCIM/XPERIA/PORTRAIT/"),
        MONO("MON", "DCIM/XPERIA/MONO/"),
        BOKEH("BOK", "DCIM/XPERIA/BOKEH/");

        private String mIdentifier;
        private String mPath;

        SpecificContentType(String indentifier, String path) {
            mIdentifier = indentifier;
            mPath = path;
        }

        private String getFileNamePattern(String fileNameRegexPattern) {
            return String.format(fileNameRegexPattern, mIdentifier);
        }
    }


}
