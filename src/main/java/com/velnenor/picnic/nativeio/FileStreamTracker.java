/*
 * Opens files as plain JVM streams and counts each open one with PicnicIO. Each open registers the
 * file before the stream is built, and if construction throws, the count is undone before the
 * exception is rethrown. The returned streams report their close once, and report through
 * onStreamForgotten if they are finalized while still open.
 */
package com.velnenor.picnic.nativeio;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An input stream source that can be used as a fallback if the native code is
 * not available. The streams will just be tracking streams vended by the JVM.
 *
 */
class FileStreamTracker implements IOStreamSource {
    @Override
    public OutputStream openWrite(String fileName) throws IOException {
        // Counting before construction means a concurrent deleteFile already sees the file as in
        // use while it is being opened.
        PicnicIO.onOpenFile(fileName);
        try {
            return new NamedFileOutputStream(fileName);
        } catch (final Throwable ex) {
            // Balances the onOpenFile above, since no stream exists whose close could do it.
            PicnicIO.onCloseFile(fileName);
            throw ex;
        }
    }

    @Override
    public InputStream openRead(String fileName) throws IOException {
        PicnicIO.onOpenFile(fileName);
        try {
            return new NamedFileInputStream(fileName);
        } catch (final Throwable ex) {
            PicnicIO.onCloseFile(fileName);
            throw ex;
        }
    }

    private static class NamedFileInputStream extends FileInputStream {
        /**
         * Holds the file name while open and becomes null after close; this null check is the only
         * guard against double counting.
         */
        private String mFilename;

        public NamedFileInputStream(String filename) throws FileNotFoundException {
            super(filename);
            mFilename = filename;
        }

        @Override
        public void close() throws IOException {
            if (mFilename != null) {
                PicnicIO.onCloseFile(mFilename);
            }
            super.close();
            // Clearing the name makes a second close skip onCloseFile, and makes finalize skip
            // onStreamForgotten, so the count drops once per stream.
            mFilename = null;
        }

        @Override
        protected void finalize() throws Throwable {
            // Only reached for a stream that was never closed; the forgotten report still
            // decrements the open count.
            if (mFilename != null) {
                PicnicIO.onStreamForgotten(mFilename);
            }
            super.finalize();
        }
    }

    private static class NamedFileOutputStream extends FileOutputStream {
        private String mFilename;

        public NamedFileOutputStream(String filename) throws FileNotFoundException {
            super(filename);
            mFilename = filename;
        }

        @Override
        public void close() throws IOException {
            if (mFilename != null) {
                PicnicIO.onCloseFile(mFilename);
            }
            super.close();
            mFilename = null;
        }

        @Override
        protected void finalize() throws Throwable {
            if (mFilename != null) {
                PicnicIO.onStreamForgotten(mFilename);
            }
            super.finalize();
        }
    }
}
