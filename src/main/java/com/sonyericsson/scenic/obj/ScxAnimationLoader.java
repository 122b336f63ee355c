/*
 * Reads scx animation XML, from a compiled XML resource or from an asset stream, into a scenic
 * Animation. Parsing is recursive descent over pull-parser events: parseXml finds the root,
 * parseScenicx collects track elements, parseTrack reads the frame range and collects node
 * elements, and parseNode fills per-frame location, rotation and scale arrays. The parsed set,
 * track and node hierarchy lives in private nested classes, and getFirstAnimation turns one node
 * of it into an Animation. Each parse method consumes events up to its own end tag, so the
 * caller's loop resumes right after that element.
 */
package com.sonyericsson.scenic.obj;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.sonyericsson.scenic.animation.Animation;
import com.sonyericsson.scenic.math.Quat;
import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Loads scx animation files into scenic animations.
 */
public class ScxAnimationLoader {

    /**
     * Tag and attribute names below are matched with equalsIgnoreCase for tags, so a tag such as
     * "Track" is accepted as well as "track".
     */
    static private final String TAG_SCENICX = "scenicx";
    static private final String TAG_TRACK = "track";
    static private final String TAG_NODE = "node";
    static private final String TAG_FRAME = "frame";
    static private final String TAG_LOC = "loc";
    static private final String TAG_ROT = "rot";
    static private final String TAG_SCALE = "scale";

    /**
     * Attributes are looked up with a null namespace; frame_step and type are read by parseTrack
     * but their values are discarded.
     */
    static private final String ATTRIBUTE_NAME = "name";
    static private final String ATTRIBUTE_TYPE = "type";
    static private final String ATTRIBUTE_FRAME_START = "frame_start";
    static private final String ATTRIBUTE_FRAME_END = "frame_end";
    static private final String ATTRIBUTE_FRAME_STEP = "frame_step";
    static private final String ATTRIBUTE_IDX = "idx";
    static private final String ATTRIBUTE_X = "x";
    static private final String ATTRIBUTE_Y = "y";
    static private final String ATTRIBUTE_Z = "z";

    /**
     * Source of both the resources used by load(int) and the assets used by load(String).
     */
    private Context context;

    /**
     * Create a {@link ScxAnimationLoader} that can be used to load scx animations.
     *
     * @param context used for loading scx files.
     */
    public ScxAnimationLoader(Context context) {
        this.context = context;
    }

    /**
     * Load animation from res/xml.
     *
     * @return animation
     */
    public Animation load(int resId) {
        // A NumberFormatException from a bad frame index or coordinate in parseNode is not caught
        // by the parse methods and reaches the caller; the finally block still closes the resource
        // parser in that case.
        XmlResourceParser parser = context.getResources().getXml(resId);
        try {
            ScxAnimationSet scxAnimation = parseXml(parser);
            return getFirstAnimation(scxAnimation);
        } finally {
            parser.close();
        }
    }

    /**
     * Load animation from assets.
     * 
     * The scx animation file should contain only one set, one track and one node.
     * This is how an animation file should look like.
     * 
     * <pre>
     * &lt;scenicx&gt;
     *   &lt;track frame_start="1" frame_step="1" frame_end="90"&gt;
     *     &lt;node name="Armature_Cube2"&gt;
     *       &lt;frame idx="1"&gt;
     *         &lt;loc x="80.000000" y="-80.000000" z="40.000000" /&gt;
     *         &lt;rot x="2.350552" y="0.000000" z="46.659431" /&gt;
     *         &lt;scale x="101.636459" y="110.897804" z="87.111023" /&gt;
     *       &lt;/frame&gt;
     *       &lt;frame idx="2"&gt;
     *         &lt;loc x="80.000000" y="-80.000000" z="40.000000" /&gt;
     *         &lt;rot x="2.347570" y="0.000000" z="46.656448" /&gt;
     *         &lt;scale x="101.665447" y="110.898109" z="87.097069" /&gt;
     *       &lt;/frame&gt;
     *       ...
     *       &lt;frame idx=&quot;90&quot;&gt;
     *         &lt;loc x=&quot;80.000000&quot; y=&quot;-80.000000&quot; z=&quot;40.000000&quot; /&gt;
     *         &lt;rot x=&quot;-3.987886&quot; y=&quot;0.000000&quot; z=&quot;5.620988&quot; /&gt;
     *         &lt;scale x=&quot;100.026466&quot; y=&quot;120.490616&quot; z=&quot;78.720009&quot; /&gt;
     *       &lt;/frame&gt;
     *     &lt;/node&gt;
     *   &lt;/track&gt;
     * &lt;/scenicx&gt;
     * </pre>
     *
     * @param fileName of asset that contains set with track that has one animation node.
     * @return animation
     */
    public Animation load(String fileName) {
        XmlPullParser parser = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            parser = factory.newPullParser();
        } catch (XmlPullParserException e) {
            Logger.e("Error parsing.", e);
        }

