// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): asks for the nodes changed after a checkpoint
package com.amazon.clouddrive.model;

/**
 * Asks for the nodes changed after a checkpoint.
 */
public class GetChangesRequest {

    private String mCheckpoint;
    private String mIncludePurged;

    /** @return the checkpoint, or null for every node */
    public String getCheckpoint() {
        return mCheckpoint;
    }

    /** @param checkpoint the checkpoint of an earlier answer */
    public void setCheckpoint(String checkpoint) {
        mCheckpoint = checkpoint;
    }

    /** @return "true" when purged nodes are wanted */
    public String getIncludePurged() {
        return mIncludePurged;
    }

    /** @param includePurged "true" when purged nodes are wanted */
    public void setIncludePurged(String includePurged) {
        mIncludePurged = includePurged;
    }
}
