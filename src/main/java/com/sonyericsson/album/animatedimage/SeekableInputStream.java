/*
 * Input stream that can also report and set its absolute byte position.
 */
package com.sonyericsson.album.animatedimage;

import java.io.IOException;
import java.io.InputStream;

public interface SeekableInputStream {

    long getFilePointer() throws IOException;

    void seek(long newPos) throws IOException;

    InputStream getInputStream();

}
