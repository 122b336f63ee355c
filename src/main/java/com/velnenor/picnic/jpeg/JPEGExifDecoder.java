/*
 * Reads a JPEG stream from a marked start, walking its marker segments to find the EXIF
 * orientation, the position of the EXIF thumbnail image and the frame size from the first SOF
 * marker. decodeHeader drives the marker walk and hands each EXIF segment to parseExif, which
 * reads the TIFF structure with read16, read32 and getShortFromLong in the byte order the segment
 * declares. Both methods call reset on the stream and then skip forward to absolute offsets
 * counted from its start, so the caller must mark the stream at its first byte with a read limit
 * large enough to cover every byte read before the last reset.
 */
package com.velnenor.picnic.jpeg;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * JPEG Exif decoder class.
 */
public class JPEGExifDecoder {
    /**
     * Bit flags that callers OR together in the options argument; when neither the thumbnail nor
     * the rotation flag is set, EXIF segments are skipped unparsed.
     */
    public static final int PARSE_OPTIONS_SOURCE_SIZE = 2;
    public static final int PARSE_OPTIONS_THUMBNAIL_IMAGE = 1;
    public static final int PARSE_OPTIONS_ROTATION = 4;

    private static final byte[] EXIF_IDENTIFIER_CODE = {
        (byte) 0x45, (byte) 0x78, (byte) 0x69, (byte) 0x66, (byte) 0x00
    };
    private static final int TAG_JPG_ORIENTATION = 0x0112;
    private static final int TAG_JPG_THUMB_OFFSET = 0x0201;

    private static final int M_START = 0xFF;
    private static final int M_SOI = 0xD8;
    private static final int M_EXIF = 0xE1;
    private static final int M_EOI = 0xD9;
    private static final int M_SOF0 = 0xC0;
    private static final int M_SOF1 = 0xC1;
    private static final int M_SOF2 = 0xC2;
    private static final int M_SOF3 = 0xC3;
    private static final int M_SOFD = 0xCD;
    private static final int M_SOF5 = 0xC5;
    private static final int M_SOF6 = 0xC6;
    private static final int M_SOF7 = 0xC7;
    private static final int M_SOFB = 0xCB;
    private static final int M_SOF9 = 0xC9;
    private static final int M_SOFA = 0xCA;
    private static final int M_SOF8 = 0xC8;
    private static final int M_SOFE = 0xCE;
    private static final int M_SOFF = 0xCF;
    private static final int M_SOS = 0xDA;
    /**
     * Bytes of the TIFF header that parseExif has already consumed (byte order, the fixed 0x002A
     * value and the 4-byte IFD offset) before it skips to the 0th IFD.
     */
    private static final int TIFF_HEADER_SIZE = 8;

    private static final int VALUE_ORIENTATION_TOP_LEFT = 1;
    private static final int VALUE_ORIENTATION_BOTTOM_RIGHT = 3;
    private static final int VALUE_ORIENTATION_RIGHT_TOP = 6;
    private static final int VALUE_ORIENTATION_LEFT_BOTTOM = 8;
    /**
     * Six bytes are read for the identifier, but only the first five are compared.
     */
    private static final int EXIF_IDENTIFIER_CODE_SIZE = 6;
    /**
     * TIFF byte-order marks: "MM" selects big-endian and "II" little-endian reads in read16 and
     * read32.
     */
    private static final int BIG_ENDIAN = 0x4D4D;
    // A 2-byte field, little endian,0x4949 ("II" in ASCII).
    private static final int LITTLE_ENDIAN = 0x4949;
    /**
     * 12 bytes a tag entry.
     */
    private static final int IFD_INTEROPERABILITY_FIELD_SIZE = 12;


