package com.sonyericsson.scenic.obj.parsers;

import android.opengl.GLES20;
import android.util.Log;

import com.sonyericsson.scenic.graphicsdata.texture.TextureData;
import com.sonyericsson.scenic.graphicsdata.texture.TextureLoaderContext;
import com.sonyericsson.scenic.obj.ResourceLibrary;
import com.sonyericsson.scenic.obj.loader.DataReference;
import com.sonyericsson.scenic.obj.readers.TextureReader;
import com.sonyericsson.scenic.obj.scenicx.types.ScenicxTextureDefinition;
import com.sonyericsson.scenic.texture.Texture;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A parser for the DDS file format. The texture format of the data is
 * selected by the FourCC code of the pixel format section of the header.
 */
public class DDSParser implements TextureReader {
    private static final boolean LOG_DEBUG = false;

    private static final String LOG_TAG = "DDSParser";

    // The first member of the file contains the value 0x20534444 (the
    // characters "DDS " stored little-endian)
    private static final int DDS_MAGIC = 0x20534444;

    // Flag of the main header indicating that the mip map count is valid,
    // i.e. several surface levels (mipmaps) are stored in the DDS file.
    private static final int DDSD_MIPMAPCOUNT = 0x00020000;

    // This indicates the DDS_PIXELFORMAT does contain alpha bits.
    private static final int DDPF_ALPHAPIXELS = 0x00000001;

    // Magic numbers for different compression methods:
    // The DDS_PIXELFORMAT structure contains these magic numbers as "fourCC"
    // codes, four characters stored little-endian.
    private static final int COMPRESSION_ATITC_ATCA = 0x41435441; // "ATCA"

    private static final int COMPRESSION_DXT1 = 0x31545844; // "DXT1"

    private static final int COMPRESSION_DXT3 = 0x33545844; // "DXT3"

    private static final int COMPRESSION_DXT5 = 0x35545844; // "DXT5"

    private static final int COMPRESSION_P8 = 0x20203850; // "P8  "

    private static final int COMPRESSION_ATITC_ATC = 0x20435441; // "ATC "

    // Both ETC0 and ETC1 are loaded as ETC1 textures.
    private static final int COMPRESSION_ETC0 = 0x30435445; // "ETC0"

    private static final int COMPRESSION_ETC1 = 0x20435445; // "ETC "

    // Size in bits of the different items
    private static final int ATITC_BITS_PER_PIXEL = 4;

    private static final int ATITCA_BITS_PER_PIXEL = 8;

    private static final int ATITC_TEXTURE_MINIMUM_SIZE = 4;

    // Texture format used when loading the texture as OpenGL textures:

    /** Compressed RGB S3TC DXT1 with no alpha channel */
    public static final int RGB_S3TC = 0x83A0;

    /** Compressed RGBA S3TC DXT1 with 1 bit alpha channel */
    public static final int RGBA_S3TC = 0x83A2;

    /** Compressed RGBA S3TC DXT1 with 4 bit alpha channel. */
    public static final int RGBA4_S3TC = 0x83A3;

    /** Compressed RGBA S3TC DXT5 with 8 bit alpha channel. */
    public static final int RGBA_DXT5_S3TC = 0x83A4;

    /** Compressed RGBA S3TC DXT5 with 4 bit alpha channel. */
    public static final int RGBA4_DXT5_S3TC = 0x83A5;

    /** Compressed RGB S3TC DXT1 with no alpha channel with 4-bit alpha ext. */
    public static final int RGB4_S3TC = 0x83A1;

    // Texture formats used by the hardware:

    private static final int GL_COMPRESSED_RGBA_S3TC_DXT1_EXT = 0x83F1;

    private static final int GL_COMPRESSED_RGBA_S3TC_DXT3_EXT = 0x83F2;

    private static final int GL_COMPRESSED_RGBA_S3TC_DXT5_EXT = 0x83F3;

    private static final int GL_ATC_RGB_AMD = 0x8C92;

    private static final int GL_ATC_RGBA_EXPLICIT_ALPHA_AMD = 0x8C93;

    private static final int GL_ETC1_RGB8_OES = 0x8D64;

    private static final int GL_PALETTE8_RGBA8_OES = 0x8B96;

