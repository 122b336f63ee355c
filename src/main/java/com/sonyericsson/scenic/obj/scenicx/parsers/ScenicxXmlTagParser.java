package com.sonyericsson.scenic.obj.scenicx.parsers;

import com.sonyericsson.scenic.obj.ResourceLibrary;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Scenicx For creating Scenicx tag parsers.
 */
public interface ScenicxXmlTagParser {

    /**
     * Called when a data set is first encountered.
     */
    void begin(String xmlPath);

    /**
     * Called each time a recognized tag is encountered.
     */
    void beginTag(String tag, ResourceLibrary library, XmlPullParser xmlParser)
            throws IOException, XmlPullParserException;

    /**
     * Called each time a closing tag is encountered.
     */
    void endTag(String tag, ResourceLibrary library, XmlPullParser xmlParser)
            throws IOException, XmlPullParserException;
}