        // openAsset has already logged the IOException when it returns null, so a missing asset
        // just yields a null animation.
        InputStream inputStream = openAsset(fileName);
        if (inputStream == null) {
            return null;
        }

        // InputStreamReader without a charset decodes the asset with the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

        Animation animation = null;
        try {
            // An XmlPullParserException from setInput is printed and leaves animation null; parse
            // errors after that are logged inside parseXml.
            parser.setInput(reader);
            ScxAnimationSet scxAnimation = parseXml(parser);
            animation = getFirstAnimation(scxAnimation);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } finally {
            try {
                // Closes the asset stream on both the success and the failure path.
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return animation;
    }

    /**
     * Converts node 0 of track 0 into a scenic Animation; any further tracks or nodes in the file
     * are parsed but not used. A null set, as returned after a parse error or a wrong root tag,
     * gives null.
     */
    private Animation getFirstAnimation(ScxAnimationSet scxAnimation) {
        Animation result = null;
        if (scxAnimation != null && !scxAnimation.hasTracks()) {
            ScxTrack track = scxAnimation.getTrack(0);
            if (track != null && !track.isEmpty()) {
                ScxAnimationNode node = track.getAnimationNode(0);
                result = node.getScenicAnimation();
            }
        }
        return result;
    }

    /**
     * Returns null instead of throwing when the asset cannot be opened, after logging the path.
     */
    private InputStream openAsset(String path) {
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(path);
        } catch (IOException e) {
            Logger.e("Failed to open asset: " + path, e);
        }
        return inputStream;
    }

