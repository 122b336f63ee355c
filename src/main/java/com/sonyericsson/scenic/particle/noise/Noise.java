package com.sonyericsson.scenic.particle.noise;

import com.sonyericsson.scenic.util.NativeBuffer;
import com.sonyericsson.scenic.util.NativeClass;

/**
 * A class used to generate noise.
 */
public class Noise extends NativeClass {

    /**
     * Construct a combined noise object, which combines more than one noise type.
     *
     * @param octaves the number of octaves (combine more than one layer).
     * @param frequency base frequency for the noise.
     * @param amplitude noise amplitude multiplier.
     */
    public Noise(int octaves, float frequency, float amplitude) {
        // The native object is allocated before init, because init is an instance method that
        // needs the handle.
        this(alloc());
        init(octaves, frequency, amplitude);
    }

    /**
     * Construct using a handle. Used when interpreting native data.
     *
     * @param addr native handle.
     */
    protected Noise(long addr) {
        // Wraps existing native data; octaves, frequency and amplitude are not set here.
        super(addr);
    }

    /**
     * Returns the handle for a new native noise object, which is passed to NativeClass.
     */
    private static native long alloc();

    /**
     * The static noise functions cannot see these settings. Only the instance methods, such as the
     * vectorized ones taking NativeBuffers, run against this object.
     */
    private native void init(int octaves, float frequency, float amplitude);

    /**
     * Calculates one dimensional simplex noise.
     *
     * @param v x coordinate.
     * @param gradLut permutation "gradient look up table", at least 256*2 size.
     * @param gradOffset offset in permutation table.
     * @return noise value.
     */
    public static native float simplexNoise1(float v, float[] gradLut, int gradOffset);

    /**
     * Calculates two dimensional simplex noise.
     *
     * @param u x coordinate.
     * @param v y coordinate.
     * @param gradLut permutation "gradient look up table", at least 256*2 size.
     * @param gradOffset offset in permutation table.
     * @return noise value.
     */
    public static native float simplexNoise2(float u, float v, float[] gradLut, int gradOffset);

    /**
     * Calculates three dimensional simplex noise.
     *
     * @param x x coordinate.
     * @param y y coordinate.
     * @param z z coordinate.
     * @param gradLut permutation "gradient look up table", at least 256*3 size.
     * @param gradOffset offset in permutation table.
     * @return noise value.
     */
    public static native float simplexNoise3(float x, float y, float z,
            float[] gradLut, int gradOffset);

    /**
     * Calculates four dimensional simplex noise.
     *
     * @param x x coordinate.
     * @param y y coordinate.
     * @param z z coordinate.
     * @param w w coordinate.
     * @param gradLut permutation "gradient look up table", at least 256*4 size.
     * @param gradOffset offset in permutation table.
     * @return noise value.
     */
    public static native float simplexNoise4(float x, float y, float z, float w,
            float[] gradLut, int gradOffset);

    /**
     * Calculates 2 dimensional flow noise.
     *
     * @param x x coordinate.
     * @param y y coordinate.
     * @param time time coordinate.
     * @param gradLut permutation "gradient look up table", at least 256*3 size.
     * @param gradOffset offset in permutation table.
     * @return noise value.
     */
    public static native float simplexFlowNoise2(float x, float y, float time,
            float[] gradLut, int gradOffset);

    /**
     * Calculates 3 dimensional flow noise.
     *
     * @param x x coordinate.
     * @param y y coordinate.
     * @param z z coordinate.
     * @param time time coordinate.
     * @param gradLut permutation "gradient look up table", at least 256*3 size.
     * @param gradOffset offset in permutation table.
     * @return noise value.
     */
    public static native float simplexFlowNoise3(float x, float y, float z, float time,
            float[] gradLut, int gradOffset);

    /**
     * Performs Perlin noise.
     * @param x noise argument.
     * @return noise value, same based on periodicity
     *      periodicity = 0 -> [-1, 1]
     *      periodicity > 0 -> [0, 1]
     */
    public static native float perlinNoise1(float x);