    /**
     * Decode header of JPG stream.
     * The stream must be marked at its start by the caller, it is reset while parsing.
     *
     * @param input Input stream.
     * @param sizeArray Returns width, height and rotation of the image.
     * @param options Combination of the PARSE_OPTIONS_* flags.
     * @return true if parsing is successful.
     */
    public boolean decodeHeader(InputStream input, int[] sizeArray, int options)
            throws IOException {
        // whether the EXIF section is already parsed or not needed at all,
        // so that the image size can be taken from the next SOF marker.
        boolean image = (options & (PARSE_OPTIONS_THUMBNAIL_IMAGE | PARSE_OPTIONS_ROTATION)) == 0;

        if (null == input) {
            throw new IllegalArgumentException("Stream is null");
        }
        // A stream that does not begin with FF D8 returns false without reading further.
        if ((input.read() & 0xFF) == M_START && (input.read() & 0xFF) == M_SOI) {
            // Get the image information.
            int streamOffset = 2; // first two bytes are SOI.
            // Absolute offset of the thumbnail image from the stream start; it stays -1 unless
            // parseExif finds it.
            int thumbnailOffset = -1;
            while (true) {
                int marker = 0;

                // Find next marker, skipping any padding.
                for (int discards = 0; discards <= 16; discards++) {
                    // Each 0xFF read is padding before the marker code, and the first byte that is
                    // not 0xFF is taken as the marker.
                    marker = input.read() & 0xFF;
                    if (marker == -1) {
                        throw new IOException("End of File.");
                    }
                    streamOffset++;
                    if (marker != M_START) {
                        break;
                    }
                    if (discards >= 16) {
                        throw new IOException("Too many padding bytes.");
                    }
                }

                // Read the storage length of segment.
                int length = (input.read() & 0xFF) << 8 | (input.read() & 0xFF);
                // segmentOffset is the absolute offset of the segment payload just after the
                // length field; for an EXIF marker right after SOI, the bytes FF E1 sit at offsets
                // 2 and 3, the length at 4 and 5, so segmentOffset is 6.
                int segmentOffset = streamOffset + 2;
                if (length < 2) {
                    throw new IOException("Invalid marker.");
                }

                switch(marker) {
                    // EXIF.
                    case M_EXIF:
                        // Once image is true, later EXIF segments are skipped by their length like
                        // any other segment.
                        if (!image) {
                            int[] result_array = new int[2];
                            if (parseExif(input, segmentOffset, result_array, options)) {
                                if ((options & PARSE_OPTIONS_ROTATION) != 0) {
                                    sizeArray[2] = result_array[0];
                                    // With rotation as the only flag, the search ends here and no
                                    // size is read.
                                    if (options == PARSE_OPTIONS_ROTATION) {
                                        return true;
                                    }
                                }

                                if ((options & PARSE_OPTIONS_THUMBNAIL_IMAGE) != 0) {
                                    if (result_array[1] < 0) {
                                        return false;
                                    }
                                    thumbnailOffset = result_array[1];
                                }
                                // The following SOF now supplies the size. If parseExif fails,
                                // image stays false, and with a thumbnail requested that SOF makes
                                // the method return false.
                                image = true;
                            }
                            // go back to the position after the segment length.
                            input.reset();
                            // parseExif leaves the stream at an unknown position, so it is rewound
                            // to the mark and moved to the payload start; the length skip below
                            // then lands on the next marker.
                            skipStream(input, segmentOffset);
                        }
                        break;

                    // Reaching scan data or the end of the image before any SOF means no size can
                    // be taken.
                    case M_SOS:
                    case M_EOI:
                        return false;

                    // All the possible SOF markers
                    case M_SOF0:
                    case M_SOF1:
                    case M_SOF2:
                    case M_SOF3:
                    case M_SOFD:
                    case M_SOF5:
                    case M_SOF6:
                    case M_SOF7:
                    case M_SOFB:
                    case M_SOF9:
                    case M_SOFA:
                    case M_SOF8:
                    case M_SOFE:
                    case M_SOFF:
                        // A thumbnail was requested, but no EXIF segment with a thumbnail offset
                        // came before the frame header.
                        if (!image && (options & PARSE_OPTIONS_THUMBNAIL_IMAGE) != 0) {
                            return false;
                        }
                        if (!image && (options & PARSE_OPTIONS_ROTATION) != 0) {
                            // No usable EXIF orientation was found before the SOF.
                            sizeArray[2] = -1;
                        }
                        if ((options & PARSE_OPTIONS_SOURCE_SIZE) != 0) {
                            // The SOF payload starts with a 1-byte sample precision, followed by
                            // the 16-bit height and then the width, which is why index 1 is filled
                            // before index 0.
                            skipStream(input, 1);
                            sizeArray[1] = (input.read() & 0xFF) << 8 | (input.read() & 0xFF);
                            sizeArray[0] = (input.read() & 0xFF) << 8 | (input.read() & 0xFF);
                        }
                        if ((options & PARSE_OPTIONS_THUMBNAIL_IMAGE) != 0) {
                            // position the stream at the thumbnail image.
                            input.reset();
                            // Leaves the stream positioned at the first byte of the thumbnail, so
                            // the next reader decodes the thumbnail rather than the main image.
                            skipStream(input, thumbnailOffset);
                        }
                        return true;

                    // Skip any other segment type.
                    default:
                        break;
                }
                // The length counts its own two bytes; with length 100 and segmentOffset 6, 98
                // bytes are skipped and streamOffset becomes 104, the offset of the next marker.
                length -= 2;
                skipStream(input, length);
                streamOffset = length + segmentOffset;
            }
        }
        return false;
    }

