package com.sonyericsson.scenic.util;

import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A collection of static methods for various buffer operations.
 */
public class BufferUtil {
    /**
     * Byte sizes of the Java primitives. They turn element counts into the byte counts used by
     * remaining() and position.
     */
    private static final int SIZE_FLOAT = 4;
    private static final int SIZE_INT = 4;
    private static final int SIZE_SHORT = 2;

    /**
     * Don't allow to instantiate this class.
     */
    private BufferUtil() {
    }

    /**
     * Writes float data into a float buffer. length is the number of floats.
     *
     * @param bb     the destination buffer.
     * @param data   the source data.
     * @param offset the offset into the data array to start from.
     * @param length the number of floats to write.
     */
    public static void writeFloatArray(ByteBuffer bb, float[] data, int offset, int length) {
        // Only direct buffers are accepted because the native copy works on the buffer's memory
        // address, which a heap buffer does not expose. All checks run before any data moves, so
        // on failure the position is unchanged.
        if (!bb.isDirect()) {
            throw new IllegalArgumentException();
        }
        int remaining = bb.remaining();
        // remaining() counts bytes while length counts floats, so the check is scaled by 4. For
        // example, 10 floats need at least 40 bytes left.
        if (remaining < length * SIZE_FLOAT) {
            throw new BufferOverflowException();
        }
        // Rejects a copy past the end of data. With data.length 8 and offset 5, a length of 4
        // fails because only 3 floats remain.
        if (data.length - offset < length) {
            throw new ArrayIndexOutOfBoundsException();
        }
        //TODO: Is this a problem on 64 bits system where sizeof(size_t) = 8 != sizeof(int) = 4?
        int pos = bb.position();
        // The native copy uses the explicit byte position and does not move the buffer, so the
        // position is advanced afterwards by the bytes written. The flag is true only when the
        // buffer's byte order equals the platform's native order.
        _writeFloatArray(bb, pos, data, offset, length, bb.order() == ByteOrder.nativeOrder());
        ((Buffer) bb).position(pos + length * SIZE_FLOAT);
    }

    /**
     * Reads float data from a float buffer. length is the number of floats.
     *
     * @param bb     the source buffer.
     * @param data   the destination data.
     * @param offset the offset into the data array to start from.
     * @param length the number of floats to read.
     */
    public static void readFloatArray(ByteBuffer bb, float[] data, int offset, int length) {
        // Same checks as writeFloatArray. Here the buffer is the source and data the destination.
        if (!bb.isDirect()) {
            throw new IllegalArgumentException();
        }
        int remaining = bb.remaining();
        if (remaining < length * SIZE_FLOAT) {
            throw new BufferOverflowException();
        }
        if (data.length - offset < length) {
            throw new ArrayIndexOutOfBoundsException();
        }
        //TODO: Is this a problem on 64 bits system where sizeof(size_t) = 8 != sizeof(int) = 4?
        int pos = bb.position();
        // The position moves past the bytes read; the limit is not touched.
        _readFloatArray(bb, pos, data, offset, length, bb.order() == ByteOrder.nativeOrder());
        ((Buffer) bb).position(pos + length * SIZE_FLOAT);
    }

    /**
     * Writes int data into an int buffer. length is the number of int.
     *
     * @param bb     the destination buffer.
     * @param data   the source data.
     * @param offset the offset into the data array to start from.
     * @param length the number of ints to write.
     */
    public static void writeIntArray(ByteBuffer bb, int[] data, int offset, int length) {
        if (!bb.isDirect()) {
            throw new IllegalArgumentException();
        }
        int remaining = bb.remaining();
        // Ints are 4 bytes, so 3 ints need 12 bytes remaining.
        if (remaining < length * SIZE_INT) {
            throw new BufferOverflowException();
        }
        if (data.length - offset < length) {
            throw new ArrayIndexOutOfBoundsException();
        }
        //TODO: Is this a problem on 64 bits system where sizeof(size_t) = 8 != sizeof(int) = 4?
        int pos = bb.position();
        _writeIntArray(bb, pos, data, offset, length, bb.order() == ByteOrder.nativeOrder());
        ((Buffer) bb).position(pos + length * SIZE_INT);
    }

    /**
     * Reads int data from an int buffer. length is the number of ints.
     *
     * @param bb     the source buffer.
     * @param data   the destination data.
     * @param offset the offset into the data array to start from.
     * @param length the number of ints to read.
     */
    public static void readIntArray(ByteBuffer bb, int[] data, int offset, int length) {
        if (!bb.isDirect()) {
            throw new IllegalArgumentException();
        }
        int remaining = bb.remaining();
        // Same scaling as writeIntArray: the element count is times 4 bytes.
        if (remaining < length * SIZE_INT) {
            throw new BufferOverflowException();
        }
        if (data.length - offset < length) {
            throw new ArrayIndexOutOfBoundsException();
        }
        //TODO: Is this a problem on 64 bits system where sizeof(size_t) = 8 != sizeof(int) = 4?
        int pos = bb.position();
        _readIntArray(bb, pos, data, offset, length, bb.order() == ByteOrder.nativeOrder());
        ((Buffer) bb).position(pos + length * SIZE_INT);
    }

