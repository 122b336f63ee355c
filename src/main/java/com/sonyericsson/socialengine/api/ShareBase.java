package com.sonyericsson.socialengine.api;

import com.sonyericsson.socialengine.api.metadata.BaseTable;
import com.sonyericsson.socialengine.api.metadata.Column;
import com.sonyericsson.socialengine.api.metadata.OnlineTable;
import com.sonyericsson.socialengine.api.metadata.Path;
import com.sonyericsson.socialengine.api.metadata.QueryParam;
import com.sonyericsson.socialengine.api.metadata.RootPath;
import com.sonyericsson.socialengine.api.metadata.Table;
import com.sonyericsson.socialengine.api.metadata.Types;

/**
 * Only SHARE_URL, POST_MESSAGE and LIKE_URL carry RootPath for this interface. The music paths are
 * declared without it.
 */
@SuppressWarnings("javadoc")
@Table
public interface ShareBase {

    /**
     * Share URL.
     */
    @Table
    interface ShareUrl extends OnlineTable {
        @Column(type = Types.STRING)
        String MESSAGE = "message";
        @Column(type = Types.STRING)
        String URL = "url";
        @Column(type = Types.STRING)
        String DESCRIPTION = "description";
        @Column(type = Types.STRING)
        String NAME = "name";
        @Column(type = Types.LONG)
        String DATE_CREATED = "date_created";
    }

    /**
     * The three share paths start at API version 1. The playlist and listen paths below start at
     * version 3.
     */
    @Path(operations = Path.QUERY | Path.INSERT | Path.DELETE,
            table = ShareUrl.class,
            cardinality = Path.MANY,
            fromApiVersion = 1)
    @RootPath(api = ShareBase.class)
    String SHARE_URL = "share_url";

    @Table
    interface PostMessage extends OnlineTable {
        @Column(type = Types.STRING)
        String MESSAGE = "message";
    }

    @Path(operations = Path.INSERT | Path.DELETE,
            table = PostMessage.class,
            cardinality = Path.MANY,
            fromApiVersion = 1)
    @RootPath(api = ShareBase.class)
    String POST_MESSAGE = "post_message";

    @Table
    interface LikeUrl extends OnlineTable {
        @Column(type = Types.STRING)
        String URL = "url";
        @Column(type = Types.STRING)
        String CATEGORY = "category";
        @Column(type = Types.STRING)
        String MESSAGE = "message";
        /**
         * Uses type 128, the same as the enabled columns of MusicLikesStatus and
         * PluginProviderApi.MetaData.
         */
        @Column(type = Types.BOOLEAN)
        String IS_LIKED = "is_liked";
        @Column(type = Types.LONG)
        String DATE_CREATED = "date_created";
    }

    @Path(operations = Path.QUERY | Path.UPDATE,
            table = LikeUrl.class,
            cardinality = Path.MANY,
            fromApiVersion = 1)
    @RootPath(api = ShareBase.class)
    String LIKE_URL = "like_url";

    /**
     * Like PluginProviderApi.MetaData, this is a BaseTable with one type-128 enabled column rather
     * than an OnlineTable.
     */
    @Table
    interface MusicLikesStatus extends BaseTable {
        @Column(type = Types.BOOLEAN)
        String ENABLED = "enabled";
    }

    /**
     * Has no RootPath and uses cardinality 2, the same as META_DATA and MUSIC_LISTENS.
     */
    @Path(operations = Path.QUERY,
            table = MusicLikesStatus.class,
            cardinality = Path.ONE,
            fromApiVersion = 1)
    String MUSIC_LIKES_STATUS = "music_likes_status";

