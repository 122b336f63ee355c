package com.sonyericsson.scenic.obj.scenicx.parsers;

import com.sonyericsson.scenic.obj.ResourceLibrary;
import com.sonyericsson.scenic.obj.scenicx.ScenicxShaderData;
import com.sonyericsson.scenic.obj.scenicx.ScenicxShaderReference;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XML tag parser for shader definitions inside a library file.
 * @see ScenicxXmlTagParser
 */
public class ScenicxLibraryShadersParser implements ScenicxXmlTagParser {

    private static final String TAG_SHADER = "shader";
    private static final String TAG_VERTEX = "vertex";
    private static final String TAG_FRAGMENT = "fragment";
    private static final String TAG_EFFECT = "effect";

    private static final String ATTRIBUTE_NAME = "name";
    private static final String ATTRIBUTE_URL = "url";

    /**
     * The cached shader name.
     */
    private String mName;

    /**
     * The cached vertex shader url.
     */
    private String mVertexShaderUrl;

    /**
     * The cached fragment shader url.
     */
    private String mFragmentShaderUrl;

    /**
     * The cached effect url.
     */
    private String mEffectUrl;
    private String mXmlPath;

    /**
     * {@inheritDoc}
     */
    public void begin(String xmlPath) {
        mXmlPath = xmlPath;
        mName = null;
        mVertexShaderUrl = null;
        mFragmentShaderUrl = null;
        mEffectUrl = null;
    }

    /**
     * Parse a shader tag, which can be one of:
     * <ul>
     * <li><code>shader</code> - a shader definition, containing one <code>vertex</code>,
     * one <code>fragment</code> and an optional <code>effect</code></li>
     * <li><code>shader</code> - a shader reference</li>
     * <li><code>vertex</code> - a vertex shader URL</li>
     * <li><code>fragment</code> - a fragment shader URL</li>
     * <li><code>effect</code> - a shader effect URL</li>
     * </ul>
     */
    public void beginTag(String name, ResourceLibrary library, XmlPullParser parser) throws IOException,
            XmlPullParserException {
        // Vertex, fragment and effect tags only set cached fields. They are matched whether or not
        // a shader tag is open.
        if (name.equalsIgnoreCase(TAG_SHADER)) {
            // Cache the shader name.
            mName = parser.getAttributeValue(null, ATTRIBUTE_NAME);
            // If the URL attribute is set, add a reference to the library and clear the
            // cached name.
            String refUrl = parser.getAttributeValue(null, ATTRIBUTE_URL);
            // A shader with url is a reference and is registered immediately. Clearing mName makes
            // the matching endTag skip it.
            if (refUrl != null) {
                library.addShaderToLibrary(mName, new ScenicxShaderReference(mName, refUrl));
                mName = null;
            }
            // Always clear the shader urls.
            mVertexShaderUrl = null;
            mFragmentShaderUrl = null;
            mEffectUrl = null;

        } else if (name.equalsIgnoreCase(TAG_VERTEX)) {
            mVertexShaderUrl = parser.getAttributeValue(null, ATTRIBUTE_URL);

        } else if (name.equalsIgnoreCase(TAG_FRAGMENT)) {
            mFragmentShaderUrl = parser.getAttributeValue(null, ATTRIBUTE_URL);

        } else if (name.equalsIgnoreCase(TAG_EFFECT)) {
            // The effect is optional and is applied only when present.
            mEffectUrl = parser.getAttributeValue(null, ATTRIBUTE_URL);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void endTag(String name, ResourceLibrary library, XmlPullParser parser) throws IOException,
            XmlPullParserException {
        // Close shader tag
        if (name.equalsIgnoreCase(TAG_SHADER) && mName != null && mVertexShaderUrl != null
                && mFragmentShaderUrl != null) {
            // If all required shader data has values, create a new shader data instance,
            // add it to the resource library, and clear the mName field to begin parsing
            // a new shader definition.
            ScenicxShaderData ssd = new ScenicxShaderData(mName);
            // This is reached only when name, vertex and fragment are all set. A definition
            // missing any of them is not added to the library.
            ssd.setUrl(mXmlPath, mVertexShaderUrl, mFragmentShaderUrl);
            if (mEffectUrl != null) {
                ssd.setEffectUrl(mEffectUrl);
            }
            library.addShaderToLibrary(mName, ssd);
            // Clearing every field keeps the next shader definition from inheriting this one's
            // name or urls.
            mName = null;
            mVertexShaderUrl = null;
            mFragmentShaderUrl = null;
            mEffectUrl = null;
        }
    }
}
