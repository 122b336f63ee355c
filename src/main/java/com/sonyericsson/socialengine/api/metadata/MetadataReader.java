package com.sonyericsson.socialengine.api.metadata;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class to read and parse meta data in Api definitions.
 */
public final class MetadataReader {

    /**
     * Parse the paths defined in a class definition and check for syntax errors.
     *
     * @param table The class (representing a table/canvas) to be used
     * @param api   The API to relate to
     * @return the parsed path entries
     * @throws MetadataParseException if a syntax error is discovered
     */
    public static List<PathEntry> getPaths(Class<?> table, Class<?> api)
            throws MetadataParseException {
        // Collects every public static final String field of the table that carries @Path,
        // including fields inherited from interfaces. Each one is parsed recursively into a
        // PathEntry with its whole subtree.
        List<PathEntry> paths = new ArrayList<>();
        // Get the paths from the definition
        // First, reverse the order of the fields.
        List<Field> tableFields = Arrays.asList(table.getFields());
        // Arrays.asList is a view over the getFields array, so reversing it in place is allowed.
        // The path list is reversed back before returning, leaving the result in getFields order.
        Collections.reverse(tableFields);
        for (Field f : tableFields) {
            // Only parse static, final strings
            int modifiers = f.getModifiers();
            // Require that we find @Path
            Path pathInfo = f.getAnnotation(Path.class);
            // Fields without @Path, non-static or non-final fields, and fields of any type other
            // than String are skipped without error.
            boolean isValidField = Modifier.isFinal(modifiers) && Modifier.isStatic(modifiers) &&
                    Modifier.isStatic(modifiers) && String.class.equals(f.getType());
            if (pathInfo != null && isValidField) {
                PathEntry path;
                try {
                    String pathName = (String) f.get(null);
                    // The api passed in wins. @RootPath is consulted only when no api is known
                    // yet, and the api found there is handed down to every child path.
                    Class<?> curApi = api;
                    // If the current api is null and the path is a root path, parse the api
                    if (curApi == null && f.isAnnotationPresent(RootPath.class)) {
                        RootPath rootPath = f.getAnnotation(RootPath.class);
                        curApi = rootPath.api();
                        if (!curApi.isAnnotationPresent(Api.class)) {
                            // A @RootPath naming a class without @Api fails the whole parse rather
                            // than being skipped.
                            throw new MetadataParseException(
                                    MessageFormat
                                            .format("Error when parsing {0} :  the RootPath annotation references a class that has no Api annotation",
                                                    table.getName()));
                        }
                    }
                    // The constructor parses the table named by @Path recursively, so tables must
                    // not reference each other in a cycle; the recursion would never end.
                    path = new PathEntry(pathName, pathInfo, curApi);
                } catch (IllegalArgumentException e) {
                    // Reflection errors are rewrapped so callers only handle
                    // MetadataParseException.
                    throw new MetadataParseException(
                            MessageFormat.format("Exception when parsing {0} : {1}",
                                    table.getName(), e.getMessage()));
                } catch (IllegalAccessException e) {
                    throw new MetadataParseException(
                            MessageFormat.format("Exception when parsing {0} : {1}",
                                    table.getName(), e.getMessage()));
                }
                paths.add(path);
            }
        }

        // A path name may appear more than once in one table only with distinct, non-negative
        // fromApiVersion values. Example: "me" at versions 2 and 3 passes; two at 2, or one at -1,
        // throws.
        Map<String, List<Integer>> fromVersionMap = new HashMap<>();
        for (PathEntry pe : paths) {
            List<Integer> fromVersions = new ArrayList<>();
            String name = pe.getName();
            if (fromVersionMap.containsKey(name)) {
                fromVersions = fromVersionMap.get(name);
            } else {
                fromVersions = new ArrayList<>();
                fromVersionMap.put(name, fromVersions);
            }
            int fromVersion = pe.getFromVersion();
            if (fromVersions.contains(fromVersion)) {
                throw new MetadataParseException(MessageFormat.format(
                        "The path {0} has been defined for the same version twice: {1}",
                        name, fromVersion));
            } else if (fromVersion >= 0) {
                fromVersions.add(fromVersion);
            } else {
                throw new MetadataParseException(MessageFormat.format(
                        "The path {0} has been defined for a negative version: {1}",
                        name, fromVersion));
            }
        }
        // Undo the reversal above so callers see paths in getFields order.
        Collections.reverse(paths);
        return paths;
    }

