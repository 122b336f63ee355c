package com.velnenor.picnic.nativeio;

/**
 * The native interface for performing file I/O operations.
 *
 */
class NativeIO {
    /**
     * Mode bits for fopen. OPEN_READWRITE (0x03) equals OPEN_READ | OPEN_WRITE (0x01 | 0x02). The
     * streams in this package open with OPEN_READ or OPEN_WRITE alone.
     */
    public static final int OPEN_READ = 0x01;
    public static final int OPEN_WRITE = 0x02;
    public static final int OPEN_READWRITE = 0x03;

    /**
     * Whence values for fseek: SEEK_SET counts from the start of the file, SEEK_CUR from the
     * current position and SEEK_END from the end. NativeIOInputStream learns a file's size by
     * seeking to SEEK_END with offset 0 and calling ftell. It then seeks to SEEK_SET with 0 to
     * read from the start. Pass these constants rather than raw numbers.
     */
    public static final int SEEK_SET = 1;
    public static final int SEEK_CUR = 2;
    public static final int SEEK_END = 3;

    /**
     * Fseek.
     *
     * @param fd A java long that should contain a pointer to an opened file descriptor.
     * @param offset The offset to seek to.
     * @param whence Seek relative to what. SEEK_SET, SEEK_CUR and SEEK_END.
     * @return 0 for success, -1 for failure.
     */
    public static native int fseek(long fd, long offset, int whence);

    /**
     * Ftell.
     *
     * @param fd A java long that should contain a pointer to an opened file descriptor.
     * @return The position in the stream, or -1 for failure.
     */
    public static native long ftell(long fd);

    /**
     * Fread.
     *
     * @param fd A java long that should contain a pointer to an opened file descriptor.
     * @param buffer A pre-allocated buffer to fill with the read characters.
     * @param offset The offset in the buffer to begin filling at.
     * @param length how many characters/bytes to read.
     * @return The number of characters/bytes read, or -1 for failure.
     */
    public static native int fread(long fd, byte[] buffer, int offset, int length);

    /**
     * Fwrite.
     *
     * @param fd A java long that should contain a pointer to an opened file descriptor.
     * @param buffer A pre-allocated buffer that contain the characters to write.
     * @param offset The offset in the buffer to begin reading from.
     * @param length How many bytes to write.
     * @return The number of characters/bytes written, or -1 for failure.
     */
    public static native int fwrite(long fd, byte[] buffer, int offset, int length);

    /**
     * Fflush.
     *
     * @param fd A java long that should contain a pointer to an opened file descriptor.
     * @return 0 for success. Non-zero for failure.
     */
    public static native int fflush(long fd);

    /**
     * Fopen.
     *
     * @param filename The name of the file.
     * @param mode The mode to open the file in. A combination of OPEN_READ and OPEN_WRITE.
     * @return A java long that should contain a pointer to an opened file descriptor.
     */
    public static native long fopen(String filename, int mode);

    /**
     * fclose.
     *
     * @param fd A java long that should contain a pointer to an opened file descriptor.
     */
    public static native void fclose(long fd);

    /**
     * Exists.
     *
     * @param filename The name of the file.
     * @return whether file exists or not.
     */
    public static native boolean exists(String filename);

    /**
     * Length of file with specified file name.
     *
     * @param fileName The name of the file
     *
     * @return The file length in bytes. -1 on failure.
     */
    public static native long length(String fileName);

    /**
     * Last modified time of file with specified file name.
     *
     * @param fileName The name of the file
     *
     * @return File modified time, number of milliseconds since epoch. -1 on
     *         failure.
     */
    public static native long lastModified(String fileName);

    /**
     * unlink file with specified file name. The unlink function causes the named file to be
     * removed. If the named file exists, unlink removes the directory entry for the file, decrements
     * the link count in the file's inode(see intro(2)), and removes the file's contents from
     * physical storage after the file becomes closed. unlink returns the value 0 if successful;
     * otherwise it returns the value -1 and sets errno to indicate the error.
     *
     * @param fileName The name of the file
     *
     * @return success flag. 0 for sucess and -1 for fail
     */
    public static native int unlink(String fileName);

    /**
     * Rename old file name to new, overwrite new file name if it exists.
     *
     * @param filenameOld the filename before rename
     * @param filenameNew the filename after rename
     * @return 0 for success. Non-zero for failure.
     */
    public static native int rename(String filenameOld, String filenameNew);
}
