package com.sonyericsson.scenic.obj.scenicx.parsers;

import com.sonyericsson.scenic.obj.ResourceLibrary;
import com.sonyericsson.scenic.obj.loader.DataReference;
import com.sonyericsson.scenic.obj.loader.ResourceParser;
import com.sonyericsson.scenic.util.Logger;

import java.io.IOException;
import java.util.Comparator;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Scenicx parser for xml files
 */
public class ScenicxXmlParser implements ResourceParser {

    /** The root tag of a Scenicx xml file. */
    private static final String TAG_SCENICX = "scenicx";

    private ResourceLibrary mLibrary;

    /**
     * Keys compare regardless of case, so "Texture" and "texture" find the same parser.
     * Registering a name that differs only in case replaces the earlier parser.
     */
    private TreeMap<String, ScenicxXmlTagParser> mTagParsers = new TreeMap<String, ScenicxXmlTagParser>(
            new CaseInsensitiveComparator());

    /**
     * A comparator that compares strings ignoring case.
     */
    private static class CaseInsensitiveComparator implements Comparator<String> {
        @Override
        public int compare(String string0, String string1) {
            return string0.compareToIgnoreCase(string1);
        }
    }

    /**
     * Initialize parser.
     * 
     * @param library - ResourceLibrary
     */
    public void setLibrary(ResourceLibrary library) {
        mLibrary = library;
    }

    /**
     * The name selects a parser for top-level elements under the scenicx root; that parser then
     * receives every tag nested inside the element.
     */
    public void registerRootParser(String tagName, ScenicxXmlTagParser tagParser) {
        mTagParsers.put(tagName, tagParser);
    }

    @Override
    public boolean parseData(DataReference dataReference) {
        boolean success = false;
        XmlPullParser xmlParser = dataReference.openXml();
        if (xmlParser != null) {
            // The data reference is closed even if parsing throws. A null parser from openXml
            // returns false and close is never called.
            try {
                success = parseXml(dataReference.getUrl(), xmlParser);
            } finally {
                dataReference.close();
            }
        }
        return success;
    }

    /**
     * Use the provided parser to parse the xml contained in the provided data and put the result in
     * the library.
     * 
     * @param xmlParser - the parser to use when reading the data.
     * @return true if the parsing succeeded, false otherwise.
     */
    private boolean parseXml(String url, XmlPullParser xmlParser) {
        // Early returns from doParseXml, such as a wrong root or an unknown tag, still count as
        // success; only IO and XML errors give false.
        boolean success = false;
        try {
            doParseXml(url, xmlParser);
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Method for doing the parsing, throwing exceptions on possible errors.
     * 
     * @param xmlParser - the parser to use when reading the data.
     * @throws IOException
     * @throws XmlPullParserException
     */
    private void doParseXml(String url, XmlPullParser xmlParser) throws IOException,
            XmlPullParserException {
        boolean hasStartedReadingNodes = false;
        ScenicxXmlTagParser currentTagParser = null;
        // Counts the tags currently open within the element handed to the current parser. For
        // texture, image, /image, /texture the depth goes 1, 2, 1, 0, and at 0 the parser is
        // released.
        int currentTagParserDepth = 0;
        while (xmlParser.next() != XmlPullParser.END_DOCUMENT) {
            switch (xmlParser.getEventType()) {
                case XmlPullParser.START_TAG:
                    String tagName = xmlParser.getName();
                    if (hasStartedReadingNodes) {
                        if (currentTagParser == null) {
                            currentTagParser = mTagParsers.get(tagName);
                            if (currentTagParser == null) {
                                // One unknown top-level tag stops reading of the whole file, so
                                // later elements are never parsed.
                                Logger.e("Unrecognized tag: " + tagName);
                                return;
                            }
                            currentTagParser.begin(url);
                        }

                        currentTagParser.beginTag(tagName, mLibrary, xmlParser);
                        currentTagParserDepth++;
                    } else {
                        if (tagName.equalsIgnoreCase(TAG_SCENICX)) {
                            hasStartedReadingNodes = true;
                        } else {
                            Logger.e("Not a Scenicx xml file.");
                            return;
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    String endTagName = xmlParser.getName();
                    // Any closing scenicx tag ends parsing, even one nested inside a top-level
                    // element, and the open parser gets no endTag call.
                    if (endTagName.equalsIgnoreCase(TAG_SCENICX)) {
                        return;
                    }

                    if (currentTagParser != null) {
                        currentTagParserDepth--;
                        currentTagParser.endTag(endTagName, mLibrary, xmlParser);
                    }

                    if (currentTagParserDepth == 0) {
                        currentTagParser = null;
                    }
                    break;
            }
        }
    }
}
