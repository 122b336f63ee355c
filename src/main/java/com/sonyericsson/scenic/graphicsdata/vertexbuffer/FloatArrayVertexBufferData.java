/*
 * Holds float vertex data, given up front or fetched lazily from a FloatArrayReader, and uploads
 * the whole array once to a VertexBufferLoaderContext as static data. The array is released after
 * the upload.
 */
package com.sonyericsson.scenic.graphicsdata.vertexbuffer;

public class FloatArrayVertexBufferData implements VertexBufferData
{
    private float[] mData; //NOPMD
    private FloatArrayReader mReader;

    public FloatArrayVertexBufferData(FloatArrayReader reader,
            boolean asyncSafe)
    {
        // No array yet, so the first load asks the reader for one.
        this((float[]) null, reader, false);
    }

    public FloatArrayVertexBufferData(float[] data, FloatArrayReader reader,
            boolean copy)
    {
        this(data, copy);
        mReader = reader;
    }

    public FloatArrayVertexBufferData(float[] data, boolean copy)
    {
        if (!copy)
        {
            mData = data;
        }
        else if (data != null)
        {
            mData = new float[data.length];
            System.arraycopy(data, 0, mData, 0, data.length);
        }
    }

    public FloatArrayVertexBufferData(float[] data)
    {
        this(data, true);
    }

    @Override
    public void loadVertexBufferData(VertexBufferLoaderContext ctx)
    {
        // The reader is asked only when no array is held; the upload then clears the array, so a
        // later call asks the reader again, while without a reader a second call uploads nothing.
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

    public interface FloatArrayReader
    {
        float[] getData();
    }

}
