// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): asks for the content of a file
package com.amazon.clouddrive.model;

import java.io.OutputStream;

/**
 * Asks for the content of a file node, written to a stream.
 */
public class DownloadFileRequest extends NodeIdRequest {

    private final OutputStream mOutputStream;
    private int mViewBox;

    /**
     * @param id the node id
     * @param outputStream where the content goes
     */
    public DownloadFileRequest(String id, OutputStream outputStream) {
        super(id);
        mOutputStream = outputStream;
    }

    /** @return where the content goes */
    public OutputStream getOutputStream() {
        return mOutputStream;
    }

    /** @return the longest side wanted for an image, 0 for the original */
    public int getViewBox() {
        return mViewBox;
    }

    /** @param viewBox the longest side wanted for an image, 0 for the original */
    public void setViewBox(int viewBox) {
        mViewBox = viewBox;
    }
}
