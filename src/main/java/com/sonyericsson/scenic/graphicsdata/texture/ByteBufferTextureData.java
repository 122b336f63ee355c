package com.sonyericsson.scenic.graphicsdata.texture;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * A 2D texture that was created from a {@link ByteBuffer}.
 */
public class ByteBufferTextureData implements TextureData {

    /**
     * ByteBufferReader implementation will be called when the texture buffer data is being loaded.
     */
    public interface ByteBufferReader {
        /**
         * Callback to get data. To be implemented by the user of the API
         *
         * @return Texture buffer data
         */
        public ByteBuffer getData();
    }

    /**
     * The reader is only asked when mData is null.
     */
    private ByteBufferReader mReader;
    private ByteBuffer mData;

    /**
     * Constructs a ByteBufferTextureData object to be uploaded as 2D texture.
     *
     * @param buffer Data buffer for a single texture
     * @param copy If the object data should be copied (true) or the native object should reference
     *            the java data (false)
     */
    public ByteBufferTextureData(ByteBuffer buffer, boolean copy) {
        // A referenced buffer is uploaded from its position to its limit as they stand at load
        // time.
        if (!copy) {
            mData = buffer;
        } else if (buffer != null) {
            // The copy is direct and holds only the remaining bytes. Position 4 and limit 20 give
            // a 16-byte copy starting at 0.
            mData = ByteBuffer.allocateDirect(buffer.remaining());
            // put advances the source position, so it is restored below and the caller's buffer is
            // left as it was.
            int oldPosition = buffer.position();
            mData.put(buffer);
            ((Buffer) buffer).position(oldPosition);
            ((Buffer) mData).position(0);
        }
    }

    /**
     * Constructs a ByteBufferTextureData object to be uploaded as a 2D texture with data from
     * reader.
     *
     * @param buffer Data buffer for a single texture
     * @param reader Reader to read the texture buffer data
     * @param copy If the object data should be copied (true) or the native object should reference
     *            the java data (false)
     */
    public ByteBufferTextureData(ByteBuffer buffer, ByteBufferReader reader, boolean copy) {
        this(buffer, copy);
        mReader = reader;
    }

    /**
     * Constructs a ByteBufferTextureData object to be uploaded as a 2D texture using data from
     * reader.
     *
     * @param reader Texture buffer data reader
     * @param copy Not used; no buffer is given here to copy
     */
    public ByteBufferTextureData(ByteBufferReader reader, boolean copy) {
        // copy is ignored, since no buffer is given.
        this(null, reader, false);
    }

    /** {@inheritDoc} */
    @Override
    public void loadTextureData(TextureLoaderContext textureData) {
        if (mData == null && mReader != null) {
            mData = mReader.getData();
        }
        if (mData != null) {
            textureData.loadData(0, 0, mData);
            // Cleared after upload, so a later load calls the reader again or uploads nothing.
            mData = null;
        }
    }

}
