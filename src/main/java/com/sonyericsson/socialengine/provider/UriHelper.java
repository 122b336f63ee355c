package com.sonyericsson.socialengine.provider;

import android.content.UriMatcher;
import android.net.Uri;

import com.sonyericsson.socialengine.api.metadata.MetadataReader;
import com.sonyericsson.socialengine.api.metadata.MetadataReader.PathEntry;
import com.sonyericsson.socialengine.api.metadata.Path;
import com.sonyericsson.socialengine.utils.Logging;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * UriHelper is a helper class that checks whether requested Uris are valid
 * and supported.
 *
 */
public final class UriHelper {

    /**
     * Operation codes as single bits. Each code gets its own UriMatcher, and the switch in
     * getMatchesFromPathEntry decides which path forms each one accepts.
     */
    static final int[] ALL_OPERATIONS = new int[] {
        Path.QUERY, Path.INSERT, Path.DELETE, Path.UPDATE, Path.OPEN_FILE_READ, Path.OPEN_FILE_WRITE,
        Path.CALL
    };

    private UriMatcher mHasMatchMatcher;

    private Map<MetadataReader.PathEntry, List<String>> mUnsupportedQueryParams;
    private final Map<Integer, UriMatcher> mOperationToUriMatcher;
    private final Map<Integer, Map<Integer, List<PathEntry>>> mOperationToCodeToPathEntryList;

    /**
     * Constructor taking a list of paths which are supported.
     *
     * @param schema a list of all paths for the connector
     * @param authority the authority for the provider in the implementation
     * @param supportedSources a set of the supported sources of the implementation.
     */
    public UriHelper(final List<PathEntry> schema, final String authority,
            final Set<PathEntry> supportedSources) {
        this(schema, authority, supportedSources, null);
    }

    /**
     * Constructor taking a list of paths which are supported.
     *
     * @param schema a list of all paths for the connector
     * @param authority the authority for the provider in the implementation
     * @param supportedSources a set of the supported sources of the implementation.
     * @param notSupportedQueryParams the QueryParams per path that we do not support, may be null
     */
    public UriHelper(final List<PathEntry> schema, final String authority,
            final Set<PathEntry> supportedSources, final Map<PathEntry, List<String>> notSupportedQueryParams) {

        // An empty map lets isQueryParamSupported call get() without a null check.
        if (notSupportedQueryParams == null) {
            mUnsupportedQueryParams = Collections.<PathEntry, List<String>>emptyMap();
        } else {
            mUnsupportedQueryParams = notSupportedQueryParams;
        }

        // Every pattern is registered here with code 1, so hasMatch can test for a positive result
        // against NO_MATCH (-1).
        mHasMatchMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mOperationToUriMatcher = new HashMap<Integer, UriMatcher>();
        mOperationToCodeToPathEntryList = new HashMap<Integer, Map<Integer, List<PathEntry>>>();

        /*
         * We have one UriMatcher per operation. A UriMatcher maps an Uri to an
         * int (which we call match code). The match code is then used to look
         * up the PathEntry. Every operation needs a different URI Matcher since
         * some paths might belong to some operation but not others. Each of
         * these UriMatchers have a separate map that maps the match codes to
         * PathEntrys. It is the same as the match code int, that is returned
         * when using the UriMatcher. For each uri there is a storage (a
         * PathEntry List).
         */

        // This is just to get something that can match every Uri that
        // has been added to any of the operation matchers.
        final Set<String> uriSet = new HashSet<String>();
        final UriMatcher hasMatchMatcher = mHasMatchMatcher;

        for (final int operation : ALL_OPERATIONS) {
            final Map<String, List<PathEntry>> matchesFromPathEntry = getMatchesFromPathEntry(null, schema, operation, supportedSources);
            final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

            final Set<String> uris = matchesFromPathEntry.keySet();
            final Map<Integer, List<PathEntry>> pathEntriesForOperation = new HashMap<Integer, List<PathEntry>>();
            for (final String uri : uris) {
                /*
                 * For each Uri we add the Uri to the corresponding UriMatcher.
                 * Each pattern is added only once to the has-match matcher.
                 */
                final List<PathEntry> matchFromPathEntry = matchesFromPathEntry.get(uri);
                // Codes are the map size before the put, so they run 0, 1, 2, ... for each
                // operation. Because 0 is a valid code, match() compares against NO_MATCH rather
                // than testing for > 0.
                final int code = pathEntriesForOperation.size();
                pathEntriesForOperation.put(code, matchFromPathEntry);

                matcher.addURI(authority, uri, code);

                // uriSet is shared across all operations, so a pattern used by several operations
                // is added to the has-match matcher only once.
                if (uriSet.add(uri)) {
                    hasMatchMatcher.addURI(authority, uri, 1);
                }
            }

            mOperationToUriMatcher.put(operation, matcher);
            mOperationToCodeToPathEntryList.put(operation, pathEntriesForOperation);
        }
    }

