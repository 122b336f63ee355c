/*
 * Describes one frame to encode: the image path, its expected dimensions, its rotation and its
 * presentation time in microseconds. ImageDecoder compares the width and height with the image
 * size after a 90 or 270 degree swap, so they describe the upright frame.
 */
package com.sonyericsson.album.burst.video;

public class FrameMetadata {
    private final String mFilePath;

    private final int mSourceWidth;

    private final int mSourceHeight;

    private final FrameOrientation mOrientation;

    private final long mPresentationTimeUs;

    public FrameMetadata(String filePath, int width, int height, FrameOrientation orientation,
                    long presentationTimeUs) {
        mFilePath = filePath;
        mSourceWidth = width;
        mSourceHeight = height;
        mOrientation = orientation;
        mPresentationTimeUs = presentationTimeUs;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public int getSourceWidth() {
        return mSourceWidth;
    }

    public int getSourceHeight() {
        return mSourceHeight;
    }

    public FrameOrientation getOrientation() {
        return mOrientation;
    }

    public long getPresentationTimeUs() {
        return mPresentationTimeUs;
    }

    public enum FrameOrientation {
        ROTATE_0(0),
        ROTATE_90(90),
        ROTATE_180(180),
        ROTATE_270(270);

        private final int mDegrees;

        FrameOrientation(int degrees) {
            mDegrees = degrees;
        }

        public int getDegrees() {
            return mDegrees;
        }

        /**
         * Maps exactly 0, 90, 180 or 270 to a constant; any other value, such as 45 or 360, gives
         * null. This overloads the enum's built-in valueOf(String).
         */
        public static FrameOrientation valueOf(int degrees) {
            for (FrameOrientation orientation : FrameOrientation.values()) {
                if (degrees == orientation.getDegrees()) {
                    return orientation;
                }
            }
            return null;
        }
    }
}
