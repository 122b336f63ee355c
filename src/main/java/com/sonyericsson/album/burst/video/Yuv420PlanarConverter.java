package com.sonyericsson.album.burst.video;

/**
 * Converts ARGB_8888 pixels to planar YUV 4:2:0 (BT.601, limited range): the Y plane, then the U plane and the V plane.
 */
class Yuv420PlanarConverter implements FrameConverter {

    @Override
    public byte[] convert(int width, int height, int[] pixels) {
        int frameSize = width * height;
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        byte[] out = new byte[frameSize + 2 * chromaWidth * chromaHeight];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int argb = pixels[y * width + x];
                int r = (argb >> 16) & 0xFF;
                int g = (argb >> 8) & 0xFF;
                int b = argb & 0xFF;
                out[y * width + x] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int u = clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    int v = clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    int chroma = (y / 2) * chromaWidth + (x / 2);
                    putChroma(out, frameSize, chromaWidth * chromaHeight, chroma, u, v);
                }
            }
        }
        return out;
    }

    /**
     * Writes one U and V sample: in planar form the U plane, then the V plane.
     */
    void putChroma(byte[] out, int frameSize, int planeSize, int chroma, int u, int v) {
        out[frameSize + chroma] = (byte) u;
        out[frameSize + planeSize + chroma] = (byte) v;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