    /**
     * Performs Perlin noise.
     * @param x noise x coordinate.
     * @param y noise y coordinate.
     * @return noise value, same based on periodicity
     *      periodicity = 0 -> [-1, 1]
     *      periodicity > 0 -> [0, 1]
     */
    public static native float perlinNoise2(float x, float y);

    /**
     * Performs Perlin noise.
     * @param x noise x coordinate.
     * @param y noise y coordinate.
     * @param z noise z coordinate.
     * @return noise value, same based on periodicity
     *      periodicity = 0 -> [-1, 1]
     *      periodicity > 0 -> [0, 1]
     */
    public static native float perlinNoise3(float x, float y, float z);

    /**
     * Performs Perlin noise.
     * @param x noise x coordinate.
     * @param y noise y coordinate.
     * @param z noise z coordinate.
     * @param w noise w coordinate.
     * @return noise value, same based on periodicity
     *      periodicity = 0 -> [-1, 1]
     *      periodicity > 0 -> [0, 1]
     */
    public static native float perlinNoise4(float x, float y, float z, float w);

    /**
     * Performs 1 dimensional periodic perlin noise.
     * @param x noise x coordinate.
     * @param px period in x direction.
     * @return noise value, same based on periodicity
     *      periodicity = 0 -> [-1, 1]
     *      periodicity > 0 -> [0, 1]
     */
    public static native float perlinPeriodicNoise1(float x, int px);

    /**
     * Performs 2 dimensional periodic perlin noise.
     * @param x noise x coordinate.
     * @param y noise y coordinate.
     * @param px period in x direction.
     * @param py period in y direction.
     * @return noise value, same based on periodicity
     *      periodicity = 0 -> [-1, 1]
     *      periodicity > 0 -> [0, 1]
     */
    public static native float perlinPeriodicNoise2(float x, float y, int px, int py);

    /**
     * Performs 3 dimensional periodic perlin noise.
     * @param x noise x coordinate.
     * @param y noise y coordinate.
     * @param z noise z coordinate.
     * @param px period in x direction.
     * @param py period in y direction.
     * @param pz period in z direction.
     * @return noise value, same based on periodicity
     *      periodicity = 0 -> [-1, 1]
     *      periodicity > 0 -> [0, 1]
     */
    public static native float perlinPeriodicNoise3(float x, float y, float z,
            int px, int py, int pz);

    /**
     * Performs 4 dimensional periodic perlin noise.
     * @param x noise x coordinate.
     * @param y noise y coordinate.
     * @param z noise z coordinate.
     * @param w noise w coordinate.
     * @param px period in x direction.
     * @param py period in y direction.
     * @param pz period in z direction.
     * @param pw period in w direction.
     * @return noise value, same based on periodicity
     *      periodicity = 0 -> [-1, 1]
     *      periodicity > 0 -> [0, 1]
     */
    public static native float perlinPeriodicNoise4(float x, float y, float z, float w,
            int px, int py, int pz, int pw);

    /**
     * "Worley" cell noise, with distance to the closest point to a given list of points.
     *
     * @param points a Vector3 array of points.
     * @param length number of points.
     * @param distances array to store the shortest distances.
     * @param cellPoints the points, for each distance.
     * @param ids the "cell" ids for the found cells.
     */
    public static native void worley(float[] points, long length,
            float[] distances, float[] cellPoints, long[] ids);

    /**
     * 1D vectorized perlin noise
     * Out should be at least same size as in
     * @param in the coordinates.
     * @param out the resulting value.
     * @param length number of coordinates.
     */
    public native void perlinNoise1v(NativeBuffer in, NativeBuffer out, int length);

    /**
     * 2D vectorized perlin noise
     * Out should be at least same size as in
     * @param in the coordinates.
     * @param out the resulting value.
     * @param length number of coordinates in in buffer.
     */
    public native void perlinNoise2v(NativeBuffer in, NativeBuffer out, int length);

    /**
     * 3D vectorized perlin noise
     * Out should be at least same size as in
     * @param in the coordinates.
     * @param out the resulting value.
     * @param length number of coordinates in in buffer.
     */
    public native void perlinNoise3v(NativeBuffer in, NativeBuffer out, int length);

