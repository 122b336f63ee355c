/*
 * Contract for objects that push their vertex data into a loader context when asked.
 */
package com.sonyericsson.scenic.graphicsdata.vertexbuffer;

public interface VertexBufferData {

    void loadVertexBufferData(VertexBufferLoaderContext ctx);
}
