package com.sonyericsson.album.online.playmemories.servercommunication;

/**
 * Interface for listening to responses progress.
 */
public interface ResponseProgressListener {

    /**
     * @param progress The progress as number of bytes.
     * @param size The total size.
     */
    public void setProgress(long progress, long size);
}