    /**
     * PathEntry - represents an actual path segment
     */
    public static class PathEntry {
        /**
         * All lists are filled once in the constructor. getColumns, getQueryParams and
         * getBundleParams return these lists themselves, so a caller's changes show up in this
         * entry.
         */
        private final List<ColumnEntry> mColumns = new ArrayList<>();

        private final List<QueryParamEntry> mQueryParams = new ArrayList<>();

        private final List<CursorBundleParamEntry> mBundleParams = new ArrayList<>();

        private final String mPathName;

        private final Path mPathInfo;

        private final String[] mDefaultProjection;

        private final List<PathEntry> mChildPaths;

        private final int mOperations;

        private final Class<?> mApi;

        /**
         * Helper class that contains the information for one path.
         *
         * @param pathName The path segment represented by this entry
         * @param pathInfo The definition of the Path annotation for the entry
         * @param api      The class where the associated API is located.
         * @throws MetadataParseException if the path is invalid
         */
        public PathEntry(String pathName, Path pathInfo, Class<?> api)
                throws MetadataParseException {
            mPathName = pathName;
            mPathInfo = pathInfo;
            // Copy the supported operations to minimize object overhead
            mOperations = pathInfo.operations();
            // Keep a reference to the API in which this entry lives
            mApi = api;
            // Parse the children of this path defined by the "table" class
            mChildPaths = getPaths(mPathInfo.table(), api);

            // Child paths are parsed before columns; any failure in the subtree aborts
            // construction of this entry.
            Class<?> table = mPathInfo.table();
            // Get the columns, check for annotations and store the information
            // The fields are handled in reversed order.
            List<Field> columns = Arrays.asList(table.getFields());
            // Reversed like the fields in getPaths but never reversed back, so columns, params and
            // the default projection follow the reverse of getFields order.
            Collections.reverse(columns);
            for (Field f : columns) {
                // Only parse static constant strings...
                int modifiers = f.getModifiers();
                boolean isValidField = Modifier.isFinal(modifiers) && Modifier.isStatic(modifiers) &&
                        Modifier.isStatic(modifiers) && String.class.equals(f.getType());
                if (isValidField) {
                    // Look for annotations
                    Column columnInfo = f.getAnnotation(Column.class);
                    // Each field lands in one list only: @Column wins over @QueryParam, which wins
                    // over @CursorBundleParam. OnlineTable.MORE_TOKEN carries both of the latter
                    // and is kept only as a query param.
                    QueryParam queryParamInfo = f.getAnnotation(QueryParam.class);
                    CursorBundleParam bundleParamInfo = f.getAnnotation(CursorBundleParam.class);
                    // Parse accordingly
                    if (columnInfo != null) {
                        ColumnEntry column;
                        try {
                            column = new ColumnEntry((String) f.get(null), columnInfo);
                        } catch (IllegalArgumentException e) {
                            throw new MetadataParseException(
                                    MessageFormat.format(
                                            "Exception when getting columns for {0} : {1}",
                                            pathName, e.getMessage()));
                        } catch (IllegalAccessException e) {
                            throw new MetadataParseException(
                                    MessageFormat.format(
                                            "Exception when getting columns for {0} : {1}",
                                            pathName, e.getMessage()));
                        }
                        mColumns.add(column);
                    } else if (queryParamInfo != null) {
                        QueryParamEntry queryParam;
                        try {
                            queryParam = new QueryParamEntry((String) f.get(null), queryParamInfo);
                        } catch (IllegalArgumentException e) {
                            throw new MetadataParseException(
                                    MessageFormat.format(
                                            "Exception when getting query param for {0} : {1}",
                                            pathName, e.getMessage()));
                        } catch (IllegalAccessException e) {
                            throw new MetadataParseException(
                                    MessageFormat.format(
                                            "Exception when getting query param for {0} : {1}",
                                            pathName, e.getMessage()));
                        }
                        mQueryParams.add(queryParam);
                    } else if (bundleParamInfo != null) {
                        CursorBundleParamEntry bundleParam;
                        try {
                            bundleParam =
                                    new CursorBundleParamEntry((String) f.get(null),
                                            bundleParamInfo);
                        } catch (IllegalArgumentException e) {
                            throw new MetadataParseException(MessageFormat
                                    .format("Exception when getting query param for {0} : {1}",
                                            pathName, e.getMessage()));
                        } catch (IllegalAccessException e) {
                            throw new MetadataParseException(MessageFormat
                                    .format("Exception when getting query param for {0} : {1}",
                                            pathName, e.getMessage()));
                        }
                        mBundleParams.add(bundleParam);
                    }
                }
            }
            // Store the default "select all" projection for this path
            int nbrColumns = mColumns.size();
            // One name per column, in mColumns order. A table with no @Column fields yields an
            // empty array, not null.
            mDefaultProjection = new String[nbrColumns];
            for (int i = 0; i < nbrColumns; i++) {
                mDefaultProjection[i] = mColumns.get(i).getName();
            }
        }

