/*
 * Finds out whether the device's SQLite engine can be expected to support regexp by opening a
 * throwaway in-memory database, reading the engine version with sqlite_version(), and comparing it
 * part by part with TARGET_SQL_VERSION. The comparison runs inside getResources, and its outcome
 * is handed on as one precomputed result resource, VALID or INVALID. No Context is used, and the
 * caching rule reported is ALWAYS.
 */
package com.sonyericsson.album.util.dependency.dependencies;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;
import com.sonyericsson.album.common.util.dependency.ValidationResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Query if the SQLite version is greater or equal to {@link #TARGET_SQL_VERSION} so that
 * the regexp function might be supported.
 */
public class SQLiteRegexpDependency extends DependencyDescriber {

    private static final String SQL_VERSION_SELECTION = "select sqlite_version() AS sqlite_version";
    private static final String VERSION_SPLITTER = "\\.";
    private static final String TARGET_SQL_VERSION = "3.7.17";

    /**
     * Explicitly set that this dependency does not require a Context
     */
    public SQLiteRegexpDependency() {
        // Passing false means no Context is needed; getResources ignores its Context argument.
        super(false);
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.ALWAYS;
    }

    @Override
    protected List<ResourceFactory.Resource> getResources(Context context) {
        List<ResourceFactory.Resource> list = new ArrayList<>();
        // The database query runs on every call; a missing row leaves the version null, which
        // counts as not supported.
        String sqlVersion = getSqlVersion();
        list.add(ResourceFactory.createResultResource(isRegexpSupported(sqlVersion) ? ValidationResult.VALID : ValidationResult.INVALID));
        return list;
    }

    private String getSqlVersion() {
        String result = null;
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            // The ":memory:" name gives a private database that is never written to a file, so
            // each call starts from a fresh one.
            database = SQLiteDatabase.openOrCreateDatabase(":memory:", null);
            cursor = database.rawQuery(SQL_VERSION_SELECTION, null);
            if (cursor != null && cursor.moveToNext()) {
                result = cursor.getString(0);
            }
        } finally {
            // Both objects are closed even when the query throws, and either one may still be null
            // at that point.
            if (database != null) {
                database.close();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    private boolean isRegexpSupported(String sqlVersion) {
        boolean result = false;
        if (!TextUtils.isEmpty(sqlVersion)) {
            String[] versionParts = sqlVersion.split(VERSION_SPLITTER);
            if (versionParts.length != 0) {
                try {
                    int[] versions = convertToIntElements(versionParts);
                    String[] targetParts = TARGET_SQL_VERSION.split(VERSION_SPLITTER);
                    int[] targetVersions = convertToIntElements(targetParts);
                    // Parts are compared as numbers and only over the shorter length, and the
                    // first part that differs decides. For example, 3.8.2 wins at 8 > 7, while
                    // 3.7.9 loses at 9 < 17, even though the string "9" sorts after "17".
                    int min = Math.min(versions.length, targetVersions.length);
                    for (int i = 0; i < min; i++) {
                        if (versions[i] > targetVersions[i]) {
                            return true;
                        } else if (versions[i] < targetVersions[i]) {
                            return false;
                        }
                    }
                    // All common parts are equal: supported unless the version has fewer parts
                    if (versions.length >= targetVersions.length) {
                        result = true;
                    }
                } catch (NumberFormatException e) {
                    // A non-numeric part, such as the x in "3.7.x", ends up here.
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Integer.parseInt throws on an empty part, so input like "3..7" is rejected too.
     */
    private int[] convertToIntElements(String[] splittedVersions) throws NumberFormatException {
        int elementCount = splittedVersions.length;
        int[] elements = new int[elementCount];
        for (int i = 0; i < elementCount; i++) {
            elements[i] = Integer.parseInt(splittedVersions[i]);
        }
        return elements;
    }

}
