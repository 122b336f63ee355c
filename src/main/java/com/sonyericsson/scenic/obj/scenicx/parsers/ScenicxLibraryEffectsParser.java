/*
 * Builds effect entries from an effects library. An effect tag opens a definition, every tag
 * inside it is stored as a property with all its attributes, and the closing effect tag loads the
 * named Java class and adds a ScenicxEffectData to the library. State lives in three fields that
 * are set on the opening tag and cleared on the closing one. Tag names are matched
 * case-sensitively here.
 */
package com.sonyericsson.scenic.obj.scenicx.parsers;

import com.sonyericsson.scenic.obj.ResourceLibrary;
import com.sonyericsson.scenic.obj.XmlEffect;
import com.sonyericsson.scenic.obj.scenicx.ScenicxEffectData;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ScenicxLibraryEffectsParser implements ScenicxXmlTagParser {

    private static String TAG_EFFECT = "effect";
    private static String ATTRIBUTE_CLASS = "class";
    private static String ATTRIBUTE_NAME = "name";

    private String mEffectClass;
    private String mEffectName;
    private ArrayList<XmlEffect.EffectProperty> mProperties;

    @Override
    public void begin(String xmlPath) {
    }

    @Override
    public void beginTag(String tag, ResourceLibrary library, XmlPullParser parser)
            throws IOException, XmlPullParserException {
        // A missing or empty class or name stops the parse with an IOException subtype.
        if (tag.equals(TAG_EFFECT)) {
            mEffectClass = parser.getAttributeValue(null, ATTRIBUTE_CLASS);
            mEffectName = parser.getAttributeValue(null, ATTRIBUTE_NAME);
            if (mEffectClass == null || mEffectClass.length() == 0) {
                throw new EffectParserException(
                        "Effect lacks the class attribute, which is "
                   +    "needed to find an implementation.");
            }
            if (mEffectName == null || mEffectName.length() == 0) {
                throw new EffectParserException(
                        "Effect lacks the name attribute, which is needed to identify it.");
            }
            // A non-null list marks that parsing is inside an effect; tags outside an effect are
            // ignored.
            mProperties = new ArrayList<XmlEffect.EffectProperty>();
        } else if (mProperties != null) {
            // An effect property, save all attributes
            int n = parser.getAttributeCount();
            XmlEffect.EffectProperty ep = new XmlEffect.EffectProperty();
            // For example, <color r="1" g="0"/> yields a property named color with attributes r
            // and g and values 1 and 0, in document order.
            ep.mName = tag;
            ep.mAttributes = new String[n];
            ep.mAttributeValues = new String[n];
            for (int i = 0; i < n; i++) {
                ep.mAttributes[i] = parser.getAttributeName(i);
                ep.mAttributeValues[i] = parser.getAttributeValue(i);
            }
            mProperties.add(ep);
        }
    }

    @Override
    public void endTag(String tag, ResourceLibrary library, XmlPullParser parser)
            throws IOException, XmlPullParserException {
        if (tag.equals(TAG_EFFECT)) {
            Class<?> cls;
            try {
                // An unknown class name is rethrown wrapped in an EffectParserException, so
                // parsing stops.
                cls = Class.forName(mEffectClass);
            } catch (ClassNotFoundException e) {
                // No such class
                throw new EffectParserException(e);
            }
            ScenicxEffectData eref = new ScenicxEffectData(mEffectName, cls, mProperties);
            library.addEffectToLibrary(mEffectName, eref);
            // Clearing these fields ends the effect, so later tags are not taken as its
            // properties.
            mProperties = null;
            mEffectName = null;
            mEffectClass = null;
        }
    }

    /**
     * Extends IOException so it fits the throws clause of beginTag and endTag.
     */
    private static class EffectParserException extends IOException {

        private static final long serialVersionUID = 5724348669649357771L;

        public EffectParserException(Throwable cause) {
            super(cause);
        }

        public EffectParserException(String message) {
            super(message);
        }

    }
}
