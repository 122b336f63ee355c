/*
 * Builds trees of node data from nested XML elements in a library file, one tree per top-level
 * node element, and registers each named root in the resource library when its closing tag
 * arrives. beginTag creates node data for every node element, making a nested one a child of the
 * enclosing node and pushing that enclosing node onto a stack, while other recognised elements
 * update whichever node is open through parseNode. endTag pops the stack to resume the parent, or
 * registers and resets at the root. begin resets the shared state and must be called before each
 * document.
 */
package com.sonyericsson.scenic.obj.scenicx.parsers;

import com.sonyericsson.scenic.obj.ResourceLibrary;
import com.sonyericsson.scenic.obj.scenicx.ScenicxAnimationReference;
import com.sonyericsson.scenic.obj.scenicx.ScenicxModelReference;
import com.sonyericsson.scenic.obj.scenicx.ScenicxNodeData;
import com.sonyericsson.scenic.util.Logger;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XML tag parser for node definitions inside a library file.
 * @see ScenicxXmlTagParser
 */
public class ScenicxLibraryNodesParser implements ScenicxXmlTagParser {

    /**
     * Tag and attribute names are compared case-insensitively, so "Node" or "ROTATE" match as
     * well.
     */
    private static final String TAG_NODE = "node";
    private static final String TAG_ANIMATION = "animation";
    private static final String TAG_MODEL = "model";
    private static final String TAG_ROTATE = "rotate";
    private static final String TAG_TRANSLATE = "translate";
    private static final String TAG_SCALE = "scale";

    private static final String ATTRIBUTE_NAME = "name";
    private static final String ATTRIBUTE_URL = "url";

    private static final String ATTRIBUTE_X = "x";
    private static final String ATTRIBUTE_Y = "y";
    private static final String ATTRIBUTE_Z = "z";

    /**
     * Quaternion components, the alternative to x/y/z on a rotate element.
     */
    private static final String ATTRIBUTE_QX = "qx";
    private static final String ATTRIBUTE_QY = "qy";
    private static final String ATTRIBUTE_QZ = "qz";
    private static final String ATTRIBUTE_QW = "qw";

    /**
     * The parent node stack.
     */
    private ArrayList<ScenicxNodeData> mStack = new ArrayList<ScenicxNodeData>();

    /**
     * The current node.
     */
    private ScenicxNodeData mSnd;

    /**
     * The xml path, passed on to the node's model and animation references.
     */
    private String mXmlPath;

    /**
     * {@inheritDoc}
     */
    public void begin(String xmlPath) {
        // Without this reset, a tree left half built by an unbalanced earlier document would still
        // be current, and the next top-level node would be attached to it as a child.
        mSnd = null;
        mStack.clear();
        mXmlPath = xmlPath;
    }

