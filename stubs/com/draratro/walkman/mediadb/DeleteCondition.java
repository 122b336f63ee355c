// Stand-in for the phone's Walkman media database client (com.draratro.walkman.mediadb, not served
// by any registry). The Walkman media database does not exist on this device: the client answers
// as an unavailable database, and the conditions only describe what would be asked.
package com.draratro.walkman.mediadb;

/**
 * A delete of rows of the media database.
 */
public class DeleteCondition {

    /**
     * What a delete removes.
     */
    public enum DeleteOption {
        /** Only the database entry. */
        DBENTRY_ONLY,
        /** The database entry and the media file. */
        DBENTRY_AND_MEDIAFILE
    }

    private final String mVolume;
    private final long mId;
    private DeleteOption mOption = DeleteOption.DBENTRY_ONLY;

    DeleteCondition(String volume, long id) {
        mVolume = volume;
        mId = id;
    }

    /**
     * @param option What the delete removes
     */
    public void setDeleteOption(DeleteOption option) {
        mOption = option;
    }
}