    /*
     * The path entry tree might be large, but what we need is a matcher that
     * maps a path and a set of supported children to an uri pattern, that then
     * can be used by the uri matcher.
     * 
     * So instead we collect all children with the same path in to a list for
     * each uri.
     * 
     * The list will exclude all paths that are not supported for the operation
     * the matcher gets created for.
     * 
     * Will need to check version later when matching.
     */
    private Map<String, List<PathEntry>> getMatchesFromPathEntry(final String predecessorPath, final List<PathEntry> paths,
            final int operation, final Set<PathEntry> supportedSources) {
        final Map<String, List<PathEntry>> matches = new HashMap<String, List<PathEntry>>();
        String basePath = "";
        if (predecessorPath != null) {
            basePath = predecessorPath + "/";
        }

        for (final PathEntry pathEntry : paths) {
            final String pathToThisEntry = basePath + pathEntry.getName();
            String pathToThisEntryWithId = null;
            final int cardinality = pathEntry.getCardinality();

            if (cardinality == 4) {
                pathToThisEntryWithId = pathToThisEntry + "/*";
            }

            String childPathPrefix;
            if (cardinality == 4) {
                childPathPrefix = pathToThisEntryWithId;
            } else {
                childPathPrefix = pathToThisEntry;
            }

            // Recurse
            final Map<String, List<PathEntry>> matchesFromChildPathEntry = getMatchesFromPathEntry(childPathPrefix,
                    pathEntry.getChildPaths(), operation, supportedSources);
            final Set<Map.Entry<String, List<PathEntry>>> entrySet = matchesFromChildPathEntry.entrySet();
            for (final Map.Entry<String, List<PathEntry>> entry : entrySet) {
                final String path = entry.getKey();
                // Patterns from different subtrees that build the same string share one list.
                final List<PathEntry> entriesAlreadyAdded = getEntryListForPath(matches, path);

                final List<PathEntry> entriesToAdd = entry.getValue();
                entriesAlreadyAdded.addAll(entriesToAdd);
            }

            // An entry is registered only if it supports this operation and is in
            // supportedSources.
            if (pathEntry.isSupported(operation)) {

                final Set<PathEntry> supportedSet = supportedSources;
                if (supportedSet.contains(pathEntry)) {

                    final Comparator<PathEntry> comparator = new Comparator<PathEntry>() {

                        @Override
                        public int compare(final PathEntry pe1, final PathEntry pe2) {
                            // Sorts by fromVersion in descending order. For example, versions 1,
                            // 3, 2 become 3, 2, 1.
                            return pe2.getFromVersion() - pe1.getFromVersion();
                        }
                    };

                    boolean singleView = false;
                    boolean update = false;
                    switch (operation) {
                        case Path.QUERY:
                        case Path.DELETE:
                        case Path.UPDATE:
                        case Path.CALL:
                            // Both single and multiple view
                            update = true;
                            singleView = true;
                            break;
                        case Path.INSERT:
                            // Only multiple view
                            update = true;
                            singleView = false;
                            break;
                        case Path.OPEN_FILE_READ:
                        case Path.OPEN_FILE_WRITE:
                            // Only single view
                            update = false;
                            singleView = true;
                            break;
                        // For any other operation, both flags stay false. A cardinality-4 entry
                        // then gets no pattern, while other entries still get their plain path.
                        default:
                            break;
                    }

                    // Add the plain path unless the entry has many items and the operation is single item only
                    if (cardinality != 4 || update) {

                        // get the pathEntry list
                        final List<PathEntry> pathEntrylist = getEntryListForPath(matches, pathToThisEntry);

                        // add the entry
                        pathEntrylist.add(pathEntry);

                        // keep the highest version first
                        Collections.sort(pathEntrylist, comparator);

                    }

                    if (cardinality == 4 && singleView) {
                        final String singleViewPath = pathToThisEntry + "/*";
                        final List<PathEntry> pathEntrylist = getEntryListForPath(matches, singleViewPath);
                        pathEntrylist.add(pathEntry);
                        Collections.sort(pathEntrylist, comparator);
                    }
                }
            }
        }

        return matches;
    }

    /**
     * Creates the list the first time a path is seen, so callers can always add to the returned
     * list.
     */
    private List<PathEntry> getEntryListForPath(final Map<String, List<PathEntry>> matches,
            final String pathToThisEntry) {
        if (!matches.containsKey(pathToThisEntry)) {
            matches.put(pathToThisEntry, new ArrayList<PathEntry>());
        }
        final List<PathEntry> entries = matches.get(pathToThisEntry);
        return entries;
    }

    /**
     * Checks if the {@code uri} is in one of the operation UriMatchers.
     *
     * @param uri the uri to check for
     * @return true if the uri is in one of the operation UriMatchers
     */
    public boolean hasMatch(final Uri uri) {
        // Registered codes are always 1, and NO_MATCH is -1.
        return (mHasMatchMatcher.match(uri) > 0);
    }

