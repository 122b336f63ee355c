package com.prirevik.album;

/**
 * This class defines properties of the source file for reducing decode time
 * {@link BitmapLoader}. Reusing the output from one call to decodeFile/decodeStream to the next, if
 * the same source is being decoded, significantly reduces decode time.
 * 
 * <p>
 * Important notice: SourceInfo must be used with caution. SourceInfo object is trusted without
 * further validation, so dimensions received must actually reflect properties of the source
 * otherwise mismatch occurs causing an Exception or an output image with a singnificantly altered
 * aspect ratio. With local files, use {@link File#lastModified()} to make sure that SourceInfo has
 * not been changed. If the expiryTime property is used, its value must be below the time of
 * {@link File#lastModified()} which is localtime in milliseconds. When equal to
 * {@link Long#MAX_VALUE}, no expiry time is set.
 */
public final class SourceInfo {

    /**
     * -1 marks width and height as not yet specified. setDims accepts only values of 1 or more, so
     * -1 can only come from the no-argument constructor or from copying.
     */
    private int width = -1;
    private int height = -1;
    private int rotatedWidth = -1;
    private int rotatedHeight = -1;
    private int rotation = 0;
    /**
     * Long.MAX_VALUE means no expiry time is set.
     */
    private long expiryTime = Long.MAX_VALUE;

    /**
     * Constructs a non-specified SourceInfo.
     */
    public SourceInfo() {
    }

    /**
     * Constructs a specified SourceInfo.
     * 
     * @param width
     * @param height
     */
    public SourceInfo(int width, int height) {
        setDims(width, height);
    }

    /**
     * Constructs a specified SourceInfo.
     * 
     * @param width
     * @param height
     * @param rotation
     */
    public SourceInfo(int width, int height, int rotation) {
        setDims(width, height);
        setRotation(rotation);
    }

    /**
     * Constructs a specified SourceInfo.
     * 
     * @param width
     * @param height
     * @param rotation
     * @param expiryTime
     */
    public SourceInfo(int width, int height, int rotation, long expiryTime) {
        setDims(width, height);
        setRotation(rotation);
        setExpiryTime(expiryTime);
    }

    /**
     * Constructs a deep-copy of orig.
     * 
     * @param orig
     */
    public SourceInfo(SourceInfo orig) {
        set(orig);
    }

    /**
     * Rotated dimensions are not compared because they are always derived from width, height and
     * rotation.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof SourceInfo) {
            SourceInfo other = (SourceInfo) o;
            return this.width == other.width
                    && this.height == other.height
                    && this.rotation == other.rotation
                    && this.expiryTime == other.expiryTime;
        }
        return false;
    }

    /**
     * Uses the same fields as equals, so equal objects hash equally. The final cast keeps only the
     * low 32 bits of the long accumulator.
     */
    public int hashCode() {
        final int multiplier = 31;
        long hashCode = 17;
        hashCode = hashCode * multiplier + width;
        hashCode = hashCode * multiplier + height;
        hashCode = hashCode * multiplier + rotation;
        hashCode = hashCode * multiplier + expiryTime;
        return (int) hashCode;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotatedWidth() {
        return rotatedWidth;
    }

    public int getRotatedHeight() {
        return rotatedHeight;
    }

    /**
     * Makes a deep-copy of sourceInfo.
     * 
     * @param sourceInfo
     */
    public void set(SourceInfo sourceInfo) {
        // Rejected explicitly so a null copy source fails with a clear message instead of partway
        // through copying.
        if (sourceInfo == null) {
            throw new NullPointerException("sourceInfo cannot be null");
        } else {
            width = sourceInfo.width;
            height = sourceInfo.height;
            rotation = sourceInfo.rotation;
            rotatedWidth = sourceInfo.rotatedWidth;
            rotatedHeight = sourceInfo.rotatedHeight;
            expiryTime = sourceInfo.expiryTime;
        }
    }

    /**
     * Specifies width and height of the source.
     * 
     * @param width must be greater than zero.
     * @param height must be greater than zero.
     */
    public void setDims(int width, int height) {
        if (width < 1) {
            throw new IllegalArgumentException("width must be > 0");
        }
        if (height < 1) {
            throw new IllegalArgumentException("height must be > 0");
        }
        this.width = width;
        this.height = height;
        // Rotated dimensions must be recomputed on every size change, or getRotatedWidth and
        // getRotatedHeight would return values for the old size.
        updateRotatedDims();
    }

    public int getRotation() {
        return rotation;
    }

    /**
     * Specifies rotation of the source. 0 = 0 degrees, 90 = 90 degrees clockwise, and so on.
     * 
     * @param rotation must be greater than or equal to zero.
     */
    public void setRotation(int rotation) {
        if (rotation < 0) {
            throw new IllegalArgumentException("rotation must be >= 0");
        }
        if (rotation % 90 != 0) {
            throw new IllegalArgumentException("rotation must be multiple of 90");
        }

        // The value is stored modulo 360, so 450 is kept as 90. Passing 360 while 0 is stored
        // passes this check but stores 0 again.
        if (this.rotation != rotation) {
            this.rotation = rotation % 360;
            updateRotatedDims();
        }
    }

    /**
     * Returns the time the object will expire.
     * 
     * @return Expiry time of the source.
     */
    public long getExpiryTime() {
        return expiryTime;
    }

    /**
     * Specifies time the object will expire.
     * 
     * @param expiryTime localtime in milliseconds specifying the time of expiry.
     */
    public void setExpiryTime(long expiryTime) {
        this.expiryTime = expiryTime;
    }

    private final void updateRotatedDims() {
        // A quarter or three-quarter turn swaps the axes. For example, 640x480 at 90 gives
        // rotatedWidth 480 and rotatedHeight 640. Rotation is always reduced modulo 360, so only
        // 90 and 270 need testing.
        if (rotation == 90 || rotation == 270) {
            rotatedWidth = height;
            rotatedHeight = width;
        } else {
            rotatedWidth = width;
            rotatedHeight = height;
        }
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(32);
        // Example output: "( 640, 480 ) @ 90 until 0x7fffffffffffffff" for a source with no
        // expiry.
        sb.append("( ").append(width).append(", ").append(height).append(" ) @ ").append(rotation)
                .append(" until 0x").append(Long.toHexString(expiryTime));
        return sb.toString();
    }

}