    /**
     * Parse a node tag, which can be one of:
     * <ul>
     * <li><code>node</code> - a node definition, containing transform and optional model
     * and animation data</li>
     * <li><code>animation</code> - a {@link ScenicxAnimationReference node reference}</li>
     * <li><code>model</code> - a {@link ScenicxModelReference node reference}</li>
     * <li><code>rotate</code> - a node rotation, given as x/y/z values or as a quaternion</li>
     * <li><code>translate</code> - a node translation vector</li>
     * <li><code>scale</code> - a node scale vector</li>
     * </ul>
     */
    private void parseNode(ScenicxNodeData snd, ResourceLibrary library, XmlPullParser parser)
            throws IOException, XmlPullParserException {
        // Elements with any other name fall through every branch and leave the node unchanged.
        String name = parser.getName();
        if (name.equalsIgnoreCase(TAG_NODE)) {
            // A missing name attribute leaves the name null, and a root with no name is never
            // added to the library (see endTag).
            snd.setName(parser.getAttributeValue(null, ATTRIBUTE_NAME));
        } else if (name.equalsIgnoreCase(TAG_ANIMATION)) {
            String id = parser.getAttributeValue(null, ATTRIBUTE_NAME);
            String path = parser.getAttributeValue(null, ATTRIBUTE_URL);
            // An animation element is kept only when it points to a url. A name alone is logged
            // and dropped.
            if (path != null) {
                snd.addAnimation(new ScenicxAnimationReference(id, mXmlPath, path));
            } else {
                Logger.e("Cannot specify an animation definition in a node tag.");
            }
        } else if (name.equalsIgnoreCase(TAG_MODEL)) {
            String id = parser.getAttributeValue(null, ATTRIBUTE_NAME);
            String path = parser.getAttributeValue(null, ATTRIBUTE_URL);
            // The model reference is created with whatever name and url are present, and either
            // may be null.
            snd.addModel(new ScenicxModelReference(id, mXmlPath, path));
        } else if (name.equalsIgnoreCase(TAG_ROTATE)) {
            String xRotate = parser.getAttributeValue(null, ATTRIBUTE_X);
            String yRotate = parser.getAttributeValue(null, ATTRIBUTE_Y);
            String zRotate = parser.getAttributeValue(null, ATTRIBUTE_Z);

            String qx = parser.getAttributeValue(null, ATTRIBUTE_QX);
            String qy = parser.getAttributeValue(null, ATTRIBUTE_QY);
            String qz = parser.getAttributeValue(null, ATTRIBUTE_QZ);
            String qw = parser.getAttributeValue(null, ATTRIBUTE_QW);

            // All three x/y/z values take precedence. The quaternion is used only when that set is
            // incomplete and all four q values are present. Otherwise the rotation is left as it
            // was. For example, x="0" y="90" z="0" together with qw="1" uses the three-argument
            // form.
            if (xRotate != null && yRotate != null && zRotate != null) {
                snd.setRotate(Float.parseFloat(xRotate), Float.parseFloat(yRotate), Float.parseFloat(zRotate));
            } else if (qx != null && qy != null && qz != null && qw != null) {
                snd.setRotate(Float.parseFloat(qx), Float.parseFloat(qy), Float.parseFloat(qz), Float.parseFloat(qw));
            }

        } else if (name.equalsIgnoreCase(TAG_TRANSLATE)) {
            String x = parser.getAttributeValue(null, ATTRIBUTE_X);
            String y = parser.getAttributeValue(null, ATTRIBUTE_Y);
            String z = parser.getAttributeValue(null, ATTRIBUTE_Z);
            // All three attributes are required. Float.parseFloat throws NullPointerException on a
            // missing one and NumberFormatException on non-numeric text, and either exception
            // leaves beginTag.
            snd.setTranslate(Float.parseFloat(x), Float.parseFloat(y), Float.parseFloat(z));

        } else if (name.equalsIgnoreCase(TAG_SCALE)) {
            String x = parser.getAttributeValue(null, ATTRIBUTE_X);
            String y = parser.getAttributeValue(null, ATTRIBUTE_Y);
            String z = parser.getAttributeValue(null, ATTRIBUTE_Z);
            // The same parsing rules as translate apply here.
            snd.setScale(Float.parseFloat(x), Float.parseFloat(y), Float.parseFloat(z));
        }
    }

    /**
     * {@inheritDoc}
     */
    public void beginTag(String name, ResourceLibrary library, XmlPullParser parser) throws IOException,
            XmlPullParserException {
        if (name.equalsIgnoreCase(TAG_NODE)) {
            // Trace for <node name="a"><node name="b"/></node>: a becomes the root, then b is
            // created, a is pushed, and b is added as a's child. Closing b restores a, and closing
            // a registers it under "a".
            if (mSnd == null) {
                // Root node
                mSnd = new ScenicxNodeData();
                parseNode(mSnd, library, parser);
            } else {
                // Children, add current to stack
                mStack.add(mSnd);
                ScenicxNodeData parent = mSnd;
                mSnd = new ScenicxNodeData();
                parent.addChild(mSnd);
                parseNode(mSnd, library, parser);
            }
        } else if (mSnd != null) {
            // Elements between node tags apply to the innermost open node. Outside any node they
            // are ignored.
            parseNode(mSnd, library, parser);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void endTag(String name, ResourceLibrary library, XmlPullParser parser) throws IOException,
            XmlPullParserException {
        if (name.equalsIgnoreCase(TAG_NODE)) {
            // An empty stack means the closing tag belongs to the top-level node.
            if (!mStack.isEmpty()) {
                // Pop parent
                mSnd = mStack.get(mStack.size() - 1);
                mStack.remove(mStack.size() - 1);
            } else {
                if (mSnd.getName() != null) {
                    library.addNodeToLibrary(mSnd.getName(), mSnd);
                }
                // Clearing the current node makes the next top-level node start a fresh root.
                mSnd = null;
            }
        }
    }
}
