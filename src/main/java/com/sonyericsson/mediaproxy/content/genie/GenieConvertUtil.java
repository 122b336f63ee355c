/*
 * Translates media-store style URIs and column names into the raw schema of a Genie database.
 * uriMatch turns a URI into a URI_TYPE_* code, and convToRawColumnName uses that code to pick one
 * of the per-table lookups. Each lookup maps a public column name to the raw name, or to null when
 * there is none. The convToRawContentValues* methods run the same lookups over a ContentValues and
 * build a new one keyed by raw names, leaving out some keys and converting the types of others.
 */
package com.sonyericsson.mediaproxy.content.genie;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.net.Uri;

/**
 * Translator for the Genie database.
 */
public class GenieConvertUtil {
    public static final int URI_TYPE_TRACK = 0;
    public static final int URI_TYPE_ALBUM = 1;
    public static final int URI_TYPE_ARTIST = 2;
    public static final int URI_TYPE_GENRE = 3;
    public static final int URI_TYPE_RELEASE_YEAR = 4;
    public static final int URI_TYPE_RECENTLY_ADDED = 5;
    public static final int URI_TYPE_PLAYLIST = 6;
    public static final int URI_TYPE_FOLDER = 7;

    public static final int URI_TYPE_ALBUM_ID = 8;
    public static final int URI_TYPE_ARTIST_ID = 9;
    public static final int URI_TYPE_PLAYLIST_ID = 10;
    /**
     * Each code must differ from every other: it is both the UriMatcher result and a case label in
     * convToRawColumnName, so two equal codes would make tables impossible to tell apart.
     */
    public static final int URI_TYPE_TRACK_ID = 100;

    public static final int URI_TYPE_ALBUMART = 200;
    public static final int URI_TYPE_PLAYLIST_MEMBERS = 300;
    public static final int URI_TYPE_ARTISTART = 210;
    public static final int URI_TYPE_ARTISTALBUM = 220;

    public static final int URI_TYPE_VIDEO_TRACK = 1000;
    public static final int URI_TYPE_VIDEO_TRACK_INFO = 1100;

    public static final int URI_TYPE_EXTRA_AUDIO_INFO = 10000;
    public static final int URI_TYPE_EXTRA_AUDIO_INFO_ID = 10001;
    public static final int URI_TYPE_EXTRA_ALBUM_YOMI = 10002;
    public static final int URI_TYPE_EXTRA_ARTIST_YOMI = 10003;
    public static final int URI_TYPE_EXTRA_ARTIST_FACE_INFO_ID = 10004;
    public static final int URI_TYPE_EXTRA_SMFMF_INFO_ID = 10005;

    public static final int URI_TYPE_GENRE_TRACK_MEMBERS = 1006;
    public static final int URI_TYPE_TRACK_ID_GENRES = 1007;

    /**
     * Authority for the extra-information URIs, which are kept apart from the plain "media"
     * authority.
     */
    private static final String MEDIA_EXTRA_STORE_AUTHORITY = "com.sonyericsson.mediaextra";

    public static final String SMFMF_VERSIONS = "smfmf_versions";
    public static final String TITLE_YOMI = "title_yomi";
    public static final String ARTIST_ALBUM_YOMI = "yomi";
    public static final String ALBUM_NAME = "album_name";
    public static final String ARTIST_NAME = "artist_name";
    /**
     * Album and artist column names that start with this prefix are matched by prefix rather than
     * by equality, so any "replace(album..." or "replace(artist..." expression resolves to the
     * plain column.
     */
    public static final String PREFIX_REPLACE = "replace(";