    /**
     * 4D vectorized perlin noise
     * Out should be at least same size as in
     * @param in the coordinates.
     * @param out the resulting value.
     * @param length number of coordinates in in buffer.
     */
    public native void perlinNoise4v(NativeBuffer in, NativeBuffer out, int length);

    /**
     * 1D vectorized perlin noise
     * Out should be at least same size as in
     * @param in the coordinates.
     * @param out the resulting value.
     * @param length number of coordinates.
     * @param p periodicity in u
     */
    public native void perlinPeriodicNoise1v(NativeBuffer in, NativeBuffer out,
            int length, int p);

    /**
     * 2D vectorized perlin noise
     * Out should be at least same size as in
     * @param in the coordinates.
     * @param out the resulting value.
     * @param length number of coordinates in in buffer.
     * @param px periodicity in u
     * @param py periodicity in v
     */
    public native void perlinPeriodicNoise2v(NativeBuffer in, NativeBuffer out,
            int length, int px, int py);

    /**
     * 3D vectorized perlin noise
     * Out should be at least same size as in
     * @param in the coordinates.
     * @param out the resulting value.
     * @param length number of coordinates in in buffer.
     * @param px periodicity in u
     * @param py periodicity in v
     * @param pz periodicity in w
     */
    public native void perlinPeriodicNoise3v(NativeBuffer in, NativeBuffer out,
            int length, int px, int py, int pz);

    /**
     * 4D vectorized perlin noise
     * Out should be at least same size as in
     * @param in the coordinates.
     * @param out the resulting value.
     * @param length number of coordinates in in buffer.
     * @param px periodicity in u
     * @param py periodicity in v
     * @param pz periodicity in w
     * @param pw periodicity in t
     */
    public native void perlinPeriodicNoise4v(NativeBuffer in, NativeBuffer out,
            int length, int px, int py, int pz, int pw);

    /**
     * 1D vectorized simplex noise
     * Out should be at least same size as in
     * @param in the coordinates.
     * @param out the resulting value.
     * @param length number of coordinates.
     * @param lut permutation "gradient look up table", at least 256*4 size.
     */
    public native void simplexNoise1v(NativeBuffer in, NativeBuffer out,
            int length, NativeBuffer lut);

    /**
     * 2D vectorized simplex noise
     * Out should be at least same size as in
     * @param in the coordinates.
     * @param out the resulting value.
     * @param length number of coordinates in in buffer.
     * @param lut permutation "gradient look up table", at least 256*4 size.
     */
    public native void simplexNoise2v(NativeBuffer in, NativeBuffer out,
            int length, NativeBuffer lut);

    /**
     * 3D vectorized simplex noise
     * Out should be at least same size as in
     * @param in the coordinates.
     * @param out the resulting value.
     * @param length number of coordinates in in buffer.
     * @param lut permutation "gradient look up table", at least 256*4 size.
     */
    public native void simplexNoise3v(NativeBuffer in, NativeBuffer out,
            int length, NativeBuffer lut);

    /**
     * 4D vectorized simplex noise
     * Out should be at least same size as in
     * @param in the coordinates.
     * @param out the resulting value.
     * @param length number of coordinates in in buffer.
     * @param lut permutation "gradient look up table", at least 256*4 size.
     */
    public native void simplexNoise4v(NativeBuffer in, NativeBuffer out,
            int length, NativeBuffer lut);

    /**
     * 2D vectorized simplex flow noise
     * Out should be at least same size as in
     * @param in the coordinates.
     * @param out the resulting value.
     * @param length number of coordinates in in buffer.
     * @param time time argument.
     * @param lut permutation "gradient look up table", at least 256*3 size.
     */
    public native void simplexFlowNoise2v(NativeBuffer in, NativeBuffer out,
            int length, float time, NativeBuffer lut);

     /**
      * 3D vectorized simplex flow noise
      * Out should be at least same size as in
      * @param in the coordinates.
      * @param out the resulting value.
      * @param length number of coordinates in in buffer.
      * @param time time argument.
      * @param lut permutation "gradient look up table", at least 256*3 size.
      */
    public native void simplexFlowNoise3v(NativeBuffer in, NativeBuffer out,
            int length, float time, NativeBuffer lut);

}
