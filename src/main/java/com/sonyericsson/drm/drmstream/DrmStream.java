package com.sonyericsson.drm.drmstream;

import android.os.Build;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A class that supports streamed playback of DRM (Digital Rights Management)
 * protected content.<br> It implements the InputStream methods
 * {@link #available() }, {@link #mark}, {@link #markSupported()},
 * {@link #reset()}, {@link #skip} and {@link #close} as well.
 *
 * @see java.io.InputStream
 */
public class DrmStream extends InputStream {

    private static String TAG = "DrmStream";
    private static final String LIB_NAME = "drmstream_dep";

    /**
     * Decryption API type required for streamed reading.
     */
    private static final int DECRYPT_API_CONTAINER_BASED = 2;

    /**
     * Seek relative to the start of the content.
     */
    private static final int sSEEK_SET = 0;

    /**
     * Seek relative to the current read position.
     */
    private static final int sSEEK_CUR = 1;

    /**
     * Seek relative to the end of the content.
     */
    private static final int sSEEK_END = 2;

    /**
     * Load the appropriate drm native library.
     */
    static {
        String library = LIB_NAME;
        try {
            // SDK_INT above 15 loads the "jb" variant and lower levels load "ics". For example,
            // SDK 16 loads drmstream_depjb.
            if (Build.VERSION.SDK_INT > 15) {
                library = library + "jb";
            } else {
                library = library + "ics";
            }
            System.loadLibrary(library);
        } catch (UnsatisfiedLinkError ule) {
            // The failure is only logged, so the class still initializes, and the first native
            // call then throws UnsatisfiedLinkError.
            Log.e(TAG, "Load library " + library + " failed!");
        }
    }

    /**
     * Field defining the path that should lead the DrmStream to a content the
     * DrmPlugin can handle.
     */
    private final String mFilepath;

    /**
     * Field defining the DecryptHandle that contain a decryption session id,
     * see {@link DecryptHandle } for more info.
     */
    private DecryptHandle mDecryptHandle;

    /**
     * Field containing a pointer to the native DRM client.
     */
    private long mNativeDrmClient = 0;

    /**
     * Field that corresponds to a file descriptor.
     */
    private int mFd = -1;

    /**
     * Field used for the mark and reset methods to know
     * the position saved by the last call to mark.
     */
    private int mMarkPos= -1;

    /**
     * Field holding the read limit given to mark.
     */
    private int mMarkReadLimit = 0;

    /**
     * Field counting the number of bytes read since the last mark.
     */
    private int mMarkReadLimitCount = 0;

    /**
     * Creates a DrmStream object.
     *
     * @param filepath A string that should lead the DrmStream to a content
     *        the DrmPlugin can handle.
     *
     * @exception IllegalArgumentException In case
     *            of the content referenced by <code>path</code> is not
     *            designed to be used for streamed playback.
     * @exception FileNotFoundException If no entry is found corresponding to
     *            <code>filepath</code>, or the DrmManager is not implemented
     *            to handle the <code>filepath</code>.
     */
    public DrmStream(String filepath) throws FileNotFoundException,
            IllegalArgumentException {
        // save for later use
        mFilepath = filepath;

        // Open drm file.
        nativeOpen(filepath);

        // Make sure open went ok
        if (mNativeDrmClient == 0 || mDecryptHandle == null || mFd < 0) {
            // nativeOpen reports its result only by setting mNativeDrmClient, mDecryptHandle and
            // mFd, so any of them still at its initial value means the open failed.
            throw new FileNotFoundException("Could not open: " + filepath
                    + ", for DRM plaintext stream reading.");
        }

        // only container based decryption is supported for streamed reading
        if ((mDecryptHandle.mDecryptApiType != DECRYPT_API_CONTAINER_BASED)) {
            // Cleanup - close file descriptor etc
            nativeClose(mFd, mNativeDrmClient);
            // These fields are reset after closing so that the open-state guard in every other
            // method treats this stream as closed.
            mNativeDrmClient = 0;
            mDecryptHandle = null;
            mFd = -1;
            throw new IllegalArgumentException(
                    filepath
                            + "is a DRM content not suiteable for streamed reading.\nUnsupported decryption api.");
        }
    }

    /**
     * Method to return the number of bytes that can be read (or skipped over)
     * from this <code>DrmStream</code> without blocking by the next caller
     * of a method for this InputStream.
     *
     * @return <code>The number of bytes</code> the DRM_content can read or
     *         skip over without blocking.
     * @exception IOException If a non recoverable exception has occurred.
     */
    @Override
    public int available() throws IOException {
        // This three-field test is the open-state guard shared by the methods below. After close()
        // it fails, so a second close() also throws IOException.
        if (mNativeDrmClient == 0 || mDecryptHandle == null || mFd == -1) {
            throw new IOException();
        }
        return nativeAvailible(mNativeDrmClient);
    }

    /**
     * Method closing the DRM stream and releasing the resources associated
     * with the stream.
     *
     * @exception IOException If a non recoverable exception has occurred.
     */
    @Override
    public void close() throws IOException {
        if (mNativeDrmClient == 0 || mDecryptHandle == null || mFd == -1) {
            throw new IOException();
        }
        nativeClose(mFd, mNativeDrmClient);
        mNativeDrmClient = 0;
        mDecryptHandle = null;
        mFd = -1;
    }

    /**
     * Marks the current position in the stream so that a later call to
     * <code>reset()</code> returns to it. It sets the maximum number of
     * bytes that may be read before the mark becomes invalid.
     *
     * @param readLimit The number of bytes to be read in future relative to
     *                  the current <code>InputStream</code> position.
     */
    @Override
    public synchronized void mark(int readLimit) {
        // InputStream.mark cannot throw IOException, so a closed stream ignores the call.
        if (mNativeDrmClient == 0 || mDecryptHandle == null || mFd == -1) {
            return;
        }
        mMarkReadLimit = readLimit;
        mMarkReadLimitCount = 0;
        // A zero-length seek from the current position yields the current offset, which reset()
        // seeks back to. The byte count restarts from zero.
        mMarkPos = nativeSeek(0, sSEEK_CUR, mNativeDrmClient);
    }

    /**
     * Method to test if this stream supports <code>mark/reset</code> or not.
     *
     * @return A Boolean indicating if this stream supports
     *         <code>mark/reset</code> or not. Always the result would be true.
     */
    @Override
    public boolean markSupported() {
        return true;
    }

    /**
     * Reads and decrypts some bytes from the DRM stream.
     *
     * @param b The buffer to read into.
     *
     * @return The number of bytes read.
     *
     * @exception IOException If a non recoverable exception has occurred.
     * @exception IllegalArgumentException If parameter b is null.
     */
    @Override
    public int read(byte[] b) throws IOException, IllegalArgumentException {
        if (mNativeDrmClient == 0 || mDecryptHandle == null || mFd == -1) {
            throw new IOException();
        }
        if (b == null) {
            throw new IllegalArgumentException("parameter 0 (byte[] b) is null");
        }

        int retval = nativeRead(b, b.length, mNativeDrmClient);
        if (retval > 0) {
            // Only positive results are counted, so an end-of-stream or other non-positive result
            // leaves the mark count unchanged.
            mMarkReadLimitCount += retval;
        }
        return retval;
    }

    /**
     * Method to read a byte of data from the client.
     *
     * @return The next byte of data, or -1 if the end of the stream is
     *         reached.
     *
     * @exception IOException If a non recoverable exception has occurred.
     */
    @Override
    public int read() throws IOException {
        if (mNativeDrmClient == 0 || mDecryptHandle == null || mFd == -1) {
            throw new IOException();
        }
        byte[] buffer = new byte[1];

        int retval = nativeRead(buffer, buffer.length, mNativeDrmClient);
        if (retval > 0) {
            // Masking maps the signed byte to 0..255, so -1 stays free for end of stream; for
            // example, byte -1 becomes 255. Non-positive results are returned as they are.
            retval = buffer[0] & 0xFF; // convert to unsigned
            mMarkReadLimitCount += 1;
        }
        return retval;
    }

    /**
     * Reads up to len bytes of data from the client into an array of bytes.
     *
     * @param buffer The buffer to read into.
     * @param offset The start offset in array buffer at which the data is written.
     * @param length The maximum number of bytes to read.
     *
     * @return <code>The total number of bytes read</code> into the buffer, or
     *         -1 if there is no more data because the end of the stream has
     *         been reached.
     *
     * @exception IOException If a non recoverable exception has occurred.
     * @exception IndexOutOfBoundsException If the offset is negative,
     *            or the length is negative, or the sum of the offset
     *            and length crosses the bounds of the byte array.
     * @exception IllegalArgumentException If parameter buffer is null.
     */
    @Override
    public int read(byte buffer[], int offset, int length)
            throws IndexOutOfBoundsException, IOException, IllegalArgumentException {
        // The null check comes before the open-state guard, so a null buffer gives
        // IllegalArgumentException even on a closed stream.
        if (buffer == null) {
            throw new IllegalArgumentException("parameter 0 (byte[] b) is null");
        }
        if (mNativeDrmClient == 0 || mDecryptHandle == null || mFd == -1) {
            throw new IOException();
        }
        // For example, offset 4 with length 8 in a 10-byte buffer gives 12, which is more than 10,
        // so the call is rejected.
        if (offset < 0 || length < 0 || offset + length > buffer.length) {
            throw new IndexOutOfBoundsException();
        }

        // nativeRead always writes from index 0, so data is read into a temporary array of the
        // requested length and then copied to offset.
        byte[] b = new byte[length];

        int retval = nativeRead(b, b.length, mNativeDrmClient);

        if (retval > 0) {
            System.arraycopy(b, 0, buffer, offset, retval);

            mMarkReadLimitCount += retval;
        }
        return retval;
    }

    /**
     * Method to reposition the stream position to the same position that
     * was obtained when the <code>mark()</code> was called.
     *
     * @exception IOException If the stream is closed or more bytes than
     *            <code>mMarkReadLimit</code> have been read since the mark.
     */
    @Override
    public synchronized void reset() throws IOException {
        if (mNativeDrmClient == 0 || mDecryptHandle == null || mFd == -1) {
            throw new IOException();
        }
        // The mark becomes invalid once more than readLimit bytes have been read since mark(). For
        // example, mark(100) followed by reads of 60 and 50 bytes counts 110, which is over 100,
        // so reset fails. Reading exactly 100 bytes still allows the reset.
        if(mMarkPos < 0 || mMarkReadLimitCount > mMarkReadLimit) {
            throw new IOException();
        }
        nativeSeek(mMarkPos, sSEEK_SET, mNativeDrmClient);

        mMarkReadLimit = 0;
        mMarkReadLimitCount = 0;
        mMarkPos = -1;
    }

    /**
     * Method that skips a number of bytes in that stream after the current
     * position.
     *
     * @param n The number of bytes to be skipped.
     *
     * @return The actual number of bytes skipped.
     *
     * @exception IOException If a non recoverable exception has occurred.
     */
    @Override
    public long skip(long n) throws IOException {
        if (mNativeDrmClient == 0 || mDecryptHandle == null || mFd == -1) {
            throw new IOException();
        }
        // A zero or negative count skips nothing and returns 0 without calling into native code.
        if (n > 0) {
            return nativeSkip(n, mNativeDrmClient);
        }
        return 0;
    }

    /**
     * Consumes the rights to the DRM protected stream when the streams is
     * considered played.
     *
     * @param action The action to consume rights for.
     *
     * @exception IOException If a non recoverable exception has occurred.
     */
    public void consumeRights(int action) throws IOException {
        if (mNativeDrmClient == 0 || mDecryptHandle == null || mFd == -1) {
            throw new IOException();
        }
        nativeConsume(mNativeDrmClient, action);
    }

    // Native methods
    private native void nativeOpen(String filepath);

    private native void nativeClose(int fd, long nativeDrmClient);

    private native int nativeAvailible(long nativeDrmClient);

    private native int nativeRead(byte[] b, int len, long nativeDrmClient);

    /**
     * where is an offset whose meaning is picked by one of sSEEK_SET, sSEEK_CUR or sSEEK_END.
     * mark() stores the int result as a position.
     */
    private native int nativeSeek(long where, int sSEEK_TYPE, long nativeDrmClient);

    private native int nativeSkip(long len, long nativeDrmClient);

    private native void nativeConsume(long nativeDrmClient, int action);
}
