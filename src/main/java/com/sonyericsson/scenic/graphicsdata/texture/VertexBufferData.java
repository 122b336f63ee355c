package com.sonyericsson.scenic.graphicsdata.texture;

/**
 * An interface to provide vertex buffer data, e.g. loaded from file. When a vertex buffer loads its
 * data a VertexBufferData instance is called and sent some memory buffer to fill. This is used to
 * be able to fill the memory with data provided from different sources.
 */
public interface VertexBufferData {

    /**
     * Loads the vertex buffer data into the provided buffer(s).
     * 
     * @param vertexBufferDataLoaderContext vertex buffer loader that will be used internally to
     *            upload vertex data to the graphics card. It can be a wrapper for allocate, load
     *            and readback calls.
     */
    public void loadVertexBufferData(VertexBufferLoaderContext vertexBufferDataLoaderContext);

}