        /**
         * Check if the specified operation is supported by this path
         *
         * @param operation The operation to check.
         * @return Returns {@code true} if the API supports the operation, {@code false} otherwise.
         */
        public boolean isSupported(int operation) {
            // True only if every bit of operation is set. With operations QUERY | UPDATE (9),
            // QUERY (1) passes but QUERY | INSERT (3) fails, since 9 & 3 is 1. NO_OPERATION (0)
            // always passes.
            return (mOperations & operation) == operation;
        }

        /**
         * Get the API version from which this path is applicable
         *
         * @return The version
         */
        public int getFromVersion() {
            return mPathInfo.fromApiVersion();
        }

        /**
         * Get the cardinality of this path
         *
         * @return The path cardinality
         */
        public int getCardinality() {
            return mPathInfo.cardinality();
        }

        /**
         * Get the name of this path
         *
         * @return The path name
         */
        public String getName() {
            return mPathName;
        }

        /**
         * Get all child paths of this path
         *
         * @return The children paths
         */
        public List<PathEntry> getChildPaths() {
            return mChildPaths;
        }

        /**
         * Get an array of the default projection for this path
         *
         * @return The string array of columns
         */
        public String[] getDefaultProjection() {
            // Returns a copy so callers cannot change the stored projection.
            return Arrays.copyOf(mDefaultProjection, mDefaultProjection.length);
        }

        /**
         * Get the API (definition) in which this Path applies
         *
         * @return The class representing the API
         */
        public Class<?> getApi() {
            return mApi;
        }

        /**
         * Get all available columns defined for this path
         *
         * @return The list of columns
         */
        public List<ColumnEntry> getColumns() {
            return mColumns;
        }

        /**
         * Get all available query params defined for this path
         *
         * @return The list of params
         */
        public List<QueryParamEntry> getQueryParams() {
            return mQueryParams;
        }

