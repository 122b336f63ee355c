/*
 * Holds vertex bytes, given up front or fetched lazily from a ByteArrayReader, and hands them once
 * to a VertexBufferLoaderContext as static data. After the upload it drops its reference, so the
 * array is held only until loading.
 */
package com.sonyericsson.scenic.graphicsdata.vertexbuffer;

public class ByteArrayVertexBufferData implements VertexBufferData
{
    private byte[] mData;
    private ByteArrayReader mReader;

    /**
     * Starts with no array, so the reader supplies the bytes on the first load.
     */
    public ByteArrayVertexBufferData(ByteArrayReader reader, boolean asyncSafe)
    {
        this((byte[]) null, reader, false);
    }

    public ByteArrayVertexBufferData(byte[] data, ByteArrayReader reader, boolean copy)
    {
        this(data, copy);
        mReader = reader;
    }

    public ByteArrayVertexBufferData(byte[] data, boolean copy)
    {
        // Without copy the caller's array is shared, so edits made before loading show up in the
        // upload; a null array with copy set leaves mData null.
        if (!copy)
        {
            mData = data;
        }
        else if (data != null)
        {
            mData = new byte[data.length];
            System.arraycopy(data, 0, mData, 0, data.length);
        }
    }

    public ByteArrayVertexBufferData(byte[] data)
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
            ctx.loadData(mData, 0, mData.length,
                    VertexBufferLoaderContext.USAGE_STATIC);
            mData = null;
        }
    }

    public interface ByteArrayReader
    {
        byte[] getData();
    }

}
