/*
 * Turns animation library tags into library entries using a two-state machine. Outside an
 * animation tag all tags are ignored; inside one, nested track, rotate, translate and scale tags
 * fill a single ScenicxAnimationData. An animation with both a name and a url becomes a reference
 * that is added at once; otherwise the collected data is added under its name when the closing
 * animation tag arrives. begin resets the state and records the path that references are resolved
 * against, so it must precede the tags.
 */
package com.sonyericsson.scenic.obj.scenicx.parsers;

import com.sonyericsson.scenic.math.Quat;
import com.sonyericsson.scenic.obj.ResourceLibrary;
import com.sonyericsson.scenic.obj.scenicx.ScenicxAnimationData;
import com.sonyericsson.scenic.obj.scenicx.ScenicxAnimationReference;
import com.sonyericsson.scenic.util.Logger;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the animation tags of an animations library
 */
public class ScenicxLibraryAnimationsParser implements ScenicxXmlTagParser {

    private static final String TAG_ANIMATION = "animation";
    private static final String TAG_TRACK = "track";
    private static final String TAG_ROTATE = "rotate";
    private static final String TAG_TRANSLATE = "translate";
    private static final String TAG_SCALE = "scale";

    private static final String ATTRIBUTE_NAME = "name";
    private static final String ATTRIBUTE_URL = "url";

    private static final String ATTRIBUTE_FRAME = "frame";

    private static final String ATTRIBUTE_FPS = "fps";
    private static final String ATTRIBUTE_TYPE = "type";
    private static final String ATTRIBUTE_FRAME_START = "frame_start";
    private static final String ATTRIBUTE_FRAME_END = "frame_end";

    private static final String ATTRIBUTE_X = "x";
    private static final String ATTRIBUTE_Y = "y";
    private static final String ATTRIBUTE_Z = "z";

    /**
     * Values for mState: OUTSIDE ignores everything until an animation tag opens, and ANIMATION
     * passes every tag to beginAnimationTag.
     */
    private static final int OUTSIDE = 1;
    private static final int ANIMATION = 2;

    private String mXmlPath;
    private int mState;
    /**
     * Animation being filled between an inline animation tag and its close. It is null outside an
     * animation and for a reference animation, so keyframe tags nested in a reference are dropped.
     */
    private ScenicxAnimationData mSad;
    private String mName;

    @Override
    public void begin(String xmlPath) {
        mXmlPath = xmlPath;
        mState = OUTSIDE;
    }

    @Override
    public void beginTag(String tag, ResourceLibrary library, XmlPullParser parser)
            throws IOException, XmlPullParserException {
        // Only an animation tag can leave OUTSIDE; it is passed on so its attributes are read.
        if (mState == OUTSIDE) {
            if (tag.equalsIgnoreCase(TAG_ANIMATION)) {
                mState = ANIMATION;
                beginAnimationTag(tag, library, parser);
            }
        } else if (mState == ANIMATION) {
            beginAnimationTag(tag, library, parser);
        }
    }

    @Override
    public void endTag(String tag, ResourceLibrary library, XmlPullParser parser)
            throws IOException, XmlPullParserException {
        if (mState == ANIMATION) {
            if (tag.equalsIgnoreCase(TAG_ANIMATION)) {
                // mSad is null when the animation was a reference, which beginAnimationTag already
                // added, so nothing is added twice.
                if (mSad != null) {
                    library.addAnimationToLibrary(mName, mSad);
                    mName = null;
                    mSad = null;
                }
                mState = OUTSIDE;
            }
        }
    }

    private void beginAnimationTag(String tag, ResourceLibrary library, XmlPullParser parser) {
        if (tag.equalsIgnoreCase(TAG_ANIMATION)) {
            // mName is kept for endTag; it is cleared for references because they are registered
            // immediately.
            String name = parser.getAttributeValue(null, ATTRIBUTE_NAME);
            mName = name;
            String url = parser.getAttributeValue(null, ATTRIBUTE_URL);
            // A reference needs both a name and a url. An animation with a url but no name falls
            // through and is treated as inline data with a null name.
            if (name != null && url != null) {
                // External reference
                ScenicxAnimationReference sar = new ScenicxAnimationReference(name, mXmlPath, url);
                Logger.d("Added animation reference " + name + " as " + url);
                library.addAnimationToLibrary(name, sar);
                mName = null;
            } else {
                mSad = new ScenicxAnimationData();
                mSad.setName(name);
            }
        }
        // Keyframe tags only apply while inline data is being built.
        if (mSad != null) {
            if (tag.equalsIgnoreCase(TAG_TRACK)) {
                String type = parser.getAttributeValue(null, ATTRIBUTE_TYPE);
                String fps = parser.getAttributeValue(null, ATTRIBUTE_FPS);
                String startAtt = parser.getAttributeValue(null, ATTRIBUTE_FRAME_START);
                String endAtt = parser.getAttributeValue(null, ATTRIBUTE_FRAME_END);
                // Integer.parseInt throws NumberFormatException on a missing or non-numeric
                // attribute, and nothing here catches it.
                int start = Integer.parseInt(startAtt);
                int end = Integer.parseInt(endAtt);
                mSad.setType(type);
                mSad.setFps(Integer.parseInt(fps));
                mSad.setFrameStart(start);
                mSad.setFrameEnd(end);
                // The frame range is inclusive: frame_start 0 and frame_end 24 give 25 keyframes.
                mSad.setNumKeyframes(end - start + 1);
            } else if (tag.equalsIgnoreCase(TAG_ROTATE)) {
                String frameStr = parser.getAttributeValue(null, ATTRIBUTE_FRAME);
                String xs = parser.getAttributeValue(null, ATTRIBUTE_X);
                String ys = parser.getAttributeValue(null, ATTRIBUTE_Y);
                String zs = parser.getAttributeValue(null, ATTRIBUTE_Z);
                int frame = Integer.parseInt(frameStr);
                float x = Float.parseFloat(xs);
                float y = Float.parseFloat(ys);
                float z = Float.parseFloat(zs);
                // The x, y and z attributes are passed to fromPitchYawRoll in that order to build
                // this frame's rotation quaternion.
                Quat q = new Quat();
                q.fromPitchYawRoll(x, y, z);
                mSad.setRotate(frame, q);
            } else if (tag.equalsIgnoreCase(TAG_TRANSLATE)) {
                String frameStr = parser.getAttributeValue(null, ATTRIBUTE_FRAME);
                String xs = parser.getAttributeValue(null, ATTRIBUTE_X);
                String ys = parser.getAttributeValue(null, ATTRIBUTE_Y);
                String zs = parser.getAttributeValue(null, ATTRIBUTE_Z);
                int frame = Integer.parseInt(frameStr);
                float x = Float.parseFloat(xs);
                float y = Float.parseFloat(ys);
                float z = Float.parseFloat(zs);
                // Translation is stored as raw x, y and z for the frame, and scale is handled the
                // same way below.
                mSad.setTranslate(frame, x, y, z);
            } else if (tag.equalsIgnoreCase(TAG_SCALE)) {
                String frameStr = parser.getAttributeValue(null, ATTRIBUTE_FRAME);
                String xs = parser.getAttributeValue(null, ATTRIBUTE_X);
                String ys = parser.getAttributeValue(null, ATTRIBUTE_Y);
                String zs = parser.getAttributeValue(null, ATTRIBUTE_Z);
                int frame = Integer.parseInt(frameStr);
                float x = Float.parseFloat(xs);
                float y = Float.parseFloat(ys);
                float z = Float.parseFloat(zs);
                mSad.setScale(frame, x, y, z);
            }
        }
    }

}
