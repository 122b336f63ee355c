/*
 * Collects materials from a materials library. A material tag starts a ScenicxMaterialData, nested
 * shader, texture and color tags fill it, and the closing material tag adds it to the library
 * under its name. Shaders and textures are stored only as references that carry the root path
 * given to begin; nothing is loaded here. Color components that are absent or unparsable fall back
 * to 1.
 */
package com.sonyericsson.scenic.obj.scenicx.parsers;

import com.sonyericsson.scenic.obj.ResourceLibrary;
import com.sonyericsson.scenic.obj.scenicx.ScenicxMaterialData;
import com.sonyericsson.scenic.obj.scenicx.ScenicxShaderReference;
import com.sonyericsson.scenic.obj.scenicx.ScenicxTextureReference;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ScenicxLibraryMaterialsParser implements ScenicxXmlTagParser {

    private static final String TAG_MATERIAL = "material";
    private static final String TAG_DIFFUSE = "diffuse";
    private static final String TAG_SPECULAR = "specular";
    private static final String TAG_AMBIENT = "ambient";
    private static final String TAG_EMISSIVE = "emissive";
    private static final String TAG_TEXTURE = "texture";
    private static final String TAG_SHADER = "shader";

    private static final String ATTRIBUTE_NAME = "name";
    private static final String ATTRIBUTE_R = "r";
    private static final String ATTRIBUTE_G = "g";
    private static final String ATTRIBUTE_B = "b";
    private static final String ATTRIBUTE_A = "a";
    private static final String ATTRIBUTE_SHININESS = "shininess";
    private static final String ATTRIBUTE_UNIFORM = "uniform";
    private static final String ATTRIBUTE_URL = "url";

    /**
     * Material under construction; it is null outside a material tag, so stray child tags are
     * ignored.
     */
    private ScenicxMaterialData mData;
    private String mRootPath;

    @Override
    public void begin(String rootPath) {
        mRootPath = rootPath;
    }

    /**
     * Returns defVal for a missing, empty or non-numeric attribute. For example, r="abc" with
     * default 1 gives 1, while r="0.5" gives 0.5.
     */
    private float readFloat(XmlPullParser parser, String att, float defVal) {
        float res = defVal;
        String val = parser.getAttributeValue(null, att);
        if (val != null && val.length() > 0) {
            try {
                res = Float.parseFloat(val);
            } catch (NumberFormatException nfe) {
                res = defVal;
            }
        }
        return res;
    }

    @Override
    public void beginTag(String tag, ResourceLibrary library, XmlPullParser parser)
            throws IOException, XmlPullParserException {
        if (tag.equalsIgnoreCase(TAG_MATERIAL)) {
            // The name may be null; it becomes the library key at the closing tag.
            mData = new ScenicxMaterialData();
            String name = parser.getAttributeValue(null, ATTRIBUTE_NAME);
            mData.setName(name);
        } else if (mData != null) {
            if (tag.equalsIgnoreCase(TAG_SHADER)) {
                String url = parser.getAttributeValue(null, ATTRIBUTE_URL);
                String name = parser.getAttributeValue(null, ATTRIBUTE_NAME);
                // A shader without a non-empty url is dropped, while its name may be null.
                if (url != null && url.length() > 0) {
                    ScenicxShaderReference ssr = new ScenicxShaderReference(name, mRootPath, url);
                    mData.setShader(ssr);
                }
            } else if (tag.equalsIgnoreCase(TAG_TEXTURE)) {
                String url = parser.getAttributeValue(null, ATTRIBUTE_URL);
                String name = parser.getAttributeValue(null, ATTRIBUTE_NAME);
                String uni = parser.getAttributeValue(null, ATTRIBUTE_UNIFORM);
                // A texture needs both a url and a uniform name; the uniform is passed to
                // addTexture with the reference, and without either one the tag is skipped.
                if (url != null && url.length() > 0 && uni != null && uni.length() > 0) {
                    ScenicxTextureReference str = new ScenicxTextureReference(name, mRootPath, url);
                    mData.addTexture(uni, str);
                }
            } else if (tag.equalsIgnoreCase(TAG_DIFFUSE)) {
                // Each component defaults to 1, so <diffuse r="0.2"/> gives 0.2, 1, 1, 1.
                float r = readFloat(parser, ATTRIBUTE_R, 1f);
                float g = readFloat(parser, ATTRIBUTE_G, 1f);
                float b = readFloat(parser, ATTRIBUTE_B, 1f);
                float a = readFloat(parser, ATTRIBUTE_A, 1f);
                mData.setDiffuse(r, g, b, a);
            } else if (tag.equalsIgnoreCase(TAG_SPECULAR)) {
                float r = readFloat(parser, ATTRIBUTE_R, 1f);
                float g = readFloat(parser, ATTRIBUTE_G, 1f);
                float b = readFloat(parser, ATTRIBUTE_B, 1f);
                float a = readFloat(parser, ATTRIBUTE_A, 1f);
                // Shininess also defaults to 1 and is stored separately as the specular exponent.
                float s = readFloat(parser, ATTRIBUTE_SHININESS, 1f);
                mData.setSpecular(r, g, b, a);
                mData.setSpecularExponent(s);
            } else if (tag.equalsIgnoreCase(TAG_AMBIENT)) {
                float r = readFloat(parser, ATTRIBUTE_R, 1f);
                float g = readFloat(parser, ATTRIBUTE_G, 1f);
                float b = readFloat(parser, ATTRIBUTE_B, 1f);
                float a = readFloat(parser, ATTRIBUTE_A, 1f);
                mData.setAmbient(r, g, b, a);
            } else if (tag.equalsIgnoreCase(TAG_EMISSIVE)) {
                float r = readFloat(parser, ATTRIBUTE_R, 1f);
                float g = readFloat(parser, ATTRIBUTE_G, 1f);
                float b = readFloat(parser, ATTRIBUTE_B, 1f);
                float a = readFloat(parser, ATTRIBUTE_A, 1f);
                mData.setEmissive(r, g, b, a);
            }
        }
    }

    @Override
    public void endTag(String tag, ResourceLibrary library, XmlPullParser parser)
            throws IOException, XmlPullParserException {
        // The mData check skips a closing material tag that had no opening one. After the material
        // is added, mData is reset so later tags are ignored until the next material.
        if (tag.equalsIgnoreCase(TAG_MATERIAL) && mData != null) {
            library.addMaterialToLibrary(mData.getName(), mData);
            mData = null;
        }
    }

}