    /**
     * Built with NO_MATCH as the root code, so a URI that fits no pattern below makes match return
     * -1.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sUriMatcher.addURI("media", "*/audio/media", URI_TYPE_TRACK);
        sUriMatcher.addURI("media", "*/audio/media/#", URI_TYPE_TRACK_ID);
        sUriMatcher.addURI("media", "*/audio/media/#/genres", URI_TYPE_TRACK_ID_GENRES);
        sUriMatcher.addURI("media", "*/audio/albums", URI_TYPE_ALBUM);
        sUriMatcher.addURI("media", "*/audio/albums/#", URI_TYPE_ALBUM_ID);
        // Needs a fourth segment after the numeric id, for example artists/5/albums; plain
        // artists/5 has fewer segments and falls to the artists/# pattern instead.
        sUriMatcher.addURI("media", "*/audio/artists/#/*", URI_TYPE_ARTISTALBUM);
        sUriMatcher.addURI("media", "*/audio/albumart/#", URI_TYPE_ALBUMART);
        sUriMatcher.addURI("media", "*/audio/artists", URI_TYPE_ARTIST);
        sUriMatcher.addURI("media", "*/audio/artists/#", URI_TYPE_ARTIST_ID);
        sUriMatcher.addURI("media", "*/audio/genres", URI_TYPE_GENRE);
        sUriMatcher.addURI("media", "*/audio/genres/#/members", URI_TYPE_GENRE_TRACK_MEMBERS);
        sUriMatcher.addURI("media", "*/audio/playlists", URI_TYPE_PLAYLIST);
        sUriMatcher.addURI("media", "*/audio/playlists/#", URI_TYPE_PLAYLIST_ID);
        sUriMatcher.addURI("media", "*/audio/playlists/#/members", URI_TYPE_PLAYLIST_MEMBERS);
        sUriMatcher.addURI("media", "*/audio/folder", URI_TYPE_FOLDER);
        sUriMatcher.addURI("media", "*/video/media", URI_TYPE_VIDEO_TRACK);
        sUriMatcher.addURI("media", "*/video/media/#", URI_TYPE_VIDEO_TRACK_INFO);
        // Used for extra information
        sUriMatcher.addURI(MEDIA_EXTRA_STORE_AUTHORITY, "*/audioinfo", URI_TYPE_EXTRA_AUDIO_INFO);
        sUriMatcher.addURI(MEDIA_EXTRA_STORE_AUTHORITY, "*/audioinfo/#", URI_TYPE_EXTRA_AUDIO_INFO_ID);
        sUriMatcher.addURI(MEDIA_EXTRA_STORE_AUTHORITY, "*/albumyomi", URI_TYPE_EXTRA_ALBUM_YOMI);
        sUriMatcher.addURI(MEDIA_EXTRA_STORE_AUTHORITY, "*/artistyomi", URI_TYPE_EXTRA_ARTIST_YOMI);
        sUriMatcher.addURI(MEDIA_EXTRA_STORE_AUTHORITY, "*/smfmfinfo/#", URI_TYPE_EXTRA_SMFMF_INFO_ID);
        sUriMatcher.addURI(MEDIA_EXTRA_STORE_AUTHORITY, "*/artistfaceinfo/#",URI_TYPE_EXTRA_ARTIST_FACE_INFO_ID);
        // Reuses URI_TYPE_TRACK, so extended_file columns are translated through the media-table
        // mapping.
        sUriMatcher.addURI("media", "*/extended_file", URI_TYPE_TRACK);
    }

    /** Private default constructor */
    private GenieConvertUtil() {
    }

    /**
     * Uri match function
     *
     * @param uri the uri to match
     * @return the URI_TYPE_* of the uri, or -1 if there is no match
     */
    public static int uriMatch(Uri uri) {
        return sUriMatcher.match(uri);
    }

    /**
     * Converts a column name to the raw column name of the Genie table for the uri type.
     *
     * @param uriType the URI_TYPE_* of the table
     * @param columnName the column name to convert
     * @return the raw column name, or null if there is none
     */
    public static String convToRawColumnName(int uriType, String columnName) {
        // Several URI types share one table mapping; for example ALBUM, RECENTLY_ADDED, ALBUM_ID
        // and ARTISTALBUM all use the album lookup. Types with no case here (FOLDER, ALBUMART,
        // ARTISTART, or -1 from a failed match) always give null.
        switch (uriType) {
            case URI_TYPE_TRACK:
                return convToMediaRawColumnName(columnName);
            case URI_TYPE_TRACK_ID:
                return convToMediaRawColumnName(columnName);
            case URI_TYPE_ALBUM:
            case URI_TYPE_RECENTLY_ADDED:
            case URI_TYPE_ALBUM_ID:
                return convToAlbumsRawColumnName(columnName);
            case URI_TYPE_ARTIST:
            case URI_TYPE_ARTIST_ID:
                return convToArtistsRawColumnName(columnName);
            case URI_TYPE_GENRE:
                return convToGenreRawColumnName(columnName);
            case URI_TYPE_RELEASE_YEAR:
                return convToReleaseYearRawColumnName(columnName);
            case URI_TYPE_PLAYLIST:
            case URI_TYPE_PLAYLIST_ID:
                return convToPlaylistRawColumnName(columnName);
            case URI_TYPE_PLAYLIST_MEMBERS:
                return convToPlaylistMemberRawColumnName(columnName);
            case URI_TYPE_EXTRA_AUDIO_INFO:
                return convToMediaRawColumnName(columnName);
            case URI_TYPE_EXTRA_ALBUM_YOMI:
                return convToExtraAlbumYomiColumnName(columnName);
            case URI_TYPE_EXTRA_ARTIST_YOMI:
                return convToExtraArtistYomiColumnName(columnName);
            case URI_TYPE_EXTRA_AUDIO_INFO_ID:
                return convToMediaRawColumnName(columnName);
            case URI_TYPE_EXTRA_ARTIST_FACE_INFO_ID:
                return convToExtraArtistFaceInfoColumnName(columnName);
            case URI_TYPE_EXTRA_SMFMF_INFO_ID:
                return convToExtraSmfmfInfoColumnName(columnName);
            case URI_TYPE_VIDEO_TRACK:
            case URI_TYPE_VIDEO_TRACK_INFO:
                return convToVideoMediaRawColumnName(columnName);
            case URI_TYPE_TRACK_ID_GENRES:
                return convToGenreRawColumnName(columnName);
            case URI_TYPE_ARTISTALBUM:
                return convToAlbumsRawColumnName(columnName);
            case URI_TYPE_GENRE_TRACK_MEMBERS:
                return convToMediaRawColumnName(columnName);
            default:
                return null;
        }
    }

    /**
     * Most names pass through unchanged. The renamed ones are _data to filepath, title_yomi to
     * title_sortstr, version to smfmf_versions, public_id to cleanup_publicid,
     * pos_x/pos_y/height/width to the artist_face* columns and audio_id to reference_id. A null or
     * unknown name fails every equals test and returns null.
     */
    public static String convToMediaRawColumnName(String columnName) {
        if ("_id".equals(columnName)) {
            return "_id";
        } else if ("mime_type".equals(columnName)) {
            return "mime_type";
        } else if ("album_id".equals(columnName)) {
            return "album_id";
        } else if ("title".equals(columnName)) {
            return "title";
        } else if ("artist".equals(columnName)) {
            return "artist";
        } else if ("artist_id".equals(columnName)) {
            return "artist_id";
        } else if ("album".equals(columnName)) {
            return "album";
        } else if ("year".equals(columnName)) {
            return "year";
        } else if ("duration".equals(columnName)) {
            return "duration";
        } else if ("_data".equals(columnName)) {
            return "filepath";
        } else if ("track".equals(columnName)) {
            return "track";
        } else if ("date_added".equals(columnName)) {
            return "date_added";
        } else if ("date_modified".equals(columnName)) {
            return "date_modified";
        } else if (TITLE_YOMI.equals(columnName)) {
            return "title_sortstr";
        } else if ("album_id".equals(columnName)) {
            return "album_sortstr";
        } else if ("artist_id".equals(columnName)) {
            return "artist_sortstr";
        } else if("version".equals(columnName)) {
            return SMFMF_VERSIONS;
        } else if("cleanup_flag".equals(columnName)) {
            return "cleanup_flag";
        } else if("public_id".equals(columnName)) {
            return "cleanup_publicid";
        } else if("fingerprint".equals(columnName)) {
            return "fingerprint";
        } else if("pos_x".equals(columnName)) {
            return "artist_facex";
        } else if("pos_y".equals(columnName)) {
            return "artist_facey";
        } else if("height".equals(columnName)) {
            return "artist_faceh";
        } else if("width".equals(columnName)) {
            return "artist_facew";
        } else if("audio_id".equals(columnName)) {
            return "reference_id";
        }
        return null;
    }

    /**
     * Besides passing through _id, album_id and album, "artist" becomes album_rep_media_artist,
     * both numsongs and numsongs_by_artist become number_of_medias, album_art becomes
     * album_rep_media_coverart and "yomi" becomes album_sortstr. So "replace(album,'x','y')"
     * returns "album".
     */
    private static String convToAlbumsRawColumnName(String columnName) {
        if("_id".equals(columnName)) {
            return "_id";
        } else if("album_id".equals(columnName)) {
            return "album_id";
        } else if ("album".equals(columnName)) {
            return "album";
        } else if ("artist".equals(columnName)) {
            return "album_rep_media_artist";
        }else if ("numsongs".equals(columnName)) {
            return "number_of_medias";
        }else if ("numsongs_by_artist".equals(columnName)) {
            return "number_of_medias";
        } else if ("album_art".equals(columnName)) {
            return "album_rep_media_coverart";
        } else if (ALBUM_NAME.equals(columnName)) {
            return "album";
        } else if (columnName != null && columnName.startsWith(PREFIX_REPLACE
                + "album")) {
            return "album";
        } else if (ARTIST_ALBUM_YOMI.equals(columnName)) {
            return "album_sortstr";
        }
        return null;
    }

    /**
     * number_of_tracks becomes number_of_medias, artist_name and any "replace(artist..."
     * expression become artist, and "yomi" becomes artist_sortstr; everything else returns null.
     */
    private static String convToArtistsRawColumnName(String columnName) {
        if ("_id".equals(columnName) ) {
            return "_id";
        }else if("artist".equals(columnName)) {
            return "artist";
        }else if("_count".equals(columnName)) {
            return "_count";
        }else if("number_of_albums".equals(columnName)) {
            return "number_of_albums";
        }else if("number_of_tracks".equals(columnName)) {
            return "number_of_medias";
        }else if(ARTIST_NAME.equals(columnName)) {
            return "artist";
        } else if (columnName != null &&
                columnName.startsWith(PREFIX_REPLACE + "artist")) {
            return "artist";
        } else if (ARTIST_ALBUM_YOMI.equals(columnName)) {
            return "artist_sortstr";
        }
        return null;
    }

    /**
     * Genre rows use raw names genre and genre_id, so "name" becomes "genre" and "_id" becomes
     * "genre_id".
     */
    private static String convToGenreRawColumnName(String columnName) {
        if("name".equals(columnName)) {
            return "genre";
        }else if("_id".equals(columnName)) {
            return "genre_id";
        }
        return null;
    }

    /**
     * Only _id is available for release-year rows; any other name returns null.
     */
    private static String convToReleaseYearRawColumnName(String columnName) {
        if ("_id".equals(columnName)) {
            return "_id";
        }
        return null;
    }

    /**
     * Playlist names are stored in the raw title column, so "name" becomes "title".
     */
    private static String convToPlaylistRawColumnName(String columnName) {
        if("_id".equals(columnName)) {
            return "_id";
        }else if("_id".equals(columnName)) {
            return "_id";
        }
        else if("name".equals(columnName)) {
            return "title";
        }
        return null;
    }

    /**
     * play_order becomes child_index and audio_id becomes reference_id; the other listed names
     * keep their spelling.
     */
    private static String convToPlaylistMemberRawColumnName(String columnName) {
        if("audio_id".equals(columnName)) {
            return "reference_id";
        }else if("_id".equals(columnName)) {
            return "_id";
        }else if("_data".equals(columnName)) {
            return "filepath";
        }else if("title".equals(columnName)) {
            return "title";
        }else if("artist_id".equals(columnName)) {
            return "artist_id";
        }else if("artist".equals(columnName)) {
            return "artist";
        }else if("album_id".equals(columnName)) {
            return "album_id";
        }else if("album".equals(columnName)) {
            return "album";
        }else if("duration".equals(columnName)) {
            return "duration";
        }else if("play_order".equals(columnName)) {
            return "child_index";
        }
        return null;
    }

    /**
     * Both title and _display_name resolve to the single raw title column, and _size becomes size.
     */
    private static String convToVideoMediaRawColumnName(String columnName) {
        if ("_id".equals(columnName)) {
            return "_id";
        } else if ("_data".equals(columnName)) {
            return "filepath";
        } else if ("_size".equals(columnName)) {
            return "size";
        } else if ("title".equals(columnName)) {
            return "title";
        } else if ("_display_name".equals(columnName)) {
            return "title";
        } else if ("date_modified".equals(columnName)) {
            return "date_modified";
        } else if ("mime_type".equals(columnName)) {
            return "mime_type";
        } else if ("duration".equals(columnName)) {
            return "duration";
        } else if ("bookmark".equals(columnName)) {
            // The Genie video table keeps the bookmark in broadcasting_station
            return "broadcasting_station";
        } else if ("audio_id".equals(columnName)) {
            return "reference_id";
        }
        return null;
    }

    /**
     * Builds a new ContentValues keyed by raw media column names. Keys with no mapping, and keys
     * mapping to filepath, are left out. year, track and cleanup_flag are stored as Integer,
     * artist_id and album_id as Long, and every other mapped column as a String.
     */
    public static ContentValues convToRawContentValuesMedia(ContentValues values) {
        ContentValues rawValues = new ContentValues();
        for (String columnName : values.keySet()) {
            String rawColumn = GenieConvertUtil.convToMediaRawColumnName(columnName);
            if (rawColumn == null || rawColumn.equals("filepath")) {
                // Shall not be updateable
            } else if (rawColumn.equals("year")
                    || rawColumn.equals("track")
                    || rawColumn.equals("cleanup_flag")) {
                rawValues.put(rawColumn, Integer.valueOf(values.getAsInteger(rawColumn)));
            } else if (rawColumn.equals("artist_id")
                    || rawColumn.equals("album_id")
                    || rawColumn.equals("play_count")) {
                rawValues.put(rawColumn, Long.valueOf(values.getAsLong(rawColumn)));
            } else {
                rawValues.put(rawColumn, values.getAsString(columnName));
            }
        }
        return rawValues;
    }

    /**
     * Only keys that map to _id (stored as Integer) or title (stored as String) are copied. For
     * example, {"name":"Road","extra":1} becomes {"title":"Road"}.
     */
    public static ContentValues convToRawContentValuesPlaylist(ContentValues values) {
        ContentValues rawValues = new ContentValues();
        for (String columnName : values.keySet()) {
            String rawColumn = GenieConvertUtil.convToPlaylistRawColumnName(columnName);
            if ("_id".equals(rawColumn) ||
                    "_id".equals(rawColumn)) {
                rawValues.put(rawColumn, Integer.valueOf(values.getAsInteger(rawColumn)));
            } else if ("title".equals(rawColumn)) {
                rawValues.put(rawColumn, values.getAsString(columnName));
            }
        }
        return rawValues;
    }

    /**
     * Only play_order survives, stored as a Long under child_index. For example,
     * {"play_order":3,"title":"x"} becomes {"child_index":3}, because no branch copies title.
     */
    public static ContentValues convToRawContentValuesPlaylistMember(ContentValues values) {
        ContentValues rawValues = new ContentValues();
        for (String columnName : values.keySet()) {
            String rawColumn = GenieConvertUtil.convToPlaylistMemberRawColumnName(columnName);
            if ("filepath".equals(rawColumn)) {
                // Shall not be updateable
            } else if ("child_index".equals(rawColumn)) {
                rawValues.put(rawColumn, Long.valueOf(values.getAsLong(columnName)));
            }
        }
        return rawValues;
    }

    /**
     * Used for URI_TYPE_EXTRA_ALBUM_YOMI: album_yomi is read from album_sortstr and the album id
     * is the row's own _id.
     */
    public static String convToExtraAlbumYomiColumnName(String columnName) {
        if ("album_yomi".equals(columnName)) {
            return "album_sortstr";
        } else if ("album_id".equals(columnName)) {
            // Using BaseColumns._ID
            return "_id";
        }
        return null;
    }

    /**
     * Artist counterpart of the album yomi mapping: artist_yomi becomes artist_sortstr and
     * artist_id becomes the row _id.
     */
    public static String convToExtraArtistYomiColumnName(String columnName) {
        if ("artist_yomi".equals(columnName)) {
            return "artist_sortstr";
        } else if ("artist_id".equals(columnName)) {
            // Using BaseColumns._ID
            return "_id";
        }
        return null;
    }

    /**
     * Face-position names map to the same artist_face* columns that the media-table lookup uses,
     * so audio-info and face-info URIs read the same raw fields.
     */
    public static String convToExtraArtistFaceInfoColumnName(String columnName) {
        if ("pos_x".equals(columnName)) {
            return "artist_facex";
        } else if ("pos_y".equals(columnName)) {
            return "artist_facey";
        } else if ("height".equals(columnName)) {
            return "artist_faceh";
        } else if ("width".equals(columnName)) {
            return "artist_facew";
        }
        return null;
    }

    /**
     * Only "version" is recognised, mapped to SMFMF_VERSIONS as in the media-table lookup.
     */
    public static String convToExtraSmfmfInfoColumnName(String columnName) {
        if ("version".equals(columnName)) {
            return SMFMF_VERSIONS;
        }
        return null;
    }

}
