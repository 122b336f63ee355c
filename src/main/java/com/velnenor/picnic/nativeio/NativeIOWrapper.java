/*
 * Wraps native file calls and turns their status codes into exceptions. A zero handle is rejected
 * with IllegalArgumentException before any native call. A zero from fopen becomes
 * FileNotFoundException. A -1 from fseek or ftell, a negative count from fread or fwrite, and a
 * non-zero fflush result each become IOException. Callers can therefore treat every returned value
 * as valid.
 */
package com.velnenor.picnic.nativeio;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Wraps the simple native file I/O methods and throws exceptions.
 *
 */
class NativeIOWrapper {
    public static long fopen(String fileName, int mode) throws FileNotFoundException {
        long result = NativeIO.fopen(fileName, mode);
        if (result == 0) {
            throw new FileNotFoundException("File " + fileName + " could not be opened.");
        }
        return result;
    }

    public static int fseek(long fd, long offset, int whence) throws IOException {
        if (fd == 0) {
            throw new IllegalArgumentException("File handle is invalid.");
        }
        int result = NativeIO.fseek(fd, offset, whence);
        // Only -1 is treated as failure; other results are passed through.
        if (result == -1) {
            throw new IOException("Seek failed.");
        }
        return result;
    }

    public static long ftell(long fd) throws IOException {
        if (fd == 0) {
            throw new IllegalArgumentException("File handle is invalid.");
        }
        long position = NativeIO.ftell(fd);
        if (position == -1) {
            throw new IOException("Ftell failed.");
        }
        return position;
    }

    public static int fread(long fd, byte[] buffer, int offset, int length) throws IOException {
        if (fd == 0) {
            throw new IllegalArgumentException("File handle is invalid.");
        }
        if (length < 0) {
            throw new IllegalArgumentException("The buffer length to use is negative.");
        }
        // Range check: a buffer of 10 with offset 4 leaves 6 bytes, so a length of 7 throws.
        if (buffer.length - offset < length) {
            throw new IllegalArgumentException("The provided buffer is too small for the given "
                    + "offset and length.");
        }

        // A count of 0 is returned as is; NativeIOInputStream maps it to end of stream.
        int count = NativeIO.fread(fd, buffer, offset, length);
        if (count < 0) {
            throw new IOException("Reading from file failed.");
        }
        return count;
    }

    public static int fwrite(long fd, byte[] buffer, int offset, int length) throws IOException {
        if (fd == 0) {
            throw new IllegalArgumentException("File handle is invalid.");
        }
        if (length < 0) {
            throw new IllegalArgumentException("The buffer length to use is negative.");
        }
        if (buffer.length - offset < length) {
            throw new IllegalArgumentException("The provided buffer is too small for the given "
                                               + "offset and length.");
        }

        int count = NativeIO.fwrite(fd, buffer, offset, length);
        if (count < 0) {
            throw new IOException("Writing to file failed.");
        }
        return count;
    }

    public static void fflush(long fd) throws IOException {
        if (fd == 0) {
            throw new IllegalArgumentException("File handle is invalid.");
        }
        if (NativeIO.fflush(fd) != 0) {
            throw new IOException("Flush of file failed.");
        }
    }

    /**
     * Unlike the other calls, close reports no status, so it never throws IOException.
     */
    public static void fclose(long fd) {
        if (fd == 0) {
            throw new IllegalArgumentException("File handle is invalid.");
        }
        NativeIO.fclose(fd);
    }
}
