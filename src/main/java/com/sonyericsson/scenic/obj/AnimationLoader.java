/*
 * Parses a plain-text keyframe animation format into Animation objects. The input is either an
 * Android asset named by file, cached per loader in a HashMap, or a raw stream behind a
 * DataReference, which is wrapped as an animation definition. The parser collects letters into a
 * command word. When whitespace or '{' ends the word, it dispatches to small readers that pull the
 * following tokens from the same BufferedReader. Positions are stored relative to StartPos and
 * rotations are combined with StartRot, so those keys must precede the frames they affect.
 */
package com.sonyericsson.scenic.obj;

import android.content.Context;
import android.content.res.AssetManager;

import com.sonyericsson.scenic.animation.Animation;
import com.sonyericsson.scenic.animation.KeyframeTransformationPath;
import com.sonyericsson.scenic.controller.TransformationPath;
import com.sonyericsson.scenic.math.Quat;
import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.obj.loader.DataReference;
import com.sonyericsson.scenic.obj.readers.AnimationReader;
import com.sonyericsson.scenic.obj.scenicx.types.ScenicxAnimationDefinition;
import com.sonyericsson.scenic.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * Animation loader reads animation files that are composed of animation key-frames.
 * Loaded animations are returned as ScenicxAnimationDefinitions.
 */
public class AnimationLoader implements AnimationReader {

    /**
     * Inner class for holding keyframe animation data.
     */
    class TxtAnimationData implements ScenicxAnimationDefinition {
        //====================================
        // Fields
        //====================================
        private String mName;
        /**
         * The same Animation object is passed to every KeyframeTransformationPath that
         * createAnimationInstance builds.
         */
        private Animation mAnimation;

        //====================================
        // Constructors
        //====================================
        /**
         * Creates a new animation definition.
         * @param fileName File location.
         * @param animation The animation data.
         */
        public TxtAnimationData(String fileName, Animation animation) {
            this.mName = fileName;
            this.mAnimation = animation;
        }

        //====================================
        // Methods
        //====================================
        @Override
        public TransformationPath createAnimationInstance(ResourceLibrary lib) {
            return new KeyframeTransformationPath(mName, mAnimation);
        }

        /**
         * Only the name is kept, so root path and URL are null and the definition is never a
         * reference.
         */
        @Override
        public String getRootPath() {
            return null;
        }

        @Override
        public String getUrl() {
            return null;
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public boolean isReference() {
            return false;
        }
    }

    //====================================
    // Fields
    //====================================
    private Context context;
    /**
     * Keyed by the asset name given to load(String); streams read through load(InputStream) or
     * readAnimation(DataReference) bypass it.
     */
    private HashMap<String, Animation> animationCache = new HashMap<String, Animation>();

    //====================================
    // Constructors
    //====================================
    /**
     * Creates a new AnimationLoader.
     * @param context Used for handling assets.
     */
    public AnimationLoader(Context context) {
        this.context = context;
    }

    //====================================
    // Methods
    //====================================
    private InputStream openAsset(String fn) {
        // Logs and returns null when the asset cannot be opened; load(InputStream) then returns
        // null.
        InputStream in = null;
        try {
            AssetManager assets = context.getAssets();
            in = assets.open(fn);
        } catch (IOException e) {
            Logger.e("Failed to open asset: " + fn, e);
        }
        return in;
    }

    /**
     * Skips leading whitespace, then collects characters up to whitespace or ']', consuming that
     * terminator, so " 1.5]" gives "1.5". If the stream ends first it returns null even with
     * characters collected, so a file's last token needs something after it.
     */
    private String readString(BufferedReader r) throws IOException {
        StringBuffer buffer = new StringBuffer(20);
        int ch = r.read();
        while (ch != -1 && Character.isWhitespace(ch)) {
            ch = r.read();
        }
        while (ch != -1 && !Character.isWhitespace(ch) && ch != ']') {
            buffer.append((char)ch);
            ch = r.read();
        }

        if (ch != -1) {
            return buffer.toString();
        }

        return null;
    }

    private int readReference(BufferedReader r, StringBuffer buffer) throws IOException {
        String referenceString = readString(r);
        if (referenceString == null) {
            return 0;
        }

        if (referenceString.equalsIgnoreCase("RELATIVE")) {
            return Animation.REF_RELATIVE;
        }

        if (referenceString.equalsIgnoreCase("ABSOLUTE")) {
            return Animation.REF_ABSOLUTE;
        }

        return 0;
    }

    /**
     * End of stream gives 0; a non-integer token makes Integer.parseInt throw
     * NumberFormatException.
     */
    private int readInt(BufferedReader r) throws IOException {
        String text = readString(r);

        if (text == null) {
            return 0;
        }

        return Integer.parseInt(text);
    }

    private float readFloat(BufferedReader r) throws IOException {
        String text = readString(r);

        if (text == null) {
            return 0.0f;
        }

        return Float.parseFloat(text);
    }

