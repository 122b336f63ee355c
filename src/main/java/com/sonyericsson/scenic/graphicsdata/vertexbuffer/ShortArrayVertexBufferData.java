/*
 * Holds short vertex data, given up front or fetched lazily from a ShortArrayReader, and uploads
 * the whole array once to a VertexBufferLoaderContext as static data, then releases it.
 */
package com.sonyericsson.scenic.graphicsdata.vertexbuffer;

public class ShortArrayVertexBufferData implements VertexBufferData
{
    private short[] mData; //NOPMD
    private ShortArrayReader mReader;

    public ShortArrayVertexBufferData(ShortArrayReader reader,
            boolean asyncSafe)
    {
        this((short[]) null, reader, false);
    }

    public ShortArrayVertexBufferData(short[] data, ShortArrayReader reader,
            boolean copy)
    {
        this(data, copy);
        mReader = reader;
    }

    public ShortArrayVertexBufferData(short[] data, boolean copy)
    {
        // Without copy the caller's array is kept as is, so changes before loading reach the
        // upload; with copy a private array of the same length is made, and null stays null.
        if (!copy)
        {
            mData = data;
        }
        else if (data != null)
        {
            mData = new short[data.length];
            System.arraycopy(data, 0, mData, 0, data.length);
        }
    }

    /**
     * Copies by default, so the caller may reuse its array at once.
     */
    public ShortArrayVertexBufferData(short[] data)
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

    public interface ShortArrayReader
    {
        short[] getData();
    }

}
