/*
 * Defines the index of each item property in a six-slot float array and hands out fresh default
 * arrays in which W and H are 1 and the other properties are 0.
 */
package com.sonyericsson.album.scenic.component.scroll.layout;

/**
 * This class contains the properties which a layout modifies.
 */
public class Property {

    public static final int X = 0;
    public static final int Y = 1;
    public static final int W = 2;
    public static final int H = 3;
    public static final int Z = 4;
    public static final int RZ = 5;

    /**
     * The array length; it must stay one more than the highest index above, RZ at 5.
     */
    public static final int NUM_OF_PROPERTIES = 6;

    private static final float[] sDefault;

    static {
        sDefault = new float[NUM_OF_PROPERTIES];
        sDefault[X] = 0;
        sDefault[Y] = 0;
        sDefault[Z] = 0;
        sDefault[W] = 1;
        sDefault[H] = 1;
        sDefault[RZ] = 0;
    }

    /**
     * Gets the default properties.
     *
     * @return copy of default
     */
    public static float[] getDefault() {
        // Each call fills a new array, so callers can write into the result without touching
        // sDefault or arrays handed to others.
        float[] result = new float[NUM_OF_PROPERTIES];
        System.arraycopy(sDefault, 0, result, 0, NUM_OF_PROPERTIES);
        return result;
    }

}
