// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): progress of an upload or download.
package com.amazon.clouddrive.handlers;

/**
 * Told how many bytes of a transfer are done.
 */
public interface ProgressListener {

    /**
     * @param transferred bytes done so far
     * @param total bytes of the whole transfer
     */
    void onProgress(long transferred, long total);
}
