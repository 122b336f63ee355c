package com.draratro.snei.np.android.common;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers of the library.
 */
public final class NpStreamUtils {

    private static final int BUFFER_SIZE = 4096;

    private NpStreamUtils() {
    }

    /**
     * Closes quietly; a null or a failing close is ignored.
     *
     * @param closeable what to close
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Ignored: the caller is already done with the stream.
            }
        }
    }

    /**
     * Copies everything from in to out; neither is closed.
     *
     * @param in the source
     * @param out the target
     * @return the number of bytes copied
     * @throws IOException when reading or writing fails
     */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long total = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            total += read;
        }
        return total;
    }
}
