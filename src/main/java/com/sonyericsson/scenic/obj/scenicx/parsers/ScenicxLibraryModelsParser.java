/*
 * Registers each model tag of a models library as a ScenicxModelReference. Each reference is built
 * from the tag's name and url plus the root path given to begin; nothing is loaded here, and
 * closing tags are ignored.
 */
package com.sonyericsson.scenic.obj.scenicx.parsers;

import com.sonyericsson.scenic.obj.ResourceLibrary;
import com.sonyericsson.scenic.obj.scenicx.ScenicxModelReference;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ScenicxLibraryModelsParser implements ScenicxXmlTagParser {

    private static final String TAG_MODEL = "model";
    private static final String ATTRIBUTE_NAME = "name";
    private static final String ATTRIBUTE_URL = "url";

    private String mRootPath;

    @Override
    public void begin(String rootPath) {
        mRootPath = rootPath;
    }

    @Override
    public void beginTag(String tag, ResourceLibrary library,
             XmlPullParser parser) throws IOException, XmlPullParserException {
        if (tag.equalsIgnoreCase(TAG_MODEL)) {
            String name = parser.getAttributeValue(null, ATTRIBUTE_NAME);
            String url = parser.getAttributeValue(null, ATTRIBUTE_URL);
            // Name and url are not checked, so a tag missing either still produces a reference
            // with null in that slot, and the name is used as the library key.
            ScenicxModelReference smr = new ScenicxModelReference(name, mRootPath, url);
            library.addModelToLibrary(name, smr);
        }
    }

    @Override
    public void endTag(String tag, ResourceLibrary library,
            XmlPullParser parser) throws IOException, XmlPullParserException {
    }

}