    /**
     * InputStream.skip may skip fewer bytes than asked, so it is repeated until the count is
     * reached; a zero or negative count skips nothing, and a skip that makes no progress throws.
     */
    private void skipStream(InputStream input, long count) throws IOException {
        long realSkip = count;
        while (realSkip > 0) {
            long skipped = input.skip(realSkip);
            if (skipped <= 0) {
                throw new IOException("Skip failed.");
            }
            realSkip -= skipped;
        }
    }

    /**
     * Combines two bytes into an unsigned 16-bit value in the given TIFF byte order.
     */
    private int read16(InputStream input, int order) throws IOException {
        if (BIG_ENDIAN == order) {
            return (input.read() & 0xFF) << 8 | (input.read() & 0xFF);
        } else {
            return (input.read() & 0xFF) | ((input.read() & 0xFF) << 8);
        }
    }

    /**
     * Combines four bytes in the given TIFF byte order; a value with the top bit set comes out
     * negative.
     */
    private int read32(InputStream input, int order) throws IOException {
        if (BIG_ENDIAN == order) {
            return (input.read() & 0xFF) << 24 | (input.read() & 0xFF) << 16
                    | (input.read() & 0xFF) << 8 | (input.read() & 0xFF);
        } else {
            return ((input.read() & 0xFF) | ((input.read() & 0xFF) << 8)
                    | ((input.read() & 0xFF) << 16) | ((input.read() & 0xFF) << 24));
        }
    }