    /**
     * Matches an Uri for a specific operation and version.
     *
     * @param uri requested uri.
     * @param operation the operation the uri matching was requested for.
     * @param version the version that knowledge should be tested against.
     * @return the Id value of the uri and the associated PathEntry. The version is guaranteed to match.
     */
    public MatchInfo match(final Uri uri, final int operation, final int version) {
        // operation must be one of ALL_OPERATIONS. For any other value get() returns null and the
        // match call fails.
        final UriMatcher uriMatcher = mOperationToUriMatcher.get(operation);
        final int match = uriMatcher.match(uri);

        /**
         * If we find a valid match we select the last match (the one that has
         * the highest version number)
         */
        if (match != UriMatcher.NO_MATCH) {

            final Map<Integer, List<PathEntry>> codeToPathEntryList = mOperationToCodeToPathEntryList.get(operation);

            final List<PathEntry> pl = codeToPathEntryList.get(match);

            // We need to search for the highest version number
            MatchInfo matchingPe = null;
            // Starting at -1 means the first entry not above the requested version is accepted.
            int lastFittningVersion = -1;
            // Iterate over all entrys that match the Uri
            for (final PathEntry pe : pl) {

                final int fromVersion = pe.getFromVersion();
                // Only if the pe version number is not above the requested version
                // and not lower than the current last fitting number, we add it.
                if (fromVersion <= version && fromVersion >= lastFittningVersion) {

                    // The last segment equals the entry name for a list URI ("items"), giving a
                    // null id. For "items/42" the id is "42".
                    final String id = uri.getLastPathSegment();
                    String realId = null;
                    if (!pe.getName().equals(id)) {
                        realId = id;
                    }
                    boolean accept = true;

                    // Check if all required query parameters was apropriately
                    // set
                    for (final PathEntry.QueryParamEntry qpe : pe.getQueryParams()) {
                        if (qpe.isRequired()
                                && uri.getQueryParameter(qpe.getName()) == null) {
                            accept = false;
                            Logging.logE(MessageFormat.format("The uri {0} matched but missing required QueryParam, {1}",
                                    uri, qpe.getName()));
                            break;
                        }
                    }

                    // A missing required query parameter stops the search
                    if (!accept) {
                        // The search stops, but an entry accepted earlier is still returned.
                        break;
                    }

                    matchingPe = new MatchInfo(realId, pe);
                    lastFittningVersion = fromVersion;

                    // If this is the version that we are searching for we
                    // can stop searching
                    if (fromVersion == version) {
                        break;
                    }

                }
            }
            // Null here means no entry had a version at or below the requested one, or the first
            // entry tried lacked a required query parameter.
            if (matchingPe == null) {
                Logging.logE(MessageFormat.format("The uri {0} matched but no version was lower or equal than {1}",
                        uri, version));
            }
            return matchingPe;
        }
        return null;
    }

    /**
     * Checks if an operation is supported for a given path.
     *
     * @param operation the operation to check for
     * @param path the path to check it for
     * @return true if the operation is supported (and also the path is)
     */
    public boolean isOperationSupported(final int operation, final PathEntry path) {
        // Same precondition as match(): an operation outside ALL_OPERATIONS gives a null map here.
        final Map<Integer, List<PathEntry>> codeToPathEntryList = mOperationToCodeToPathEntryList.get(operation);

        boolean found = false;

        final Set<Map.Entry<Integer, List<PathEntry>>> entrySet = codeToPathEntryList.entrySet();
        for (final Map.Entry<Integer, List<PathEntry>> entry : entrySet) {
            final List<PathEntry> pathes = entry.getValue();

            // Checks the entry itself, so a path counts as supported if it is registered under any
            // pattern for the operation.
            if (pathes.contains(path)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Object includes information regarding the match of an Uri.
     *
     */
    public static final class MatchInfo {

        private final String mId;

        private final PathEntry mPathEntry;

        /**
         * Create a MatchInfo.
         *
         * @param realId the view uri id. Can be null for uris causing listviews
         * @param pathEntry the pathEntry.
         */
        public MatchInfo(final String realId, final PathEntry pathEntry) {
            mId = realId;
            mPathEntry = pathEntry;
        }

        /**
         * Gets the path entry.
         *
         * @return PathEntry the path entry.
         */
        public PathEntry getPathEntry() {
            return mPathEntry;
        }

        /**
         * Tells if this will cause listview or a single row view.
         *
         * @return boolean true if single row, else false.
         *
         */
        public boolean isSingleRow() {
            // The id is set only when the last path segment differs from the entry name.
            return mId != null;
        }

        /**
         * Gets the id.
         *
         * @return String the id.
         */
        public String getId() {
            return mId;
        }
    }

    /**
     * Checks if a query parameter {@code qp} is supported for a given PathEntry {@code pe}
     * @param pe the path entry to check
     * @param qp the name of the query parameter
     * @return whether the queryParam is supported or not.
     */
    public boolean isQueryParamSupported(final PathEntry pe, final String qp) {
        boolean supported = true;
        // A path with no entry in the map is limited only by the query params it declares.
        List<String> size = mUnsupportedQueryParams.get(pe);
        if (size != null) {
            if (size.contains(qp)) {
                supported = false;
            } else {
                supported = true;
            }
        }

        // A parameter must be both not excluded for this path and declared by the path itself.
        return supported && pe.hasQueryParam(qp);
    }

}
