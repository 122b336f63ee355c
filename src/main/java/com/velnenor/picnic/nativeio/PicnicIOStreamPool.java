package com.velnenor.picnic.nativeio;

import com.velnenor.picnic.util.NativeLibraryLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A unified interface for IO used in Picnic.
 *
 * If the native handler is not available the methods will fall back to a simple
 * JVM implementation. The opened streams are always tracked by PicnicIO.
 */
public class PicnicIOStreamPool {
    private final IOStreamSource mStreamPool;

    /**
     * The native or JVM source is chosen once, when this object is built. Every stream from this
     * instance comes from the same source.
     */
    public PicnicIOStreamPool() {
        if (NativeLibraryLoader.loadNativeIOLib()) {
            mStreamPool = new NativeIOStreamPool();
        } else {
            mStreamPool = new FileStreamTracker();
        }
    }

    public InputStream openRead(String fileName) throws IOException {
        return mStreamPool.openRead(fileName);
    }

    public OutputStream openWrite(String fileName) throws IOException {
        return mStreamPool.openWrite(fileName);
    }
}
