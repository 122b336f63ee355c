/*
 * Opens named files as output or input streams; both implementations here count each opened stream
 * with PicnicIO.
 */
package com.velnenor.picnic.nativeio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Source for IO streams.
 *
 */
interface IOStreamSource {
    OutputStream openWrite(String fileName) throws IOException;
    InputStream openRead(String fileName) throws IOException;
}
