/*
 * Reads a capabilities XML document from a pull parser and turns it into three results: the set of
 * supported path entries, a map from path entry to unsupported query parameters, and the list of
 * declared API classes. getSupportedPathsAndApis calls parseXml first. parseXml maps each
 * supported root path name to its unsupported sub-paths and collects parameters marked
 * unsupported. extractSupportedPaths then walks the given root entries and prunes unsupported
 * subtrees recursively through addSupportedPaths, and addUnsupportedParams resolves each
 * unsupported parameter to concrete entries. Failures surface as ParseError or PathError carrying
 * an integer code.
 */
package com.sonyericsson.socialengine.api;

import android.text.TextUtils;
import android.util.Pair;

import com.sonyericsson.socialengine.api.metadata.Api;
import com.sonyericsson.socialengine.api.metadata.MetadataReader.PathEntry;
import com.sonyericsson.socialengine.utils.Logging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Contains help methods for parsing capabilities
 */
public final class Capabilities {
    /**
     * Element and attribute names the parser recognizes; any other element is treated as unknown
     * and must be closed in the order it was opened.
     */
    private static final String XML_ELEMENT_CAPABILITIES = "capabilities";
    private static final String XML_ELEMENT_SUPPORTED = "supported";
    private static final String XML_ELEMENT_UNSUPPORTED = "unsupported";
    private static final String XML_ELEMENT_PARAM = "param";

    private static final String XML_ATTRIBUTE_API = "api";
    private static final String XML_ATTRIBUTE_PATH = "path";
    private static final String XML_ATTRIBUTE_NAME = "name";
    private static final String XML_ATTRIBUTE_SUPPORTED = "supported";

    /**
     * Do not allow any instances of this class
     */
    private Capabilities() {

    }

    /**
     * Parses the input capabilities data and creates a new collection of
     * supported paths and supported api classes.
     *
     * @return PathsAndApis
     * @throws ParseError
     *             if caught IOException or XmlPullParserException or if
     *             unexpected element is found or if capability xml is
     *             malformed.
     * @throws PathError if caught PathError when building supported paths.
     */
    @SuppressWarnings("javadoc")
    public static PathsAndApis getSupportedPathsAndApis(XmlPullParser capabilitiesParser,
            List<PathEntry> apiRootPaths)
            throws ParseError, PathError {
        // Parsing must come first because both path extraction and parameter resolution read its
        // result.
        final ParseResult parseResult = parseXml(capabilitiesParser);
        final Set<PathEntry> supportedPaths = extractSupportedPaths(parseResult, apiRootPaths);

        // Get the top level unsupported list and add child paths
        final Map<String, List<Pair<String, String>>> unsupportedParams =
                parseResult.getUnsupportedParams();
        // Keys are compared by object identity, so the same PathEntry instances taken from the
        // supported set and their descendants must be used to look values up later.
        final Map<PathEntry, List<String>> paramsMap =
                new IdentityHashMap<PathEntry, List<String>>();

        // Every supported path except meta_data must belong to one of the declared api classes
        for (PathEntry supportedPath : supportedPaths) {
            final Class<?> api = supportedPath.getApi();
            // An entry named "meta_data" passes even when its API class was not declared in the
            // capabilities element.
            if (!parseResult.getApiClasses().contains(api) &&
                    !"meta_data".equals(supportedPath.getName())) {
                throw new ParseError(ParseError.UNEXPECTED_CLASS);
            }
            // The lookup uses the entry's name, which matches the path attribute of a supported
            // element, because parseXml keyed the parameter map by that string.
            List<Pair<String, String>> params = unsupportedParams.get(supportedPath.getName());
            if (null != params && !params.isEmpty()) {
                addUnsupportedParams(paramsMap, params, supportedPath);
            }
        }
        return new PathsAndApis(supportedPaths, paramsMap, parseResult.getApiClasses());
    }