    /**
     * Skips to '[' and reads three floats; if the stream ends first, vec keeps its old value,
     * which matters because callers reuse vec.
     */
    private void readVec3(BufferedReader r, Vector3 vec) throws IOException {
        int ch = r.read();

        while (ch != -1 && ch != '[') {
            ch = r.read();
        }

        if (ch != -1) {
            float x = readFloat(r);
            // Y and Z are negated, so "[1 2 3]" becomes (1, -2, -3).
            float y = -readFloat(r);
            float z = -readFloat(r);


            vec.set(x, y, z);
        }
    }

    private void readQuat(BufferedReader r, Quat quat) throws IOException {
        int ch = r.read();

        while (ch != -1 && ch != '[') {
            ch = r.read();
        }

        if (ch != -1) {
            float x = readFloat(r);
            float y = readFloat(r);
            float z = readFloat(r);
            float w = readFloat(r);

            quat.set(x, y, z, w);
            // Each quaternion is read as x, y, z, w and inverted before callers see it.
            quat.invert();
        }
    }

    /**
     * Letters accumulate; digits and symbols are neither kept nor end a word, and a word is acted
     * on only when whitespace or '{' follows. Unknown words are dropped when the buffer is
     * cleared.
     */
    private Animation readAnimation(BufferedReader r) throws IOException {
        int ch = r.read();
        // Position and Rotation keys are counted separately, so the nth of each lands on frame n
        // however they interleave.
        int rotFrame = 0;
        int posFrame = 0;
        Vector3 vec = new Vector3();
        Vector3 startPos = new Vector3();
        Quat quat = new Quat();
        Quat startRot = new Quat();
        Animation animation = new Animation();

        StringBuffer buffer = new StringBuffer(20);

        while (ch != -1) {
            if (Character.isLetter(ch)) {
                buffer.append((char)ch);
            }
            if (Character.isWhitespace(ch) || ch == '{') {
                if (buffer.length() > 0) {
                    String cmd = buffer.toString();

                    if (cmd.equalsIgnoreCase("NumberOfFrames")) {
                        animation.setNbrFrames(readInt(r));
                    } else if (cmd.equalsIgnoreCase("FrameRate")) {
                        animation.setFrameRate(readFloat(r));
                    } else if (cmd.equalsIgnoreCase("Flags")) {
                        animation.setReference(readReference(r, buffer));
                    } else if (cmd.equalsIgnoreCase("StartPos")) {
                        readVec3(r, vec);
                        startPos.set(vec);
                    } else if (cmd.equalsIgnoreCase("StartRot")) {
                        readQuat(r, quat);
                        startRot.set(quat);
                        // readQuat already inverted the value, so this second inversion reverses
                        // it before Rotation keys are multiplied by it.
                        startRot.invert();
                    } else if (cmd.equalsIgnoreCase("Position")) {
                        readVec3(r, vec);
                        // Offsets from StartPos, zero if it is absent or appears later: StartPos
                        // [1 0 0] then Position [3 0 0] gives frame 0 at (2, 0, 0).
                        vec.sub(startPos);
                        animation.setFramePos(posFrame, vec);
                        posFrame++;
                    } else if (cmd.equalsIgnoreCase("Rotation")) {
                        readQuat(r, quat);
                        quat.mul(startRot);
                        animation.setFrameRot(rotFrame, quat);
                        rotFrame++;
                    }

                    buffer.setLength(0);
                }
            }

            ch = r.read();
        }

        return animation;
    }

    /**
     * Checks if an animation has already been loaded, otherwise loads it.
     * @param fileName The path to the file.
     * @return Animation
     */
    public Animation load(String fileName) {
        // A null entry counts as a miss, so a file whose load returned null is read again.
        Animation animation = animationCache.get(fileName);
        if (null != animation) {
            Logger.i("Hit in anim cache, fileName: " + fileName);
            return animation;
        }

        InputStream in = openAsset(fileName);

        Animation a = load(in);

        animationCache.put(fileName, a);

        return a;
    }

    /**
     * Loads from a stream.
     * @param in In.
     * @return Animation.
     */
    public Animation load(InputStream in) {
        if (null != in) {
            InputStreamReader reader = new InputStreamReader(in);
            BufferedReader r = new BufferedReader(reader, 8192);

            try {
                Animation animation = readAnimation(r);

                return animation;
            } catch (IOException e) {
                Logger.e("Failed to parse animation file", e);
            } finally {
                try {
                    // Closed whether parsing returned or threw, so callers cannot reuse the
                    // stream.
                    in.close();
                } catch (IOException e) {
                    Logger.e("Error closing stream.", e);
                }
            }
        }
        return null;
    }

    @Override
    public ScenicxAnimationDefinition readAnimation(DataReference dataRef) {
        // Named by the reference's URL; a null stream or failed parse gives null, and close() runs
        // only when openRaw returned a stream.
        InputStream in = dataRef.openRaw();
        ScenicxAnimationDefinition def = null;
        if (null != in) {
        	Animation a = load(in);
        	if (null != a) {
        		TxtAnimationData t = new TxtAnimationData(dataRef.getUrl(), a);
        		def = t;
        	}
        	dataRef.close();
        }
        
        return def;
    }
}
