package com.sonyericsson.socialengine.api;

import com.sonyericsson.socialengine.api.metadata.BaseTable;
import com.sonyericsson.socialengine.api.metadata.Column;
import com.sonyericsson.socialengine.api.metadata.OnlineTable;
import com.sonyericsson.socialengine.api.metadata.Path;
import com.sonyericsson.socialengine.api.metadata.QueryParam;
import com.sonyericsson.socialengine.api.metadata.RootPath;
import com.sonyericsson.socialengine.api.metadata.Table;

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
        @Column(type = 1)
        String MESSAGE = "message";
        @Column(type = 1)
        String URL = "url";
        @Column(type = 1)
        String DESCRIPTION = "description";
        @Column(type = 1)
        String NAME = "name";
        @Column(type = 8)
        String DATE_CREATED = "date_created";
    }

    /**
     * The three share paths start at API version 1. The playlist and listen paths below start at
     * version 3.
     */
    @Path(operations = 7,
            table = ShareUrl.class,
            cardinality = 4,
            fromApiVersion = 1)
    @RootPath(api = ShareBase.class)
    String SHARE_URL = "share_url";

    @Table
    interface PostMessage extends OnlineTable {
        @Column(type = 1)
        String MESSAGE = "message";
    }

    @Path(operations = 6,
            table = PostMessage.class,
            cardinality = 4,
            fromApiVersion = 1)
    @RootPath(api = ShareBase.class)
    String POST_MESSAGE = "post_message";

    @Table
    interface LikeUrl extends OnlineTable {
        @Column(type = 1)
        String URL = "url";
        @Column(type = 1)
        String CATEGORY = "category";
        @Column(type = 1)
        String MESSAGE = "message";
        /**
         * Uses type 128, the same as the enabled columns of MusicLikesStatus and
         * PluginProviderApi.MetaData.
         */
        @Column(type = 128)
        String IS_LIKED = "is_liked";
        @Column(type = 8)
        String DATE_CREATED = "date_created";
    }

    @Path(operations = 9,
            table = LikeUrl.class,
            cardinality = 4,
            fromApiVersion = 1)
    @RootPath(api = ShareBase.class)
    String LIKE_URL = "like_url";

    /**
     * Like PluginProviderApi.MetaData, this is a BaseTable with one type-128 enabled column rather
     * than an OnlineTable.
     */
    @Table
    interface MusicLikesStatus extends BaseTable {
        @Column(type = 128)
        String ENABLED = "enabled";
    }

    /**
     * Has no RootPath and uses cardinality 2, the same as META_DATA and MUSIC_LISTENS.
     */
    @Path(operations = 1,
            table = MusicLikesStatus.class,
            cardinality = 2,
            fromApiVersion = 1)
    String MUSIC_LIKES_STATUS = "music_likes_status";

    /**
     * Music playlist content.
     */
    @Table
    interface MusicPlaylist extends OnlineTable {
        @Column(type = 1)
        String PLAYLIST_ID = "playlist_id";
        @Column(type = 1)
        String PLAYLIST_TITLE = "playlist_title";
        @Column(type = 1)
        String PLAYLIST_URL = "playlist_url";
        @Column(type = 8)
        String CREATED_TIME = "created_time";
        @Column(type = 1)
        String COVER_ART_URL = "cover_art_url";
        /**
         * SERVICE_FILTER below filters on this column. Here SERVICE_FILTER is declared with type
         * 1, the same as the one in MusicListens.
         */
        @Column(type = 1)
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
        @QueryParam(type = 1, required = false)
        String SERVICE_FILTER = "service_filter";
    }

    @Path(operations = 7,
            table = MusicPlaylist.class,
            cardinality = 4,
            fromApiVersion = 3)
    String MY_MUSIC_PLAYLISTS = "my_music_playlists";

    /**
     * Music listens content.
     */
    @Table
    interface MusicListens extends OnlineTable {
        @Column(type = 1)
        String SONG_TITLE = "song_title";
        @Column(type = 1)
        String SONG_ARTIST = "song_artist";
        @Column(type = 1)
        String SONG_URL = "song_url";
        @Column(type = 1)
        String SHARE_SERVICE = "share_service";
        @Column(type = 8)
        String PUBLISH_TIME = "publish_time";
        @Column(type = 1)
        String COVER_ART_URL = "cover_art_url";
        @Column(type = 128)
        String COMPLETED = "completed";
        @Column(type = 1)
        String OWNER_NAME = "owner_name";
        @Column(type = 1)
        String OWNER_THUMB = "owner_thumb";
        @Column(type = 1)
        String OWNER_ID = "owner_id";
        /**
         * The counts use type 8, the same type as the date and time columns.
         */
        @Column(type = 8)
        String LIKE_COUNT = "like_count";
        @Column(type = 8)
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
        @QueryParam(type = 1, required = false)
        String SERVICE_FILTER = "service_filter";
    }

    /**
     * MY_MUSIC_LISTENS and MUSIC_LISTENS both use the MusicListens table, so a column change there
     * affects both paths. They differ in operations (15 and 1) and in cardinality (4 and 2).
     */
    @Path(operations = 15,
            table = MusicListens.class,
            cardinality = 4,
            fromApiVersion = 3)
    String MY_MUSIC_LISTENS = "my_music_listens";

    /**
     * Music share listens.
     */
    @Path(operations = 1,
            table = MusicListens.class,
            cardinality = 2,
            fromApiVersion = 3)
    String MUSIC_LISTENS = "music_listens";

}