    /**
     * Parses capabilities xml.
     *
     * @param parser
     *            the parser
     * @return the parse result.
     * @throws ParseError
     *             on failure.
     */
    private static final ParseResult parseXml(final XmlPullParser parser) throws ParseError {
        // Set on the capabilities end tag; the loop stops there, so nothing after that tag is
        // read.
        boolean capabilitiesFound = false;
        // Maps each supported path to the unsupported sub-path strings listed under it; an empty
        // list means the whole path is supported.
        Map<String, List<String>> parseTree = new HashMap<String, List<String>>();
        // Maps each supported path to (path, parameter name) pairs for parameters marked
        // unsupported inside that supported element.
        Map<String, List<Pair<String, String>>> unsupportedParameters =
                new HashMap<String, List<Pair<String, String>>>();
        // Stays null until the capabilities start tag is read, which is how supported, unsupported
        // and param elements before it are rejected.
        List<Class<?>> apiClasses = null;
        // Unknown tags are pushed on start and must match on end
        Stack<String> stack = new Stack<String>();
        // Path of the currently open supported element, or null between them; a non-null value on
        // a new supported start tag means nesting and is rejected.
        String supportedPath = null;
        // Collects unsupported parameters for the open supported element and is flushed into the
        // map on its end tag.
        List<Pair<String, String>> tmpParamList = null;

        try {
            // Starts from the parser's current event, not necessarily the start of the document.
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT && !capabilitiesFound) {
                switch (event) {
                    case XmlPullParser.END_TAG:
                        final String endTagName = parser.getName();
                        if (endTagName.equals(XML_ELEMENT_CAPABILITIES)) {
                            capabilitiesFound = true;
                        } else if (endTagName.equals(XML_ELEMENT_SUPPORTED)) {
                            // Only non-empty lists are stored, so a supported element without
                            // unsupported parameters leaves no key in the map.
                            if (tmpParamList != null && !tmpParamList.isEmpty()) {
                                unsupportedParameters.put(supportedPath, tmpParamList);
                                tmpParamList = null;
                            }
                            supportedPath = null;
                        } else if (endTagName.equals(XML_ELEMENT_UNSUPPORTED)) {
                            // Tag already handled on start
                        } else if (endTagName.equals(XML_ELEMENT_PARAM)) {
                            // Tag already handled on start
                        } else {
                            // Unknown elements must close in reverse order of opening; for
                            // example, <a><b></a> pops "b" against "a" and fails with
                            // INVALID_SCHEMA.
                            final String value = stack.pop();
                            if (!endTagName.equals(value)) {
                                Logging.logE("Malformed capabilites xml");
                                throw new ParseError(ParseError.INVALID_SCHEMA);
                            }
                        }
                        break;
                    case XmlPullParser.START_TAG:
                        final String startTagName = parser.getName();
                        if (XML_ELEMENT_SUPPORTED.equals(startTagName)) {
                            if (apiClasses == null || supportedPath != null) {
                                throw new ParseError(ParseError.INVALID_SCHEMA);
                            }
                            supportedPath = parser.getAttributeValue(null, XML_ATTRIBUTE_PATH);
                            if (supportedPath == null) {
                                throw new ParseError(ParseError.INVALID_SCHEMA);
                            }
                            // Each supported element starts with an empty unsupported list; if the
                            // same path appears twice, the later element's list replaces the
                            // earlier one.
                            parseTree.put(supportedPath, new ArrayList<String>());
                        } else if (XML_ELEMENT_UNSUPPORTED.equals(startTagName)) {
                            if (apiClasses == null || supportedPath == null) {
                                throw new ParseError(ParseError.INVALID_SCHEMA);
                            }
                            final String currUnsupPath =
                                    parser.getAttributeValue(null, XML_ATTRIBUTE_PATH);
                            if (currUnsupPath == null) {
                                throw new ParseError(ParseError.INVALID_SCHEMA);
                            }
                            // Never null here, because the start tag of the enclosing supported
                            // element already put an entry for supportedPath.
                            List<String> unsupportedList = parseTree.get(supportedPath);
                            unsupportedList.add(currUnsupPath);
                        } else if (XML_ELEMENT_PARAM.equals(startTagName)) {
                            if (apiClasses == null || supportedPath == null) {
                                throw new ParseError(ParseError.INVALID_SCHEMA);
                            }
                            final String paramName =
                                    parser.getAttributeValue(null, XML_ATTRIBUTE_NAME);
                            final String paramSupported =
                                    parser.getAttributeValue(null, XML_ATTRIBUTE_SUPPORTED);
                            String paramPathEntry =
                                    parser.getAttributeValue(null, XML_ATTRIBUTE_PATH);
                            if (paramName == null) {
                                throw new ParseError(ParseError.INVALID_SCHEMA);
                            }
                            // Example: inside supported path "album", a param with path "photos"
                            // and name "q" is stored as ("album/photos", "q"); without a path
                            // attribute it is stored as ("album", "q").
                            if (paramPathEntry == null) {
                                paramPathEntry = supportedPath;
                            } else {
                                paramPathEntry = supportedPath + "/" + paramPathEntry;
                            }
                            // Boolean.parseBoolean is true only for "true" in any case, so a value
                            // such as "no" or "1" marks the parameter unsupported, while a missing
                            // attribute means it is supported.
                            if ((paramSupported == null || Boolean.parseBoolean(paramSupported))) {
                                // supported, nothing to store
                            } else {
                                // not supported, store in map
                                if (tmpParamList == null) {
                                    tmpParamList = new ArrayList<Pair<String, String>>();
                                }
                                tmpParamList.add(Pair.create(paramPathEntry, paramName));
                            }

                        } else if (XML_ELEMENT_CAPABILITIES.equals(startTagName)) {
                            // A comma-separated list of fully qualified class names, split without
                            // trimming; each name is resolved by Class.forName.
                            final String apis = parser.getAttributeValue(null, XML_ATTRIBUTE_API);
                            if (apis == null) {
                                throw new ParseError(ParseError.INVALID_SCHEMA);
                            }
                            apiClasses = new ArrayList<Class<?>>();
                            // Becomes true when any listed name fails to resolve to a class; such
                            // names are otherwise ignored.
                            boolean otherApi = false;

                            for (String api : apis.split(",")) {
                                try {
                                    final Class<?> cls = Class.forName(api);
                                    apiClasses.add(cls);
                                } catch (ClassNotFoundException e) {
                                    otherApi = true;
                                }
                            }

                            // A sole PluginProviderApi, with no unknown apis listed, is
                            // reported as AlbumPluginApi.
                            if (!otherApi && (apiClasses.size() == 1) &&
                                    apiClasses.get(0).equals(PluginProviderApi.class)) {
                                // Example: api set to the PluginProviderApi class name alone
                                // yields [AlbumPluginApi], but adding a second, unresolvable name
                                // keeps PluginProviderApi as listed.
                                apiClasses.set(0, AlbumPluginApi.class);
                            }

                            // Fails with UNEXPECTED_CLASS if no name resolved at all, or if any
                            // resolved class lacks the Api annotation.
                            if (apiClasses.isEmpty()) {
                                throw new ParseError(ParseError.UNEXPECTED_CLASS);
                            } else {
                                for (Class<?> apiClass : apiClasses) {
                                    if (!apiClass.isAnnotationPresent(Api.class)) {
                                        throw new ParseError(ParseError.UNEXPECTED_CLASS);
                                    }
                                }
                            }
                        } else {
                            // Only the unknown element's name is tracked; known elements nested
                            // inside it are still processed as usual.
                            Logging.logI("Found unknown tag '" + startTagName + "'");
                            stack.push(startTagName);
                        }
                        break;
                }
                event = parser.next();
            }
        } catch (IOException e) {
            // Both I/O and XML errors become READ_FAILURE, and the original exception is not kept.
            throw new ParseError(ParseError.READ_FAILURE);
        } catch (XmlPullParserException e) {
            throw new ParseError(ParseError.READ_FAILURE);
        }
        // A document that parses but never opens a capabilities element is rejected.
        if (apiClasses == null) {
            throw new ParseError(ParseError.INVALID_SCHEMA);
        }
        return new ParseResult(parseTree, apiClasses, unsupportedParameters);
    }

    /**
     * Creates a {@link Set} with the supported {@link PathEntry} instances reachable from all
     * the root paths of all the API classes.
     *
     * @param parseResult
     *            the parseresult.
     * @param apiRootPaths
     *            a list of all rootpaths for all apies to check
     * @return a set with all supported paths
     * @throws PathError
     */
    private static Set<PathEntry> extractSupportedPaths(
            final ParseResult parseResult, final List<PathEntry> apiRootPaths)
            throws PathError {
        // For each supported path name, only the first root entry with that name is expanded, and
        // names with no matching root entry are dropped without error.
        final Map<String, List<String>> parseTree = parseResult.getParseTree();
        final Set<PathEntry> supportedPaths = new HashSet<PathEntry>();
        for (Map.Entry<String, List<String>> entry : parseTree.entrySet()) {
            final String rootPath = entry.getKey();
            for (PathEntry api : apiRootPaths) {
                if (api.getName().equals(rootPath)) {
                    addSupportedPaths(supportedPaths, api, entry.getValue());
                    break;
                }
            }
        }
        return supportedPaths;
    }

    /**
     * Adds unsupported params to the map.
     *
     * @param paramsMap
     *            map to add params to.
     * @param params
     *            params parsed from capabilities
     * @param entry
     *            path entry
     * @throws PathError
     */
    private static void addUnsupportedParams(Map<PathEntry, List<String>> paramsMap,
            List<Pair<String, String>> params, PathEntry entry) throws PathError {
        // Each pair's path either equals the entry's own name, meaning the parameter is on the
        // entry itself, or has a "/" followed by a descendant path below the entry.
        for (Pair<String, String> p : params) {
            final String path = p.first;
            final String param = p.second;
            List<String> list;
            if (entry.getName().equals(path)) {
                // The parameter must exist on the entry; otherwise the whole call fails with
                // BAD_UNSUPPORTED_PARAM.
                if (!entry.hasQueryParam(param)) {
                    throw new PathError(PathError.BAD_UNSUPPORTED_PARAM);
                }
                list = paramsMap.get(entry);
                if (null == list) {
                    List<String> paramList = new ArrayList<String>();
                    paramList.add(param);
                    paramsMap.put(entry, paramList);
                } else {
                    list.add(param);
                }
            } else {
                // Example: for entry "album" and the pair ("album/photos", "q"), childPath is
                // "photos"; every descendant returned for it that has query parameter "q" gets "q"
                // in its list, and the call fails if none is returned or none has "q".
                if (path.indexOf('/') > -1) {
                    final String childPath = path.substring(path.indexOf('/') + 1);
                    final List<PathEntry> pes = entry.getDescendants(childPath);
                    if (pes.isEmpty()) {
                        throw new PathError(PathError.BAD_UNSUPPORTED_PARAM);
                    }
                    boolean found = false;
                    for (PathEntry pe : pes) {
                        if (pe.hasQueryParam(param)) {
                            found = true;
                            list = paramsMap.get(pe);
                            if (null == list) {
                                List<String> paramList = new ArrayList<String>();
                                paramList.add(param);
                                paramsMap.put(pe, paramList);
                            } else {
                                list.add(param);
                            }
                        }
                    }
                    if (!found) {
                        throw new PathError(PathError.BAD_UNSUPPORTED_PARAM);
                    }
                } else {
                    // A path without "/" that differs from the entry's name cannot name a
                    // descendant, so it is rejected.
                    throw new PathError(PathError.BAD_UNSUPPORTED_PARAM);
                }
            }
        }
    }

    /**
     * Adds the supported paths.
     *
     * @param supportedPaths
     *            the collection to hold all supported paths
     * @param pathEntry
     *            the pathentry instance to start from
     * @param unsupportedPaths
     *            a list of all unsupported paths
     * @throws PathError
     *             on failure
     */
    private static void addSupportedPaths(final Set<PathEntry> supportedPaths,
            final PathEntry pathEntry, final List<String> unsupportedPaths) throws PathError {
        // Special case: if the only unsupported path is exactly this entry's name, the entry is
        // added but none of its children are visited.
        if (unsupportedPaths.size() == 1) {
            final String[] pathSegmenets = unsupportedPaths.get(0).split("/");
            if (pathSegmenets.length == 1 && pathSegmenets[0].equals(pathEntry.getName())) {
                supportedPaths.add(pathEntry);
                return;
            }
        }

        // The entry itself is always added; unsupported paths only prune its children.
        supportedPaths.add(pathEntry);
        // Decremented once for each unsupported path that matches a child, so a non-zero value at
        // the end means some path named no child.
        int nbrOfUnsupportPathsLeft = unsupportedPaths.size();
        childLoop:
        for (PathEntry childEntry : pathEntry.getChildPaths()) {
            final List<String> unsupportedPathsTargetingThisChild = new ArrayList<String>();
            for (String s : unsupportedPaths) {
                // Example: at root "album" with unsupported ["photos/comments", "videos"], child
                // "photos" is recursed with ["comments"], child "videos" and its subtree are
                // skipped, and other children are recursed with an empty list, which adds their
                // whole subtree.
                final String[] pathSegmenets = s.split("/");
                if (pathSegmenets.length > 1) {
                    final String curSegment = pathSegmenets[0];
                    if (curSegment.equals(childEntry.getName())) {
                        final String unsupportedChildPath =
                                TextUtils.join("/", Arrays.copyOfRange(pathSegmenets, 1,
                                        pathSegmenets.length));
                        nbrOfUnsupportPathsLeft--;
                        unsupportedPathsTargetingThisChild.add(unsupportedChildPath);
                    }
                } else if (pathSegmenets.length == 1) {
                    final String curSegment = pathSegmenets[0];
                    if (curSegment.equals(childEntry.getName())) {
                        // The whole child is unsupported, skip it
                        nbrOfUnsupportPathsLeft--;
                        continue childLoop;
                    }
                } else {
                    // Reached only when split returns an empty array, as for a path made only of
                    // slashes such as "/".
                    throw new PathError(PathError.BAD_UNSUPPORTED_PATH);
                }
            }
            addSupportedPaths(supportedPaths, childEntry, unsupportedPathsTargetingThisChild);
        }
        // Leftover unsupported paths are only logged; they do not fail the parse.
        if (nbrOfUnsupportPathsLeft != 0) {
            Logging.logW("Unknown unsupported path found");
        }
    }

    /**
     * Thrown by parsing: READ_FAILURE for I/O or XML errors, INVALID_SCHEMA for misplaced or
     * incomplete elements, and UNEXPECTED_CLASS for missing, unresolvable or unannotated API
     * classes.
     */
    public final static class ParseError extends Exception {
        private static final long serialVersionUID = -6369009073292764253L;
        public static final int READ_FAILURE = 1;
        public static final int INVALID_SCHEMA = 2;
        public static final int UNEXPECTED_CLASS = 3;
        private final int mErrorCode;

        public ParseError(int errorCode) {
            mErrorCode = errorCode;
        }

        public int getErrorCode() {
            return mErrorCode;
        }
    }

    /**
     * Thrown while building paths: BAD_UNSUPPORTED_PATH for a path that splits into no segments,
     * and BAD_UNSUPPORTED_PARAM for a parameter that cannot be matched to an entry.
     */
    public final static class PathError extends Exception {
        private static final long serialVersionUID = -6369009073292764253L;
        public static final int BAD_ROOT_PATH = 1;
        public static final int BAD_UNSUPPORTED_PATH = 2;
        public static final int BAD_UNSUPPORTED_PARAM = 3;
        private final int mErrorCode;

        public PathError(int errorCode) {
            mErrorCode = errorCode;
        }

        public int getErrorCode() {
            return mErrorCode;
        }
    }


    /**
     * Parse result consists of the parse tree, all implemented api classes and map of unsupported
     * params
     */
    public final static class ParseResult {
        /**
         * Supported path name to its unsupported sub-paths, as built by parseXml.
         */
        private final Map<String, List<String>> mParseTree;
        private final List<Class<?>> mApiClasses;
        /**
         * Supported path name to (path, parameter name) pairs of unsupported parameters.
         */
        private final Map<String, List<Pair<String, String>>> mParams;

        public final Map<String, List<String>> getParseTree() {
            // Only the map is wrapped as read-only; the lists inside it are the same objects
            // parseXml filled.
            return Collections.unmodifiableMap(mParseTree);
        }

        public final List<Class<?>> getApiClasses() {
            return Collections.unmodifiableList(mApiClasses);
        }

        /**
         * Gets unsupported params mapped from path to param.
         */
        public final Map<String, List<Pair<String, String>>> getUnsupportedParams() {
            return Collections.unmodifiableMap(mParams);
        }


        /**
         * Stores the given collections by reference; only parseXml creates instances.
         */
        private ParseResult(final Map<String, List<String>> parseTree,
                final List<Class<?>> apiClasses,
                final Map<String, List<Pair<String, String>>> unsupportedParams) {
            mParseTree = parseTree;
            mApiClasses = apiClasses;
            mParams = unsupportedParams;
        }
    }

    /**
     * Final result of getSupportedPathsAndApis: pruned supported entries, per-entry unsupported
     * parameter names, and the declared API classes.
     */
    public final static class PathsAndApis {

        private final Set<PathEntry> mSupportedPaths;
        private final List<Class<?>> mApiClasses;
        /**
         * Keys are PathEntry instances compared by identity when the map is the IdentityHashMap
         * built by getSupportedPathsAndApis.
         */
        private Map<PathEntry, List<String>> mUnsupportedParams;


        public final Set<PathEntry> getSupportedPaths() {
            return Collections.unmodifiableSet(mSupportedPaths);
        }

        public final List<Class<?>> getApiClasses() {
            return Collections.unmodifiableList(mApiClasses);
        }

        /**
         * Gets unsupported params mapped from path to param.
         */
        public final Map<PathEntry, List<String>> getUnsupportedParams() {
            return Collections.unmodifiableMap(mUnsupportedParams);
        }

        /**
         * Stores references without copying, so later changes to the passed collections show
         * through the read-only getters.
         */
        public PathsAndApis(final Set<PathEntry> supportedPaths,
                final Map<PathEntry, List<String>> unSupportedParams,
                final List<Class<?>> apiClasses) {
            mSupportedPaths = supportedPaths;
            mApiClasses = apiClasses;
            mUnsupportedParams = unSupportedParams;
        }

        /**
         * Logs all data to logcat.
         */
        public void dump() {
            // Logs supported entries, then each unsupported parameter with its entry's name, then
            // each API class name.
            for (PathEntry pathEntry: mSupportedPaths) {
                Logging.logI("pathEntry: " + pathEntry.getName());
            }
            for (PathEntry pathEntry: mUnsupportedParams.keySet()) {
                for (String str : mUnsupportedParams.get(pathEntry)) {
                    Logging.logI("unsupported param (" + pathEntry.getName() + "): " + str);
                }
            }
            for (Class<?> c: mApiClasses) {
                Logging.logI("apiClass: " + c.getName());
            }
        }
    }
}
