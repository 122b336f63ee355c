/*
 * Handles import tags while a scenicx file is parsed. Each import with a url attribute is resolved
 * against the path of the file being read and handed to the library to load as another scenicx
 * file. begin must be called first so that mPath is set.
 */
package com.sonyericsson.scenic.obj.scenicx.parsers;

import com.sonyericsson.scenic.obj.ResourceLibrary;
import com.sonyericsson.scenic.obj.loader.DataReference;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ScenicxImportParser implements ScenicxXmlTagParser {

    private static final String TAG_IMPORT = "import";
    private static final String ATTRIBUTE_URL = "url";
    private String mPath;

    @Override
    public void begin(String filePath) {
        mPath = filePath;
    }

    @Override
    public void beginTag(String tag, ResourceLibrary library, XmlPullParser parser)
            throws IOException, XmlPullParserException {
        if (tag.equalsIgnoreCase(TAG_IMPORT)) {
            String url = parser.getAttributeValue(null, ATTRIBUTE_URL);
            // An import without a url attribute is skipped silently.
            if (url != null) {
                DataReference ref = library.createDataReference(mPath, url);
                library.importScenicx(ref);
            }
        }
    }

    @Override
    public void endTag(String tag, ResourceLibrary library, XmlPullParser parser)
            throws IOException, XmlPullParserException {
    }

}