    /**
     * Writes short data into a short buffer. length is the number of shorts.
     *
     * @param bb     the destination buffer.
     * @param data   the source data.
     * @param offset the offset into the data array to start from.
     * @param length the number of shorts to write.
     */
    public static void writeShortArray(ByteBuffer bb, short[] data, int offset, int length) {
        if (!bb.isDirect()) {
            throw new IllegalArgumentException();
        }
        int remaining = bb.remaining();
        // Shorts are 2 bytes, so 5 shorts need 10 bytes remaining.
        if (remaining < length * SIZE_SHORT) {
            throw new BufferOverflowException();
        }
        if (data.length - offset < length) {
            throw new ArrayIndexOutOfBoundsException();
        }
        //TODO: Is this a problem on 64 bits system where sizeof(size_t) = 8 != sizeof(int) = 4?
        int pos = bb.position();
        _writeShortArray(bb, pos, data, offset, length, bb.order() == ByteOrder.nativeOrder());
        ((Buffer) bb).position(pos + length * SIZE_SHORT);
    }

    /**
     * Reads short data from a short buffer. length is the number of shorts.
     *
     * @param bb     the source buffer.
     * @param data   the destination data.
     * @param offset the offset into the data array to start from.
     * @param length the number of shorts to read.
     */
    public static void readShortArray(ByteBuffer bb, short[] data, int offset, int length) {
        if (!bb.isDirect()) {
            throw new IllegalArgumentException();
        }
        int remaining = bb.remaining();
        // Same 2-byte scaling as writeShortArray.
        if (remaining < length * SIZE_SHORT) {
            throw new BufferOverflowException();
        }
        if (data.length - offset < length) {
            throw new ArrayIndexOutOfBoundsException();
        }
        //TODO: Is this a problem on 64 bits system where sizeof(size_t) = 8 != sizeof(int) = 4?
        int pos = bb.position();
        _readShortArray(bb, pos, data, offset, length, bb.order() == ByteOrder.nativeOrder());
        ((Buffer) bb).position(pos + length * SIZE_SHORT);
    }

    /**
     * Writes byte data into a byte buffer. length is the number of bytes.
     *
     * @param bb     the destination buffer.
     * @param data   the source data.
     * @param offset the offset into the data array to start from.
     * @param length the number of bytes to write.
     */
    public static void writeByteArray(ByteBuffer bb, byte[] data, int offset, int length) {
        if (!bb.isDirect()) {
            throw new IllegalArgumentException();
        }
        int remaining = bb.remaining();
        // Bytes need no scaling, so length is compared with remaining() as it is.
        if (remaining < length) {
            throw new BufferOverflowException();
        }
        if (data.length - offset < length) {
            throw new ArrayIndexOutOfBoundsException();
        }
        //TODO: Is this a problem on 64 bits system where sizeof(size_t) = 8 != sizeof(int) = 4?
        int pos = bb.position();
        _writeByteArray(bb, pos, data, offset, length, bb.order() == ByteOrder.nativeOrder());
        ((Buffer) bb).position(pos + length);
    }

    /**
     * Reads byte data from a byte buffer. length is the number of bytes.
     *
     * @param bb     the source buffer.
     * @param data   the destination data.
     * @param offset the offset into the data array to start from.
     * @param length the number of bytes to read.
     */
    public static void readByteArray(ByteBuffer bb, byte[] data, int offset, int length) {
        if (!bb.isDirect()) {
            throw new IllegalArgumentException();
        }
        int remaining = bb.remaining();
        // Same unscaled comparison as writeByteArray.
        if (remaining < length) {
            throw new BufferOverflowException();
        }
        if (data.length - offset < length) {
            throw new ArrayIndexOutOfBoundsException();
        }
        //TODO: Is this a problem on 64 bits system where sizeof(size_t) = 8 != sizeof(int) = 4?
        int pos = bb.position();
        _readByteArray(bb, pos, data, offset, length, bb.order() == ByteOrder.nativeOrder());
        ((Buffer) bb).position(pos + length);
    }

    // --- Native methods
    private static native void _writeFloatArray(ByteBuffer buffer, int pos, float[] data, int offset, int length,
                                                boolean nativeOrder);

    private static native void _readFloatArray(ByteBuffer buffer, int pos, float[] data, int offset, int length,
                                               boolean nativeOrder);

    private static native void _writeIntArray(ByteBuffer buffer, int pos, int[] data, int offset, int length,
                                              boolean nativeOrder);

    private static native void _readIntArray(ByteBuffer buffer, int pos, int[] data, int offset, int length,
                                             boolean nativeOrder);

    private static native void _writeShortArray(ByteBuffer buffer, int pos, short[] data, int offset, int length,
                                                boolean nativeOrder);

    private static native void _readShortArray(ByteBuffer buffer, int pos, short[] data, int offset, int length,
                                               boolean nativeOrder);

    private static native void _writeByteArray(ByteBuffer buffer, int pos, byte[] data, int offset, int length,
                                                boolean nativeOrder);

    private static native void _readByteArray(ByteBuffer buffer, int pos, byte[] data, int offset, int length,
                                               boolean nativeOrder);
}
