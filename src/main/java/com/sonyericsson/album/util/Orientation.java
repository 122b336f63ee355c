/*
 * Rotation angles in degrees for quarter turns, plus ROTATE_AUTO for automatic rotation.
 */
package com.sonyericsson.album.util;

/**
 * Orientation constants
 */
public interface Orientation {
    public int ROTATE_AUTO = -1;
    public int ROTATE_0 = 0;
    public int ROTATE_90 = 90;
    public int ROTATE_180 = 180;
    public int ROTATE_270 = 270;
}