    private static final int COMPRESSION_DXT1_RGB_GL = 0x83A0; // GL_COMPRESSED_RGB_S3TC_DXT1_EXT

    private static final int COMPRESSION_DXT1_RGBA_GL = GL_COMPRESSED_RGBA_S3TC_DXT1_EXT;

    private static final int COMPRESSION_DXT3_GL = GL_COMPRESSED_RGBA_S3TC_DXT3_EXT;

    private static final int COMPRESSION_DXT5_GL = GL_COMPRESSED_RGBA_S3TC_DXT5_EXT;

    private static final int COMPRESSION_ATITC_ATC_GL = GL_ATC_RGB_AMD;

    private static final int COMPRESSION_ATITC_ATCA_GL = GL_ATC_RGBA_EXPLICIT_ALPHA_AMD;

    private static final int COMPRESSION_ETC1_GL = GL_ETC1_RGB8_OES;

    private static final int COMPRESSION_P8_RGBA_GL = GL_PALETTE8_RGBA8_OES;

    private static void readBytes(
            final InputStream is,
            final ByteBuffer data,
            final byte[] tmp)
            throws IOException {

        int read;
        do {
            // The length is capped at the bytes still missing from this level, so the read never
            // takes bytes that belong to the next level. A zero-length request returns 0 and ends
            // the loop.
            read = is.read(tmp, 0, Math.min(tmp.length, data.remaining()));
            if (read > 0) {
                data.put(tmp, 0, read);
            }
        } while (read > 0);

        // The stream ended before the level was filled, meaning the file is shorter than its
        // header implies.
        if (data.remaining() > 0) {
            throw new IOException("Error parsing DDS: End of file");
        }
    }

    private static int readInt(final InputStream is, final ByteBuffer tmp) throws IOException {
        final int read = is.read(tmp.array(), 0, 4);
        if (read != 4) {
            throw new IOException("Error parsing DDS: End of file");
        }
        // The absolute getInt leaves the buffer position untouched, so the same 4-byte buffer
        // serves every call. The caller must have set little-endian order.
        return tmp.getInt(0);
    }

    private static void skipInt(final InputStream is) throws IOException {
        if (is.skip(4) != 4) {
            throw new IOException("Error parsing DDS: End of file");
        }
    }

    private static void skip(final InputStream is, final int bytes) throws IOException {
        if (is.skip(bytes) != bytes) {
            throw new IOException("Error parsing DDS: End of file");
        }
    }

    /**
     * Parse a texture from a reference.
     *
     * @param ref The reference to parse from.
     * @return Texture instance or null if the parsing failed.
     */
    public static Texture parseTexture(final DataReference ref) {
        final InputStream is = ref.openRaw();
        if (is != null) {
            try {
                return parseTexture(is, ref, null);
            } finally {
                // Closed in finally, so the reference is released even when parsing throws.
                ref.close();
            }
        }
        return null;
    }

    /**
     * Parse an InputStream to a texture.
     *
     * If references are used, then parseTexture(DataReference) is preferred.
     *
     * @see #parseTexture(DataReference)
     * @param in The stream to parse data from.
     * @return Texture instance or null if the parsing failed.
     */
    public static Texture parseTexture(final InputStream in) {
        return parseTexture(in, null, null);
    }

    /**
     * Check whether a stream starts with the DDS magic number. The stream
     * position is restored afterwards.
     *
     * @param in stream to scan
     * @return Whether the stream contained a DDS file.
     * @throws IOException
     */
    public static boolean isDDS(InputStream in) throws IOException {
        // The read limit of 4 covers exactly the magic number read below. The stream must support
        // mark and reset.
        in.mark(4);
        ByteBuffer tmp = ByteBuffer.allocate(4);
        tmp.order(ByteOrder.LITTLE_ENDIAN);
        int ddsMagic = readInt(in, tmp);
        in.reset();
        return ddsMagic == DDS_MAGIC;
    }

    private static void readTextureData(final DataReference ref, final DDSTextureData to) {
        final InputStream is = ref.openRaw();
        if (is != null) {
            try {
                // The parse writes the new levels into the given object through refresh, and no
                // Texture is created.
                parseTexture(is, ref, to);
            } finally {
                ref.close();
            }
        }
    }