    private ScxAnimationSet parseXml(XmlPullParser parser) {
        ScxAnimationSet scxAnimation = null;
        try {
            // next() is called before getEventType(), so the START_DOCUMENT event is never seen by
            // the switch.
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                switch (parser.getEventType()) {
                    case XmlPullParser.START_TAG:
                        // Only the first start tag is considered; it must be the scenicx root.
                        if (parser.getName().equalsIgnoreCase(TAG_SCENICX)) {
                            parser.getAttributeValue(null, ATTRIBUTE_NAME);
                            scxAnimation = parseScenicx(parser);
                        }
                        // Returns at the first start tag whatever its name, so a document whose
                        // root is not scenicx yields null.
                        return scxAnimation;
                }
            }
        } catch (XmlPullParserException e) {
            Logger.e("Error parsing scenicx animation xml.", e);
        } catch (IOException e) {
            Logger.e("Error parsing scenicx animation xml.", e);
        }
        return scxAnimation;
    }

    /**
     * Collects track elements until the matching scenicx end tag; other child tags are skipped
     * without descending into them, and if the document ends first the tracks gathered so far are
     * returned.
     */
    private ScxAnimationSet parseScenicx(XmlPullParser parser) throws XmlPullParserException,
            IOException {
        ScxAnimationSet animationSet = null;
        String name = parser.getAttributeValue(null, ATTRIBUTE_NAME);
        animationSet = new ScxAnimationSet(name);
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            switch (parser.getEventType()) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().equalsIgnoreCase(TAG_TRACK)) {
                        ScxTrack track = parseTrack(parser);
                        animationSet.addTrack(track);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (parser.getName().equalsIgnoreCase(TAG_SCENICX)) {
                        return animationSet;
                    }
                    break;
            }
        }

        return animationSet;
    }

    /**
     * Reads the inclusive frame range before any node, because parseNode sizes its arrays from it.
     * A missing or non-integer frame_start or frame_end makes parseInt throw, which is caught here
     * and makes the method return null without consuming the track's children.
     */
    private ScxTrack parseTrack(XmlPullParser parser) throws XmlPullParserException, IOException {
        String name = parser.getAttributeValue(null, ATTRIBUTE_NAME);
        String stopString = parser.getAttributeValue(null, ATTRIBUTE_FRAME_END);
        String startString = parser.getAttributeValue(null, ATTRIBUTE_FRAME_START);
        parser.getAttributeValue(null, ATTRIBUTE_FRAME_STEP);
        parser.getAttributeValue(null, ATTRIBUTE_TYPE);

        // ScxTrack does not keep the name it is given.
        ScxTrack track = new ScxTrack(name);
        try {
            int stop = Integer.parseInt(stopString);
            int start = Integer.parseInt(startString);
            track.setFrameEnd(stop);
            track.setFrameStart(start);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            switch (parser.getEventType()) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().equalsIgnoreCase(TAG_NODE)) {
                        ScxAnimationNode node = parseNode(parser, track);
                        track.addAnimationNode(node);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (parser.getName().equalsIgnoreCase(TAG_TRACK)) {
                        return track;
                    }
                    break;
            }
        }
        return track;
    }

    private ScxAnimationNode parseNode(XmlPullParser parser, ScxTrack track)
            throws XmlPullParserException, IOException {
        String name = parser.getAttributeValue(null, ATTRIBUTE_NAME);
        // The range is inclusive: frame_start 1 and frame_end 90 give 90 - 1 + 1 = 90 frame slots.
        int nbrOfFrames = track.getFrameEnd() - track.getFrameStart() + 1;
        ScxAnimationNode animationNode = new ScxAnimationNode(name, nbrOfFrames);

        // Values that appear before any frame tag go to slot 0, since frameIndex starts at
        // frame_start.
        int frameIndex = track.getFrameStart();

        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            switch (parser.getEventType()) {
                case XmlPullParser.START_TAG:
                    String tagName = parser.getName();
                    if (tagName.equalsIgnoreCase(TAG_FRAME)) {
                        String idxString = parser.getAttributeValue(null, ATTRIBUTE_IDX);
                        // The idx stays current for every loc, rot and scale tag until the next
                        // frame tag; frames may come in any order, and slots no frame writes stay
                        // at zero.
                        frameIndex = Integer.parseInt(idxString);
                    } else if (tagName.equalsIgnoreCase(TAG_LOC)) {
                        String xString = parser.getAttributeValue(null, ATTRIBUTE_X);
                        String yString = parser.getAttributeValue(null, ATTRIBUTE_Y);
                        String zString = parser.getAttributeValue(null, ATTRIBUTE_Z);
                        float x = Float.parseFloat(xString);
                        float y = Float.parseFloat(yString);
                        float z = Float.parseFloat(zString);
                        // The slot is relative to frame_start: with frame_start 1, idx 1 writes
                        // slot 0 and idx 90 writes slot 89. An idx outside the track's range
                        // indexes past the arrays and throws ArrayIndexOutOfBoundsException.
                        animationNode.setLoc(frameIndex - track.getFrameStart(), x, y, z);
                    } else if (tagName.equalsIgnoreCase(TAG_ROT)) {
                        String xString = parser.getAttributeValue(null, ATTRIBUTE_X);
                        String yString = parser.getAttributeValue(null, ATTRIBUTE_Y);
                        String zString = parser.getAttributeValue(null, ATTRIBUTE_Z);
                        float x = Float.parseFloat(xString);
                        float y = Float.parseFloat(yString);
                        float z = Float.parseFloat(zString);
                        animationNode.setRot(frameIndex - track.getFrameStart(), x, y, z);
                    } else if (tagName.equalsIgnoreCase(TAG_SCALE)) {
                        String xString = parser.getAttributeValue(null, ATTRIBUTE_X);
                        String yString = parser.getAttributeValue(null, ATTRIBUTE_Y);
                        String zString = parser.getAttributeValue(null, ATTRIBUTE_Z);
                        float x = Float.parseFloat(xString);
                        float y = Float.parseFloat(yString);
                        float z = Float.parseFloat(zString);
                        animationNode.setScale(frameIndex - track.getFrameStart(), x, y, z);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Frame end tags are ignored; only the node's own end tag finishes it.
                    if (parser.getName().equalsIgnoreCase(TAG_NODE)) {
                        return animationNode;
                    }
                    break;
            }
        }

        return animationNode;
    }

    /**
     * Holds the tracks of one scenicx element in document order.
     */
    private static class ScxAnimationSet {
        private ArrayList<ScxTrack> mTracks;

        public ScxAnimationSet(String name) {
            mTracks = new ArrayList<ScxTrack>();
        }

        // Returns true when the set has no tracks.
        private boolean hasTracks() {
            return mTracks.isEmpty();
        }

        private void addTrack(ScxTrack track) {
            mTracks.add(track);
        }

        private ScxTrack getTrack(int i) {
            return mTracks.get(i);
        }
    }

    /**
     * Holds the inclusive frame range read from the track attributes and the track's nodes in
     * document order.
     */
    private static class ScxTrack {

        private ArrayList<ScxAnimationNode> mNodes;
        private int mFrameStart;
        private int mFrameEnd;

        private ScxTrack(String name) {
            mNodes = new ArrayList<ScxAnimationNode>();
        }

        private boolean isEmpty() {
            return mNodes.isEmpty();
        }

        private ScxAnimationNode getAnimationNode(int i) {
            return mNodes.get(i);
        }

        private void setFrameEnd(int stop) {
            mFrameEnd = stop;
        }

        private void setFrameStart(int start) {
            mFrameStart = start;
        }

        public void addAnimationNode(ScxAnimationNode node) {
            mNodes.add(node);
        }

        public int getFrameStart() {
            return mFrameStart;
        }

        public int getFrameEnd() {
            return mFrameEnd;
        }
    }

    /**
     * Stores each channel as its own array, all of length mNbrFrames and indexed by frame slot, so
     * slot i of tx, ty, tz, rx, ry, rz, sx, sy and sz together describe one frame.
     */
    private static class ScxAnimationNode {

        private float[] tx;
        private float[] ty;
        private float[] tz;
        private float[] sx;
        private float[] sy;
        private float[] sz;
        private float[] rx;
        private float[] ry;
        private float[] rz;
        private int mNbrFrames;

        public ScxAnimationNode(String name, int nbrOfFrames) {
            mNbrFrames = nbrOfFrames;
            tx = new float[nbrOfFrames];
            ty = new float[nbrOfFrames];
            tz = new float[nbrOfFrames];

            sx = new float[nbrOfFrames];
            sy = new float[nbrOfFrames];
            sz = new float[nbrOfFrames];

            rx = new float[nbrOfFrames];
            ry = new float[nbrOfFrames];
            rz = new float[nbrOfFrames];
        }

        private void setLoc(int i, float x, float y, float z) {
            tx[i] = x;
            ty[i] = y;
            tz[i] = z;
        }

        private void setRot(int i, float x, float y, float z) {
            rx[i] = x;
            ry[i] = y;
            rz[i] = z;
        }

        private void setScale(int i, float x, float y, float z) {
            sx[i] = x;
            sy[i] = y;
            sz[i] = z;
        }

        /**
         * Builds a new quaternion on each call from the stored x, y and z rotation values, passed
         * as pitch, yaw and roll in that order.
         */
        private Quat getRotationQuaternion(int i) {
            Quat quat = new Quat();
            quat.fromPitchYawRoll(rx[i], ry[i], rz[i]);
            return quat;
        }

        private Vector3 getPositionVector(int i) {
            return new Vector3(tx[i], ty[i], tz[i]);
        }

        private Vector3 getScaleVector(int i) {
            return new Vector3(sx[i], sy[i], sz[i]);
        }

        /**
         * With zero frames an Animation with no frames set is returned. Otherwise the start
         * rotation, position and scale copy slot 0, every slot from 0 to mNbrFrames - 1 is copied
         * into the frame of the same index, and the frame rate is fixed at 24 regardless of the
         * file's frame_step.
         */
        private Animation getScenicAnimation() {
            Animation scenicAnimation = new Animation();

            if (mNbrFrames > 0) {
                scenicAnimation.setNbrFrames(mNbrFrames);
                scenicAnimation.setStartRot(getRotationQuaternion(0));
                scenicAnimation.setStartPos(getPositionVector(0));
                scenicAnimation.setStartScale(getScaleVector(0));

                scenicAnimation.setFrameRate(24.0f);
                scenicAnimation.setRotTransOrder(Animation.ORDER_TRANS_ROT);

                for (int i = 0; i < mNbrFrames; i++) {
                    scenicAnimation.setFrameRot(i, getRotationQuaternion(i));
                    scenicAnimation.setFramePos(i, getPositionVector(i));
                    scenicAnimation.setFrameScale(i, getScaleVector(i));
                }
            }
            return scenicAnimation;
        }
    }

}
