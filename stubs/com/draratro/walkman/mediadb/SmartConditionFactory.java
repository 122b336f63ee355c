// Stand-in for the phone's Walkman media database client (com.draratro.walkman.mediadb, not served
// by any registry). The Walkman media database does not exist on this device: the client answers
// as an unavailable database, and the conditions only describe what would be asked.
package com.draratro.walkman.mediadb;

/**
 * Builds the conditions the media player uses on the media database.
 */
public final class SmartConditionFactory extends BaseConditionFactory {

    private SmartConditionFactory() {
    }

    /**
     * @param volume The volume
     * @return A query of the list
     */
    public static QueryCondition createQueryConditionAudioMediaList(String volume) {
        return new QueryCondition(volume, "audio/media");
    }

    /**
     * @param volume The volume
     * @param albumId The id
     * @return A query of the list
     */
    public static QueryCondition createQueryConditionAudioAlbumMediaList(String volume, long albumId) {
        return new QueryCondition(volume, "audio/albums/" + albumId + "/media");
    }

    /**
     * @param volume The volume
     * @param artistId The id
     * @return A query of the list
     */
    public static QueryCondition createQueryConditionAudioArtistMediaList(String volume, long artistId) {
        return new QueryCondition(volume, "audio/artists/" + artistId + "/media");
    }

    /**
     * @param volume The volume
     * @param artistId The id
     * @return A query of the list
     */
    public static QueryCondition createQueryConditionAudioArtistAlbumList(String volume, long artistId) {
        return new QueryCondition(volume, "audio/artists/" + artistId + "/albums");
    }

    /**
     * @param volume The volume
     * @return A query of the list
     */
    public static QueryCondition createQueryConditionAudioAlbumList(String volume) {
        return new QueryCondition(volume, "audio/albums");
    }

    /**
     * @param volume The volume
     * @return A query of the list
     */
    public static QueryCondition createQueryConditionAudioArtistList(String volume) {
        return new QueryCondition(volume, "audio/artists");
    }

    /**
     * @param volume The volume
     * @return A query of the list
     */
    public static QueryCondition createQueryConditionAudioPlaylistList(String volume) {
        return new QueryCondition(volume, "audio/playlists");
    }

    /**
     * @param volume The volume
     * @param playlistId The id
     * @return A query of the list
     */
    public static QueryCondition createQueryConditionAudioPlaylistMediaList(String volume, long playlistId) {
        return new QueryCondition(volume, "audio/playlists/" + playlistId + "/media");
    }

    /**
     * @param volume The volume
     * @return A query of the list
     */
    public static QueryCondition createQueryConditionAudioGenreList(String volume) {
        return new QueryCondition(volume, "audio/genres");
    }

    /**
     * @param volume The volume
     * @param genreId The id
     * @return A query of the list
     */
    public static QueryCondition createQueryConditionAudioGenreMediaList(String volume, long genreId) {
        return new QueryCondition(volume, "audio/genres/" + genreId + "/media");
    }

    /**
     * @param volume The volume
     * @param since The id
     * @return A query of the list
     */
    public static QueryCondition createQueryConditionAudioRecentAlbumList(String volume, long since) {
        return new QueryCondition(volume, "audio/albums/recent/" + since);
    }

    /**
     * @param volume The volume
     * @return A query of the list
     */
    public static QueryCondition createQueryConditionAudioYearList(String volume) {
        return new QueryCondition(volume, "audio/years");
    }

    /**
     * @param volume The volume
     * @return A query of the list
     */
    public static QueryCondition createQueryConditionVideoMediaList(String volume) {
        return new QueryCondition(volume, "video/media");
    }

    /**
     * @param volume The volume
     * @param mediaId The id
     * @return A query of the list
     */
    public static QueryCondition createQueryConditionMedia(String volume, long mediaId) {
        return new QueryCondition(volume, "media/" + mediaId);
    }

    /**
     * @param volume The volume
     * @param albumId The id
     * @return A query of the list
     */
    public static QueryCondition createQueryConditionAlbum(String volume, long albumId) {
        return new QueryCondition(volume, "audio/albums/" + albumId);
    }

    /**
     * @param volume The volume
     * @param artistId The id
     * @return A query of the list
     */
    public static QueryCondition createQueryConditionArtist(String volume, long artistId) {
        return new QueryCondition(volume, "audio/artists/" + artistId);
    }

    /**
     * @param volume The volume
     * @param path The file path of the media
     * @return A query of the media with that path
     */
    public static QueryCondition createQueryConditionMedia(String volume, String path) {
        QueryCondition condition = new QueryCondition(volume, "media");
        condition.addSelection(Selection.eq("filepath", path));
        return condition;
    }

    /**
     * @param volume The volume
     * @param id The row
     * @return An update of the row
     */
    public static UpdateCondition createUpdateCondition(String volume, long id) {
        return new UpdateCondition(volume, "media/" + id);
    }

    /**
     * @param volume The volume
     * @param playlistId The playlist
     * @param from The current position of the member
     * @param to The new position of the member
     * @return An update that moves a member of the playlist
     */
    public static UpdateCondition createMoveItemUpdateCondition(String volume, long playlistId,
            int from, int to) {
        return new UpdateCondition(volume, "playlists/" + playlistId + "/members/" + from + "/" + to);
    }
}
