/*
 * Holds vertex data in a ByteBuffer, given up front or fetched lazily from a ByteBufferReader, and
 * passes it once to a VertexBufferLoaderContext as static data. A copied buffer is a direct buffer
 * holding only the source's remaining bytes; the reference is cleared after upload.
 */
package com.sonyericsson.scenic.graphicsdata.vertexbuffer;

import java.nio.ByteBuffer;

public class ByteBufferVertexBufferData implements VertexBufferData
{
    private ByteBuffer mData; //NOPMD
    private ByteBufferReader mReader;

    public ByteBufferVertexBufferData(ByteBufferReader reader,
            boolean asyncSafe)
    {
        this((ByteBuffer) null, reader, false);
    }

    public ByteBufferVertexBufferData(ByteBuffer data,
            ByteBufferReader reader, boolean copy)
    {
        this(data, copy);
        mReader = reader;
    }

    public ByteBufferVertexBufferData(ByteBuffer data, boolean copy)
    {
        if (!copy)
        {
            mData = data;
        }
        else if (data != null)
        {
            // Copies only the bytes between position and limit: a source at position 4 with limit
            // 20 yields a 16-byte direct buffer.
            mData = ByteBuffer.allocateDirect(data.remaining());
            int pos = data.position();
            mData.put(data);
            // put advances the source's position to its limit, so it is restored to leave the
            // caller's buffer as it was, and the copy is rewound so reading starts at its first
            // byte.
            data.position(pos);
            mData.position(0);
        }
    }

    public ByteBufferVertexBufferData(ByteBuffer data)
    {
        this(data, true);
    }

    @Override
    public void loadVertexBufferData(VertexBufferLoaderContext ctx)
    {
        if (mData == null && mReader != null)
        {
            mData = mReader.getData();
        }
        if (mData != null)
        {
            ctx.loadData(mData,
                    VertexBufferLoaderContext.USAGE_STATIC);
            mData = null;
        }
    }

    public interface ByteBufferReader
    {
        ByteBuffer getData();
    }

}
