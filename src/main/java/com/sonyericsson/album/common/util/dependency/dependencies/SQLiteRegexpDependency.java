/*
 * Decides whether the device's SQLite library counts as supporting REGEXP, with 3.7.17 as the
 * minimum version. getResources asks getSqlVersion for the version string from a throwaway
 * database. It passes that string to isRegexpSupported for a numeric comparison, element by
 * element, and wraps the answer as a single VALID or INVALID result resource. The caching rule is
 * ALWAYS.
 */
package com.sonyericsson.album.common.util.dependency.dependencies;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;
import com.sonyericsson.album.common.util.dependency.ResourceFactory.Resource;
import com.sonyericsson.album.common.util.dependency.ValidationResult;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link DependencyDescriber} for describing the dependency of SQLite and the REGEXP function.
 */
public class SQLiteRegexpDependency extends DependencyDescriber {

    private static final String SQL_VERSION_SELECTION = "select sqlite_version() AS sqlite_version";
    private static final String TARGET_SQL_VERSION = "3.7.17";
    /**
     * A regex for a literal dot: String.split takes a regular expression, and an unescaped dot
     * would match every character.
     */
    private static final String VERSION_SPLITTER = "\\.";

    /**
     * Constructs a new {@link SQLiteRegexpDependency}.
     */
    public SQLiteRegexpDependency() {
        super(false);
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.ALWAYS;
    }

    @Override
    protected List<Resource> getResources(Context context) {
        List<Resource> resources = new ArrayList<Resource>();
        resources.add(ResourceFactory.createResultResource(
                isRegexpSupported(getSqlVersion()) ? ValidationResult.VALID : ValidationResult.INVALID));
        return resources;
    }

    private String getSqlVersion() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        String result = null;
        try {
            // The ":memory:" name opens an in-memory database, so nothing is written to storage
            // just to read the version.
            db = SQLiteDatabase.openOrCreateDatabase(":memory:", null);
            cursor = db.rawQuery(SQL_VERSION_SELECTION, null);
            // The result stays null if the query returns no row, and isRegexpSupported treats null
            // as unsupported.
            if (cursor != null && cursor.moveToNext()) {
                result = cursor.getString(0);
            }
        } finally {
            if (db != null) {
                db.close();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Compares versions element by element from the left, and the first differing element decides.
     * For example, "3.8.0" ties on 3, then wins on 8 > 7 and returns true, while "3.7.16" loses on
     * 16 < 17.
     */
    private boolean isRegexpSupported(String sqlVersion) {
        if (TextUtils.isEmpty(sqlVersion)) {
            return false;
        }
        // splits current SQL version
        String[] currentVersion = sqlVersion.split(VERSION_SPLITTER);
        // return false if current SQL version is empty
        if (currentVersion.length == 0) {
            // String.split drops trailing empty strings, so an input such as "..." yields an empty
            // array and ends here.
            return false;
        }
        try {
            int[] currentVersionNumbers = convertToIntElements(currentVersion);
            int[] targetVersionNumbers = convertToIntElements(TARGET_SQL_VERSION.split(VERSION_SPLITTER));
            int minLength = Math.min(currentVersionNumbers.length, targetVersionNumbers.length);
            // checks sub elements of each version
            for (int i = 0; i < minLength; i++) {
                if (currentVersionNumbers[i] > targetVersionNumbers[i]) {
                    return true;
                } else if (currentVersionNumbers[i] < targetVersionNumbers[i]) {
                    return false;
                }
            }
            // if all sub elements of one version equals to the other one
            // return false if current version has less sub elements
            if (currentVersionNumbers.length < targetVersionNumbers.length) {
                return false;
            } else if (currentVersionNumbers.length > targetVersionNumbers.length) {
                return true;
            } else {
                return true;
            }
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private int[] convertToIntElements(String[] versionElements) throws NumberFormatException {
        int[] convertedNumbers = new int[versionElements.length];
        for (int i = 0, length = convertedNumbers.length; i < length; i++) {
            convertedNumbers[i] = Integer.parseInt(versionElements[i]);
        }
        return convertedNumbers;
    }
}