    /**
     * Reads the 4-byte magic and the 124-byte header field by field, in file order, so the first
     * mip level always starts at byte 128. With a non-null target, the levels are handed to it and
     * null is returned. Any IOException also yields null.
     */
    private static Texture parseTexture(
            final InputStream is,
            final DataReference reference,
            final DDSTextureData to) {
        // The header is just 32-bit little-endian DWORDS, in a specific
        // order, so we can just read each of them:

        final ByteBuffer tmp = ByteBuffer.allocate(4);
        tmp.order(ByteOrder.LITTLE_ENDIAN);

        try {
            // Read the magic number, if broken then it's not really a DDS
            // file.

            if (readInt(is, tmp) != DDS_MAGIC) {
                Log.e(LOG_TAG, "Magic number incorrect.");
                return null;
            }

            skipInt(is); // DWORD dwSize;

            // The header flags tell whether the mip map count is valid.
            final int dwHeaderFlags = readInt(is, tmp);

            // The data follows directly after the header, so no offsets are
            // needed.
            final int dwHeight = readInt(is, tmp);
            final int dwWidth = readInt(is, tmp);

            skipInt(is); // DWORD lPitchOrLinearSize;
            skipInt(is); // DWORD dwDepth;

            final int dwMipMapCount = readInt(is, tmp);

            // The reserved1 is just reserved for future use.
            skip(is, 4 * 11); // DWORD dwReserved1[ 11 ];

            // DWORD DDS_PIXELFORMAT::dwSize
            // The size, in bytes, of the DDS_PIXELFORMAT structure.
            skipInt(is);

            // DWORD DDS_PIXELFORMAT::dwFlags
            final int dwFlags = readInt(is, tmp);

            // DWORD DDS_PIXELFORMAT::dwFourCC
            // Four-character code for specifying compressed or custom formats.
            final int dwFourCC = readInt(is, tmp);

            // DWORD DDS_PIXELFORMAT::dwRGBBitCount
            // Number of bits per pixel, falls back to a per format default
            // when not set.
            final int dwRgbBitCount = readInt(is, tmp);

            // DWORD DDS_PIXELFORMAT::dwRBitMask
            skipInt(is);
            // DWORD DDS_PIXELFORMAT::dwGBitMask
            skipInt(is);
            // DWORD DDS_PIXELFORMAT::dwBBitMask
            skipInt(is);
            // DWORD DDS_PIXELFORMAT::dwABitMask
            skipInt(is);

            // DWORD dwCaps, dwCaps2, dwCaps3, dwCaps4, dwReserved2
            skipInt(is);
            skipInt(is);
            skipInt(is);
            skipInt(is);
            skipInt(is);

            boolean dwAlphaPixels;
            int dwFinalFormat;
            int dwHasMipMaps;
            int dwBitsPerPixel;
            int dwHasExtraBytes;
            int dwExtraBytes;
            // Compressed formats are stored in blocks of 4x4 pixels.
            int dwMinSize = 4;

            // Without the flag, the mip map count field is ignored and only one level is read.
            // With the flag and a count of 0, no levels are read.
            dwHasMipMaps = ((dwHeaderFlags & DDSD_MIPMAPCOUNT) != 0) ? dwMipMapCount : 1;

            // Negative values come from header words at or above 2^31. The level count is capped
            // at Integer.SIZE so that the shift by level below stays under 32, where Java would
            // wrap the shift count, and so the level array stays small.
            if (dwWidth < 0 || dwHeight < 0 || dwHasMipMaps < 0 || dwHasMipMaps > Integer.SIZE) {
                throw new IOException("Error parsing DDS: Invalid header");
            }

            switch (dwFourCC) {
                case COMPRESSION_DXT1:
                    dwAlphaPixels = (dwFlags & DDPF_ALPHAPIXELS) != 0;
                    dwFinalFormat = dwAlphaPixels ? COMPRESSION_DXT1_RGBA_GL : COMPRESSION_DXT1_RGB_GL;
                    // When the file gives no bit count, the per-format default is used: 4
                    // bits/pixel for DXT1, ETC and ATC, and 8 for the formats with a separate
                    // alpha block and for P8.
                    dwBitsPerPixel = dwRgbBitCount != 0 ? dwRgbBitCount : 4;
                    dwHasExtraBytes = 0;
                    dwExtraBytes = 0;
                    break;
                case COMPRESSION_DXT3:
                    dwFinalFormat = COMPRESSION_DXT3_GL;
                    dwBitsPerPixel = dwRgbBitCount != 0 ? dwRgbBitCount : 8;
                    dwHasExtraBytes = 0;
                    dwExtraBytes = 0;
                    break;
                case COMPRESSION_DXT5:
                    dwFinalFormat = COMPRESSION_DXT5_GL;
                    dwBitsPerPixel = dwRgbBitCount != 0 ? dwRgbBitCount : 8;
                    dwHasExtraBytes = 0;
                    dwExtraBytes = 0;
                    break;
                case COMPRESSION_ATITC_ATC:
                    dwFinalFormat = COMPRESSION_ATITC_ATC_GL;
                    dwBitsPerPixel = dwRgbBitCount != 0 ? dwRgbBitCount : ATITC_BITS_PER_PIXEL;
                    dwHasExtraBytes = 0;
                    dwExtraBytes = 0;
                    break;
                case COMPRESSION_ATITC_ATCA:
                    dwFinalFormat = COMPRESSION_ATITC_ATCA_GL;
                    dwBitsPerPixel = dwRgbBitCount != 0 ? dwRgbBitCount : ATITCA_BITS_PER_PIXEL;
                    dwHasExtraBytes = 0;
                    dwExtraBytes = 0;
                    break;
                case COMPRESSION_ETC0:
                // "ETC0" and "ETC " both load as ETC1.
                case COMPRESSION_ETC1:
                    dwFinalFormat = COMPRESSION_ETC1_GL;
                    dwBitsPerPixel = dwRgbBitCount != 0 ? dwRgbBitCount : 4;
                    dwHasExtraBytes = 0;
                    dwExtraBytes = 0;
                    break;
                case COMPRESSION_P8:
                    dwAlphaPixels = (dwFlags & DDPF_ALPHAPIXELS) != 0;
                    dwFinalFormat = COMPRESSION_P8_RGBA_GL;
                    dwBitsPerPixel = dwRgbBitCount != 0 ? dwRgbBitCount : 8;
                    // P8 stores one index byte per pixel rather than 4x4 blocks, so levels may
                    // shrink down to 1x1.
                    dwMinSize = 1;
                    // The first level is preceded by a palette of 256 RGBA
                    // entries.
                    dwHasExtraBytes = 1;
                    dwExtraBytes = 256 * 4;
                    break;
                default:
                    Log.e(LOG_TAG, "Unrecognized compression type, FourCC " + dwFourCC);
                    return null;
            }

            // A bit count taken from the file can be negative, and a level size of zero or less
            // cannot be allocated or read.
            if (dwBitsPerPixel <= 0) {
                throw new IOException("Error parsing DDS: Invalid bit count");
            }

            if (LOG_DEBUG) {
                Log.d(LOG_TAG, dwFourCC
                        + ": w " + dwWidth
                        + "* h " + dwHeight
                        + " * levels " + dwHasMipMaps
                        + ", bits/pixel " + dwBitsPerPixel
                        + ", extra " + dwHasExtraBytes
                        + "*" + dwExtraBytes);
            }

            Texture tex = null;
            if (to == null) {
                tex = new Texture();
                // All levels come from the file, so none are generated.
                tex.setGenerateMipmap(false);
                tex.setCompressed(true);
                tex.setFormat(dwFinalFormat);
                tex.setWidth(dwWidth);
                tex.setHeight(dwHeight);
                tex.setWrapMode(GLES20.GL_REPEAT, GLES20.GL_REPEAT);
                tex.setMinFilter(GLES20.GL_NEAREST);
                tex.setMagFilter(GLES20.GL_NEAREST);
            }

            // One 10 KiB scratch buffer is reused for every level.
            final byte[] bufBytes = new byte[10 * 1024];

            // Each mip level halves the size, but never goes below the
            // minimum size of the format.

            // Allocate an array for mip levels:
            final ByteBuffer[] allLevels = new ByteBuffer[dwHasMipMaps];

            for (int level = 0; level < dwHasMipMaps; ++level) {
                // Widths and heights are multiplied as longs, because two ints near 2^31 would
                // overflow. Each dimension is clamped to the format minimum, so a 256x256 DXT1 at
                // 4 bits/pixel gives 32768 bytes at level 0, and its 2x2 level 7 is read as a 4x4
                // block of 8 bytes.
                final long pixels = (long) Math.max(dwMinSize, (dwWidth >>> level))
                        * Math.max(dwMinSize, (dwHeight >>> level));
                if (pixels > Integer.MAX_VALUE) {
                    throw new IOException("Error parsing DDS: Invalid texture size");
                }
                long levelBytes = pixels * dwBitsPerPixel / 8;
                if (dwHasExtraBytes != 0 && level == 0) {
                    // Only level 0 carries the palette. For a 64x64 P8 texture at 8 bits/pixel,
                    // that level is 4096 + 1024 = 5120 bytes.
                    levelBytes += dwExtraBytes;
                }
                if (levelBytes > Integer.MAX_VALUE) {
                    throw new IOException("Error parsing DDS: Invalid texture size");
                }
                final int levelBytesSize = (int) levelBytes;

                final ByteBuffer levelData = ByteBuffer.allocateDirect(levelBytesSize);

                readBytes(is, levelData, bufBytes);
                allLevels[level] = levelData;
            }

            if (to == null) {
                tex.setData(new DDSTextureData(allLevels, reference));
            } else {
                to.refresh(allLevels);
            }
            // available() is only an estimate, and extra bytes after the last level are reported
            // but otherwise ignored.
            if (is.available() > 0) {
                Log.w("DdsParser", is.available() + " trailing bytes in data.");
            }
            return tex;
        } catch (final IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static class DDSTextureData implements TextureData {

        private ByteBuffer[] mData;

        private DataReference mRef;

        public DDSTextureData(final ByteBuffer[] data, final DataReference ref) {
            mData = data;
            if (ref != null) {
                // Keeps its own copy, because the caller's reference is closed as soon as parsing
                // returns.
                mRef = ref.copy();
            }
        }

        public void refresh(final ByteBuffer[] data) {
            mData = data;
        }

        @Override
        public void loadTextureData(final TextureLoaderContext ctx) {
            // Re-read the data if it has already been released:
            if (mData == null && mRef != null) {
                readTextureData(mRef, this);
            }

            // Upload each level once and release it afterwards.
            if (mData != null) {
                for (int i = 0; i < mData.length; ++i) {
                    // readBytes leaves each buffer's position at its limit, so the level must be
                    // rewound or it would be uploaded with no remaining bytes.
                    mData[i].position(0);
                    ctx.loadData(0, i, mData[i]);
                    // Each level is dropped once uploaded. A later load then sees mData as null
                    // and re-reads the file through mRef.
                    mData[i] = null;
                }
                mData = null;
            }
        }
    }

    /**
     * Plugin-ready reader of the texture file
     */
    private static class DDSReader implements ScenicxTextureDefinition {

        private DataReference mRef;

        private SoftReference<Texture> mTex;

        public DDSReader(final DataReference ref) {
            mRef = ref.copy();
        }

        @Override
        public Texture createTextureInstance(final ResourceLibrary library) {
            // Holding the lock stops two callers from parsing the same file at once.
            synchronized (this) {
                // Return the cached texture if it is still available.
                if (mTex != null) {
                    final Texture soft = mTex.get();
                    if (soft != null) {
                        Log.i("DDSReader", "Texture " + mRef.getUrl() + " found in cache.");
                        return soft;
                    } else {
                        Log.i("DDSReader", "Texture " + mRef.getUrl() + " was cached, but got thrown out.");
                    }
                }
                final Texture tex = DDSParser.parseTexture(mRef);
                if (tex != null) {
                    // The soft reference lets the collector drop the texture under memory
                    // pressure, after which it is parsed again. A failed parse is not cached, so
                    // the next call retries.
                    mTex = new SoftReference<Texture>(tex);
                }
                return tex;
            }
        }

        @Override
        public String getName() {
            return mRef.getUrl();
        }

        @Override
        public String getRootPath() {
            return null;
        }

        @Override
        public String getUrl() {
            return null;
        }

        @Override
        public boolean isReference() {
            return false;
        }
    }

    @Override
    public ScenicxTextureDefinition readTexture(final DataReference input) {
        return new DDSReader(input);
    }
}
