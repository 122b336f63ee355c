/*
 * Turns a capabilities XML document into a tree of path nodes and a list of API classes. It then
 * matches that tree against declared root PathEntries to find which paths, and which of their
 * query parameters, an application supports. parseXml walks pull-parser events and keeps a
 * current-node pointer that descends on each supported start tag and climbs back on its end tag.
 * getSupportedPathsAndApis takes a ParseResult from parseXml or from another builder. It pairs the
 * top-level nodes with root entries by name and walks each matched subtree against the entries'
 * child paths, ignoring unmatched nodes and their subtrees.
 */
package com.sonyericsson.socialengine.api;

import android.util.Pair;

import com.sonyericsson.socialengine.api.metadata.Api;
import com.sonyericsson.socialengine.api.metadata.MetadataReader;
import com.sonyericsson.socialengine.utils.Logging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NewCapabilities {

    private static final String XML_ELEMENT_CAPABILITIES = "capabilities";
    private static final String XML_ELEMENT_SUPPORTED = "supported";
    private static final String XML_ELEMENT_PARAM = "param";

    private static final String XML_ATTRIBUTE_PATH = "path";
    private static final String XML_ATTRIBUTE_NAME = "name";
    private static final String XML_ATTRIBUTE_SUPPORTED = "supported";
    private static final String XML_ATTRIBUTE_API = "api";

    /**
     * A node's value is the path name from its supported element, and the tree root has a null
     * value; params are the names the node reports as supported.
     */
    public static class Node {
        private final String mValue;
        /**
         * Stays null until the first addParams call, so getParams returns null for a node with no
         * supported params.
         */
        private ArrayList<String> mParams;
        /**
         * Null only for the root; addChild sets it so the parser can climb back when a supported
         * element closes.
         */
        private Node mParent;
        private ArrayList<Node> mChildren = new ArrayList<NewCapabilities.Node>();

        public Node(String value) {
            mValue = value;
        }

        public List<Node> getChildren() {
            return mChildren;
        }

        /**
         * Returns the new child so the caller can make it the current node and descend into it.
         */
        public Node addChild(String path) {
            Node child = new Node(path);
            child.mParent = this;
            mChildren.add(child);
            return child;
        }

        public Node getParent() {
            return mParent;
        }

        public String getValue() {
            return mValue;
        }

        public void addParams(String param) {
            if (mParams == null) {
                mParams = new ArrayList<String>();
            }
            mParams.add(param);
        }

        public List<String> getParams() {
            return mParams;
        }
    }

    /**
     * Both fields are null when parseXml reached the end of the input without meeting a
     * capabilities element.
     */
    public static class ParseResult {

        public final Node tree;
        public final List<Class<?>> apis;

        public ParseResult(Node tree, List<Class<?>> apis) {
            this.tree = tree;
            this.apis = apis;
        }
    }

    /**
     * <h1>Throws</h1>
     * <p>
     * {@link Capabilities.ParseError} in case of xml parse errors
     */
    public static Capabilities.PathsAndApis getSupportedPathsAndApis(XmlPullParser xmlParser,
            List<MetadataReader.PathEntry> rootPaths) throws Capabilities.ParseError {
        // A document without a capabilities element yields a null tree, which is turned into a
        // parse error here; the overload below expects a non-null tree.
        ParseResult pr = parseXml(xmlParser);
        if (pr.tree == null) {
            throw new Capabilities.ParseError(2);
        }
        return getSupportedPathsAndApis(pr, rootPaths);
    }

    public static Capabilities.PathsAndApis getSupportedPathsAndApis(ParseResult result,
            List<MetadataReader.PathEntry> rootPaths) throws Capabilities.ParseError {
        Map<MetadataReader.PathEntry, List<String>> unsupportedParams =
                new HashMap<MetadataReader.PathEntry, List<String>>();
        Set<MetadataReader.PathEntry> paths = new HashSet<MetadataReader.PathEntry>();
        // Only the direct children of the tree root are compared with the root entries, and each
        // node uses the first root with the same name.
        List<Node> nodes = result.tree.getChildren();
        for (Node node : nodes) {
            String value = node.getValue();
            for (MetadataReader.PathEntry root : rootPaths) {
                if (value.equals(root.getName())) {
                    addEntries(paths, unsupportedParams, node, root);
                    break;
                }
            }
        }
        return new Capabilities.PathsAndApis(paths, unsupportedParams, result.apis);
    }

    private static void addEntries(Set<MetadataReader.PathEntry> paths,
            Map<MetadataReader.PathEntry, List<String>> unsupportedParams, Node node,
            MetadataReader.PathEntry root) {
        // The caller has already matched the names, so the root entry is recorded before its
        // descendants.
        if (node.getValue().equals(root.getName())) {
            paths.add(root);
            addUnsupportedParams(unsupportedParams, root, node);
        }
        // Each stack entry pairs a node with the PathEntry it matched, so children are compared
        // only with that entry's child paths. For example, if node a matches entry a with child
        // paths b and c, a child node b is added and pushed, while a child node x is skipped with
        // its whole subtree.
        Stack<Pair<NewCapabilities.Node, MetadataReader.PathEntry>> stack =
                new Stack<Pair<NewCapabilities.Node, MetadataReader.PathEntry>>();
        stack.push(Pair.create(node, root));
        while (!stack.isEmpty()) {
            Pair<Node, MetadataReader.PathEntry> pair = stack.pop();
            Node n = pair.first;
            MetadataReader.PathEntry pe = pair.second;
            List<MetadataReader.PathEntry> entries = pe.getChildPaths();
            for (Node child : n.getChildren()) {
                for (MetadataReader.PathEntry entry : entries) {
                    if (child.getValue().equals(entry.getName())) {
                        paths.add(entry);
                        addUnsupportedParams(unsupportedParams, entry, child);
                        stack.push(Pair.create(child, entry));
                        break;
                    }
                }
            }
        }
    }

    private static void addUnsupportedParams(
            Map<MetadataReader.PathEntry, List<String>> unsupportedParams,
            MetadataReader.PathEntry root, Node node) {
        // Every matched entry gets a key, with an empty list when all its query params are
        // supported.
        List<String> params = unsupportedParams.get(root);
        if (params == null) {
            params = new ArrayList<String>();
            unsupportedParams.put(root, params);
        }
        List<String> supportedParams = node.getParams();
        List<MetadataReader.PathEntry.QueryParamEntry> qpe = root.getQueryParams();
        // Example: the entry declares query params p and q and the node lists only p, so q is
        // appended; a node with null params gets both.
        for (MetadataReader.PathEntry.QueryParamEntry qp : qpe) {
            if ((supportedParams == null) || (!supportedParams.contains(qp.getName()))) {
                params.add(qp.getName());
            }
        }
    }

    /**
     * <h1>Throws</h1>
     * <p>
     * {@link Capabilities.ParseError} in case of xml parse errors
     */
    static ParseResult parseXml(XmlPullParser xmlParser) throws Capabilities.ParseError {
        Node root = null;
        Node current = null;
        ArrayList<Class<?>> api = null;
        // Holds the names of unrecognised open tags. While it is non-empty, every start tag, even
        // a known name, is pushed here and its content is ignored, so capabilities must not sit
        // inside an unknown element.
        Stack<String> unknownTags = new Stack<String>();
        // Set when capabilities closes; nothing after that end tag is read.
        boolean hasExecuted = false;

        try {
            // Starts from the parser's current event, and events other than start and end tags
            // fall through the switch.
            int eventType = xmlParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT && !hasExecuted) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String name = xmlParser.getName();
                        boolean unknownTagsIsEmpty = unknownTags.isEmpty();
                        if (XML_ELEMENT_CAPABILITIES.equals(name) && unknownTagsIsEmpty) {
                            // nested capabilities tags are not allowed
                            if (root != null) {
                                throw new Capabilities.ParseError(2);
                            }
                            root = new Node(null);
                            current = root;
                            String apis = xmlParser.getAttributeValue(null, XML_ATTRIBUTE_API);
                            if (apis == null) {
                                throw new Capabilities.ParseError(2);
                            }
                            api = new ArrayList<Class<?>>();
                            // Names are split on commas without trimming, so in "a, b" the name "
                            // b" is not found and is skipped like any unknown class.
                            String[] apiNames = apis.split(",");
                            for (String str : apiNames) {
                                try {
                                    Class<?> cls = Class.forName(str);
                                    api.add(cls);
                                } catch (ClassNotFoundException e) {
                                    // unknown api classes are skipped
                                }
                            }
                            // At least one class must load, and every loaded class must carry the
                            // Api annotation.
                            if (api.isEmpty()) {
                                throw new Capabilities.ParseError(3);
                            }
                            for (Class<?> apiClass : api) {
                                if (!apiClass.isAnnotationPresent(Api.class)) {
                                    throw new Capabilities.ParseError(3);
                                }
                            }
                        } else if (XML_ELEMENT_SUPPORTED.equals(name) && unknownTagsIsEmpty) {
                            String path = xmlParser.getAttributeValue(null, XML_ATTRIBUTE_PATH);

                            // A supported tag has no node to attach to if it comes before
                            // capabilities, or after surplus closing supported tags have moved
                            // current above the root.
                            if ((path == null) || (current == null)) {
                                throw new Capabilities.ParseError(2);
                            }

                            current = current.addChild(path);
                        } else if (XML_ELEMENT_PARAM.equals(name) && unknownTagsIsEmpty) {
                            if (current == null) {
                                throw new Capabilities.ParseError(2);
                            }

                            String param = xmlParser.getAttributeValue(null, XML_ATTRIBUTE_NAME);
                            String supported = xmlParser
                                    .getAttributeValue(null, XML_ATTRIBUTE_SUPPORTED);
                            if (param == null) {
                                throw new Capabilities.ParseError(2);
                            }
                            // A missing supported attribute means supported, and
                            // Boolean.parseBoolean gives true only for "true" in any case, so
                            // "yes" drops the param.
                            boolean isSupported = true;
                            if (supported != null) {
                                isSupported = Boolean.parseBoolean(supported);
                            }
                            if (isSupported) {
                                // Params directly under capabilities attach to the root node,
                                // whose params getSupportedPathsAndApis never reads.
                                current.addParams(param);
                            }
                        } else {
                            Logging.logI("Found unknown tag '" + name + "'");
                            unknownTags.push(name);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        String endTagName = xmlParser.getName();
                        boolean isEmpty = unknownTags.isEmpty();
                        if (XML_ELEMENT_PARAM.equals(endTagName) && isEmpty) {
                            // continue
                        } else if (XML_ELEMENT_SUPPORTED.equals(endTagName) && isEmpty) {
                            if (current == null) {
                                throw new Capabilities.ParseError(2);
                            }

                            // Climbs back to the enclosing node so later siblings attach to the
                            // right parent.
                            current = current.getParent();
                        } else if (XML_ELEMENT_CAPABILITIES.equals(endTagName) && isEmpty) {
                            hasExecuted = true;
                        } else {
                            // Each unknown end tag must match the most recently opened unknown
                            // tag.
                            String last = unknownTags.pop();
                            if (!endTagName.equals(last)) {
                                Logging.logE("Malformed capabilites xml");
                                throw new Capabilities.ParseError(2);
                            }
                        }
                        break;
                }

                eventType = xmlParser.next();
            }
        } catch (XmlPullParserException e) {
            // Parser and stream failures both map to error code 1.
            throw new Capabilities.ParseError(1);
        } catch (IOException e) {
            throw new Capabilities.ParseError(1);
        }
        return new ParseResult(root, api);
    }

}
