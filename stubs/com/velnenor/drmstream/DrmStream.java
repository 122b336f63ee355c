// Stand-in for the phone's DRM stream system library (com.velnenor.drmstream, not served by any
// registry). This device has no DRM agent: the stream reads the named file's bytes as they are
// stored, and consuming rights has nothing to count.
package com.velnenor.drmstream;

import android.net.Uri;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;

/**
 * Input stream of the decrypted content of a DRM file.
 */
public class DrmStream extends FilterInputStream {

    private boolean mClosed;

    /**
     * Opens a DRM file.
     *
     * @param uri the file path or file URI.
     * @throws FileNotFoundException if the file cannot be opened.
     */
    public DrmStream(String uri) throws FileNotFoundException {
        super(new FileInputStream(toPath(uri)));
    }

    private static String toPath(String uri) throws FileNotFoundException {
        if (uri == null) {
            throw new FileNotFoundException("No uri");
        }
        if (uri.startsWith("file:")) {
            String path = Uri.parse(uri).getPath();
            if (path == null) {
                throw new FileNotFoundException(uri);
            }
            return path;
        }
        return uri;
    }

    /**
     * Consumes rights of the given kind for the content.
     *
     * @param action the kind of rights (e.g. 7 for display).
     * @throws IOException if the stream is closed.
     */
    public void consumeRights(int action) throws IOException {
        if (mClosed) {
            throw new IOException("Stream closed");
        }
    }

    @Override
    public void close() throws IOException {
        mClosed = true;
        super.close();
    }
}