    /**
     * Music playlist content.
     */
    @Table
    interface MusicPlaylist extends OnlineTable {
        @Column(type = Types.STRING)
        String PLAYLIST_ID = "playlist_id";
        @Column(type = Types.STRING)
        String PLAYLIST_TITLE = "playlist_title";
        @Column(type = Types.STRING)
        String PLAYLIST_URL = "playlist_url";
        @Column(type = Types.LONG)
        String CREATED_TIME = "created_time";
        @Column(type = Types.STRING)
        String COVER_ART_URL = "cover_art_url";
        /**
         * SERVICE_FILTER below filters on this column. Here SERVICE_FILTER is declared with type
         * 1, the same as the one in MusicListens.
         */
        @Column(type = Types.STRING)
        String SHARE_SERVICE = "share_service";

        /**
         * Use this parameter on query to filter the service that the playlist belongs to. The
         * filter should be formated in the following way:
         * SHARE_SERVICE=like 'filter1' OR SHARE_SERVICE=like 'filter2' IF you want a wildcard you
         * must append the % operator before or after the filter. If you use wildcard filter on more
         * than one source the % operator should be prepended and appended to the filter string, but
         * not between the different filters.
         * <p>
         * An example will look like this: SHARE_SERVICE=like '%spotify%' OR SHARE_SERVICE=like
         * '%google%' OR SHARE_SERVICE=like '%yahoo%'
         */
        @QueryParam(type = Types.STRING, required = false)
        String SERVICE_FILTER = "service_filter";
    }

    @Path(operations = Path.QUERY | Path.INSERT | Path.DELETE,
            table = MusicPlaylist.class,
            cardinality = Path.MANY,
            fromApiVersion = 3)
    String MY_MUSIC_PLAYLISTS = "my_music_playlists";

    /**
     * Music listens content.
     */
    @Table
    interface MusicListens extends OnlineTable {
        @Column(type = Types.STRING)
        String SONG_TITLE = "song_title";
        @Column(type = Types.STRING)
        String SONG_ARTIST = "song_artist";
        @Column(type = Types.STRING)
        String SONG_URL = "song_url";
        @Column(type = Types.STRING)
        String SHARE_SERVICE = "share_service";
        @Column(type = Types.LONG)
        String PUBLISH_TIME = "publish_time";
        @Column(type = Types.STRING)
        String COVER_ART_URL = "cover_art_url";
        @Column(type = Types.BOOLEAN)
        String COMPLETED = "completed";
        @Column(type = Types.STRING)
        String OWNER_NAME = "owner_name";
        @Column(type = Types.STRING)
        String OWNER_THUMB = "owner_thumb";
        @Column(type = Types.STRING)
        String OWNER_ID = "owner_id";
        /**
         * The counts use type 8, the same type as the date and time columns.
         */
        @Column(type = Types.LONG)
        String LIKE_COUNT = "like_count";
        @Column(type = Types.LONG)
        String COMMENT_COUNT = "comment_count";

        /**
         * Use this parameter on query to filter the service that the listen belongs to. The filter
         * should be formated in the following way:
         * SHARE_SERVICE=like 'filter1' OR SHARE_SERVICE=like 'filter2' IF you want a wildcard you
         * must append the % operator before or after the filter. If you use wildcard filter on more
         * than one source the % operator should be prepended and appended to the filter string, but
         * not between the different filters.
         * <p>
         * An example will look like this: SHARE_SERVICE=like '%spotify%' OR SHARE_SERVICE=like
         * '%google%' OR SHARE_SERVICE=like '%yahoo%'
         */
        @QueryParam(type = Types.STRING, required = false)
        String SERVICE_FILTER = "service_filter";
    }

    /**
     * MY_MUSIC_LISTENS and MUSIC_LISTENS both use the MusicListens table, so a column change there
     * affects both paths. They differ in operations (15 and 1) and in cardinality (4 and 2).
     */
    @Path(operations = Path.QUERY | Path.INSERT | Path.DELETE | Path.UPDATE,
            table = MusicListens.class,
            cardinality = Path.MANY,
            fromApiVersion = 3)
    String MY_MUSIC_LISTENS = "my_music_listens";

    /**
     * Music share listens.
     */
    @Path(operations = Path.QUERY,
            table = MusicListens.class,
            cardinality = Path.ONE,
            fromApiVersion = 3)
    String MUSIC_LISTENS = "music_listens";

}
