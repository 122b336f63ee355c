// Stand-in for the phone's Walkman media database client (com.draratro.walkman.mediadb, not served
// by any registry). The Walkman media database does not exist on this device: the client answers
// as an unavailable database, and the conditions only describe what would be asked.
package com.draratro.walkman.mediadb;

/**
 * Builds the basic conditions of the media database.
 */
public class BaseConditionFactory {

    BaseConditionFactory() {
    }

    /**
     * @param volume The volume
     * @return An insert of a new playlist
     */
    public static InsertCondition createInsertConditionPlaylist(String volume) {
        return new InsertCondition(volume, "playlists");
    }

    /**
     * @param volume The volume
     * @param playlistId The playlist
     * @return An insert of members into the playlist
     */
    public static InsertCondition createInsertConditionIntoPlaylist(String volume,
            long playlistId) {
        return new InsertCondition(volume, "playlists/" + playlistId + "/members");
    }

    /**
     * @param volume The volume
     * @param playlistId The playlist
     * @param mediaIds The new members in order
     * @return An update that replaces the members of the playlist
     */
    public static UpdateCondition createReplacePlaylistUpdateCondition(String volume,
            long playlistId, long[] mediaIds) {
        return new UpdateCondition(volume, "playlists/" + playlistId + "/members");
    }

    /**
     * @param volume The volume
     * @param id The media
     * @return A delete of the media
     */
    public static DeleteCondition createDeleteCondition(String volume, long id) {
        return new DeleteCondition(volume, id);
    }
}