    /**
     * streamOffset is the absolute offset of the EXIF payload, and TIFF offsets are turned into
     * absolute offsets by adding it. result[0] receives the rotation in degrees and result[1] the
     * absolute thumbnail offset. Each is set to -1 only when its option is set.
     */
    private boolean parseExif(InputStream input, int streamOffset, int[] result, int options)
            throws IOException {
        boolean orientation = true;
        boolean thumbnail = true;
        //whether to parse the rotation.
        if ((options & PARSE_OPTIONS_ROTATION) != 0) {
            orientation = false;
            result[0] = -1;
        }

        //whether to parse thumbnail offset.
        if ((options & PARSE_OPTIONS_THUMBNAIL_IMAGE) != 0) {
            thumbnail = false;
            result[1] = -1;
        }

        byte[] identifier = new byte[EXIF_IDENTIFIER_CODE_SIZE];
        if (input.read(identifier) != EXIF_IDENTIFIER_CODE_SIZE) {
            return false;
        }
        // streamOffset now points at the TIFF header, the base that every IFD offset is relative
        // to.
        streamOffset += EXIF_IDENTIFIER_CODE_SIZE;
        if (identifier[0] != EXIF_IDENTIFIER_CODE[0] ||
                identifier[1] != EXIF_IDENTIFIER_CODE[1] ||
                identifier[2] != EXIF_IDENTIFIER_CODE[2] ||
                identifier[3] != EXIF_IDENTIFIER_CODE[3] ||
                identifier[4] != EXIF_IDENTIFIER_CODE[4]) {
            // Not valid EXIF identifier code here.
            return false;
        }

        int read = (input.read() & 0xFF) << 8 | (input.read() & 0xFF);
        if (read != BIG_ENDIAN && read != LITTLE_ENDIAN) {
            //Not valid byte order here.
            return false;
        }
        int byteOrder = read;

        // skip the 2bytes of 0x002A
        skipStream(input, 2);

        // get the offset of 0th IFD
        int startOfIfd = read32(input, byteOrder);
        // The IFD offset counts from the start of the TIFF header, and 8 of those bytes are
        // already consumed, so an offset of 8 needs no skip.
        if (startOfIfd > TIFF_HEADER_SIZE) {
            skipStream(input, startOfIfd - TIFF_HEADER_SIZE);
        }

        int numberOfTags = read16(input, byteOrder);
        // Scanning stops at the orientation tag, leaving numberOfTags as the count of unread
        // entries; without the rotation option the loop does not run.
        while (numberOfTags > 0 && (!orientation)) {
            --numberOfTags;

            int tag = read16(input, byteOrder);
            // Each 12-byte entry holds a 2-byte tag, 2 bytes of type and 4 of count (skipped
            // here), and a 4-byte value field.
            skipStream(input, 6);
            int value = read32(input, byteOrder);

            if (tag == TAG_JPG_ORIENTATION && (!orientation)) {
                // A SHORT value sits in the first two bytes of the value field, which read32
                // places in the high half for big-endian data and in the low half for
                // little-endian data.
                value = getShortFromLong(value, byteOrder);
                switch (value) {
                    case VALUE_ORIENTATION_TOP_LEFT:
                        result[0] = 0;
                        break;
                    case VALUE_ORIENTATION_BOTTOM_RIGHT:
                        result[0] = 180;
                        break;
                    case VALUE_ORIENTATION_RIGHT_TOP:
                        result[0] = 90;
                        break;
                    case VALUE_ORIENTATION_LEFT_BOTTOM:
                        result[0] = 270;
                        break;
                    // An unsupported orientation still ends the search, leaving result[0] at -1.
                    default:
                        Log.w("PICNIC", "None supported image orientation: " + value);
                        break;
                }
                orientation = true;
            }
        }

        if (!thumbnail) {
            // skip the remaining tags to reach the offset of the next IFD.
            skipStream(input, IFD_INTEROPERABILITY_FIELD_SIZE * numberOfTags);
            // Skips the unread entries to reach the next-IFD offset; with 10 tags and orientation
            // found at the third, 7 × 12 = 84 bytes are skipped.
            int thumbSt = read32(input, byteOrder);

            // A zero next-IFD offset means there is no IFD1 to hold the thumbnail offset.
            if (thumbSt == 0) {
                return false;
            }
            input.reset();
            // IFD1 may come before the current position, so the stream is rewound to its mark and
            // moved to the absolute offset.
            skipStream(input, thumbSt + streamOffset);

            numberOfTags = read16(input, byteOrder);
            while (numberOfTags > 0 && (!thumbnail)) {
                --numberOfTags;
                int tag = read16(input, byteOrder);
                skipStream(input, 6);
                int val = read32(input, byteOrder);
                if (tag == TAG_JPG_THUMB_OFFSET && !thumbnail) {
                    // Tag 0x0201 holds the thumbnail position relative to the TIFF header, stored
                    // here as an absolute stream offset.
                    result[1] = val + streamOffset;
                    thumbnail = true;
                }
            }
        }
        // True unless a thumbnail was requested and not found; a missing orientation alone does
        // not make this false.
        return thumbnail;
    }

    /**
     * Takes the 16-bit SHORT held in a 4-byte value field: the top half for big-endian data, the
     * bottom half for little-endian data.
     */
    private int getShortFromLong(int longVal, int order) {
        if (order == BIG_ENDIAN) {
            return longVal >> 16;
        } else {
            return 0xFFFF & longVal;
        }
    }

}
