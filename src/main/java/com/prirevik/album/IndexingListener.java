/*
 * Callback that runs on the indexing thread after a task has yielded all its sources.
 */
package com.prirevik.album;

public interface IndexingListener {

    public void onIndexingTaskComplete(IndexingTask task);

}