        /**
         * Check if specified parameter is defined for this path
         *
         * @param param The name of the parameter to check
         * @return <code>true</code> if the param is defined, <code>false</code> otherwise.
         */
        public boolean hasQueryParam(String param) {
            // Exact, case-sensitive name match over query params only; columns and bundle params
            // are not considered.
            for (QueryParamEntry qe : mQueryParams) {
                if (qe.getName().equals(param)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Get all cursor bundle extra parameters for this path
         *
         * @return The list of cursor bundle parameters
         */
        public List<CursorBundleParamEntry> getBundleParams() {
            return mBundleParams;
        }

        /**
         * Get all descendants of this path using a slash separated string as path
         *
         * @param path The path to get descendants to
         * @return The list of all descendants of this path.
         */
        public List<PathEntry> getDescendants(String path) {
            // The path is relative to this entry's children and must not start with this entry's
            // own name. At each level the first matching child is followed, with no backtracking
            // to later siblings. Only at the last segment are all siblings with that name
            // collected, as when one name is declared for several versions.
            List<PathEntry> descendants = new ArrayList<>();
            // Split in segments, ignoring a trailing "/"
            String splittee = path;
            // Only one trailing slash is stripped: "a/b/" becomes "a/b".
            if (path.endsWith("/")) {
                splittee = path.substring(0, splittee.length() - 1);
            }
            // TextUtils.split returns an empty array for an empty string, so an empty path gives
            // an empty result.
            String[] children = TextUtils.split(splittee, "/");

            List<PathEntry> childPaths = mChildPaths;
            // Will execute as long as there's a path (otherwise empty) and
            // there are children...
            int idx = 0;
            int segmentCount = children.length;
            if (segmentCount > 0 && !childPaths.isEmpty()) {
                int childIdx = 0;
                PathEntry entry = childPaths.get(childIdx);
                while (entry != null) {
                    if (entry.mPathName.equals(children[idx])) {
                        // Path name matches, are we at the end?
                        if (idx == segmentCount - 1) {
                            // We are! We'll continue to iterate siblings but
                            // not descend further down in the tree from here
                            descendants.add(entry);
                            // Keep scanning siblings after a final-segment match so other entries
                            // with the same name are also returned.
                            if (childIdx < childPaths.size() - 1) {
                                entry = childPaths.get(++childIdx);
                                continue;
                            }
                            break;
                        }
                        // Still not at the end, descend
                        idx++;
                        // Descend: the next segment is matched against the matched entry's
                        // children, starting from the first.
                        childPaths = entry.getChildPaths();
                        if (!childPaths.isEmpty()) {
                            entry = childPaths.get(childIdx = 0);
                            continue;
                        }
                        // Segments remain but the matched entry has no children. Stop and return
                        // what was collected, which at this point is always empty.
                        break;
                    }
                    // Not a match, get the next path, or if we're at the end of
                    // the list already exit.
                    if (childIdx < childPaths.size() - 1) {
                        entry = childPaths.get(++childIdx);
                        continue;
                    }
                    // No sibling matched the current segment, so the walk ends.
                    break;
                }
            }
            return descendants;
        }

        /**
         * Definition of a cursor bundle extra parameter.
         */
        public static class CursorBundleParamEntry {
            private final String mParamName;
            private final CursorBundleParam mParamInfo;

            /**
             * The constructor
             *
             * @param paramName The name of the parameter
             * @param paramInfo The CursorBundleParam definition
             */
            public CursorBundleParamEntry(String paramName, CursorBundleParam paramInfo) {
                mParamName = paramName;
                mParamInfo = paramInfo;
            }

            /**
             * Get the name of the cursor bundle parameter
             *
             * @return The string for the parameter name
             */
            public String getName() {
                return mParamName;
            }

            /**
             * Get the supported type of the parameter
             *
             * @return The type of the parameter
             */
            public int getType() {
                return mParamInfo.type();
            }

            /**
             * Check if the parameter is mandatory or not.
             *
             * @return <code>true</code> if required, <code>false</code> otherwise.
             */
            public boolean isRequired() {
                return mParamInfo.required();
            }
        }

        /**
         * Definition of a query parameter.
         */
        public static class QueryParamEntry {
            private final String mParamName;
            private final QueryParam mParamInfo;

            /**
             * The constructor
             *
             * @param paramName The name of the parameter
             * @param paramInfo The QueryParam definition
             */
            public QueryParamEntry(String paramName, QueryParam paramInfo) {
                mParamName = paramName;
                mParamInfo = paramInfo;
            }

            /**
             * Get the name of the query parameter
             *
             * @return The string for the parameter name
             */
            public String getName() {
                return mParamName;
            }

            /**
             * Get the supported type of the parameter
             *
             * @return The type of the parameter
             */
            public int getType() {
                return mParamInfo.type();
            }

            /**
             * Check if the parameter is mandatory or not.
             *
             * @return <code>true</code> if required, <code>false</code> otherwise.
             */
            public boolean isRequired() {
                return mParamInfo.required();
            }
        }

        /**
         * Definition of a cursor column.
         */
        public static class ColumnEntry {
            private final String mColumnName;
            private final Column mColumnInfo;

            /**
             * The constructor
             *
             * @param columnName The name of the column
             * @param columnInfo The Column Annotation definition
             */
            public ColumnEntry(String columnName, Column columnInfo) {
                mColumnName = columnName;
                mColumnInfo = columnInfo;
            }

            /**
             * Get the name of the string column
             *
             * @return The string for the column name
             */
            public String getName() {
                return mColumnName;
            }

            /**
             * Get the data type supported
             *
             * @return The type of the column
             */
            public int getType() {
                return mColumnInfo.type();
            }
        }
    }

    /**
     * Exception that is thrown when an error is found while parsing the definition.
     */
    public static class MetadataParseException extends Exception {
        /**
         * A MetadataParseException is thrown if there is a syntax error in the definition.
         *
         * @param msg The message to display
         */
        public MetadataParseException(String msg) {
            super(msg);
        }
    }
}
