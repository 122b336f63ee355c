package com.sonyericsson.album.burst.video;

/**
 * Converts ARGB_8888 pixels to semi-planar YUV 4:2:0 (BT.601, limited range): the Y plane, then interleaved U and V.
 */
class Yuv420SemiPlanarConverter extends Yuv420PlanarConverter {

    @Override
    void putChroma(byte[] out, int frameSize, int planeSize, int chroma, int u, int v) {
        out[frameSize + 2 * chroma] = (byte) u;
        out[frameSize + 2 * chroma + 1] = (byte) v;
    }
}
