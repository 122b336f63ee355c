/*
 * Serves content-resolver calls for MediaStore-style URIs from a MediaDatabaseClient store. Each
 * public entry point first maps the URI to an integer code with GenieConvertUtil.uriMatch. Code -1
 * goes to the platform ContentResolver kept by the base class, and known codes become query,
 * insert, update or delete conditions for the client. Selections are not parsed as SQL: a few
 * regular expressions pull ids or strings out of forms such as "col = 5", "col = ?" and "col IN
 * (...)", and the first pattern that matches decides. Query results come back wrapped in a
 * GenieCursor with raw column names, while cover art, artist images, sync lyrics and smfmf data
 * are read and written as rich metadata on individual media ids.
 */
package com.sonyericsson.mediaproxy.content.genie;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.draratro.walkman.mediadb.BaseConditionFactory;
import com.draratro.walkman.mediadb.Constant;
import com.draratro.walkman.mediadb.CoverArt;
import com.draratro.walkman.mediadb.DeleteCondition;
import com.draratro.walkman.mediadb.InsertCondition;
import com.draratro.walkman.mediadb.MediaDatabaseClient;
import com.draratro.walkman.mediadb.MediaDatabaseException;
import com.draratro.walkman.mediadb.QueryCondition;
import com.draratro.walkman.mediadb.RichMetadataFactory;
import com.draratro.walkman.mediadb.Selection;
import com.draratro.walkman.mediadb.SmartConditionFactory;
import com.draratro.walkman.mediadb.Smfmf;
import com.draratro.walkman.mediadb.SortOrder;
import com.draratro.walkman.mediadb.SyncLyric;
import com.draratro.walkman.mediadb.UpdateCondition;
import com.sonyericsson.mediaextra.provider.MediaExtraStore;
import com.sonyericsson.mediaproxy.content.Capability;
import com.sonyericsson.mediaproxy.content.ContentResolverWrapper;
import com.sonyericsson.mediaproxy.content.lyrics.Lyric;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implementation of ContentResolverWrapper backed by the Walkman media database.
 */
public class GenieContentResolverWrapper extends ContentResolverWrapper {

    /**
     * removeTrack refuses any track whose _data path starts with this prefix: it returns false and
     * deletes nothing.
     */
    private static final String AAD_FILE_PATH = "/mnt/sdcard/OMGAUDIO";

    private static final boolean DOLOGGING = false;

    /**
     * Prefix of album-art URIs. openInputStream takes the album id as the text after this prefix
     * and its slash, so ".../audio/albumart/7" gives 7.
     */
    private static final String ALBUM_ART_URI = "content://" + MediaStore.AUTHORITY + "/external/audio/albumart";

    /**
     * Raw columns read by getCoverArtBlob. Whether the second column has a blob decides
     * hasAlbumArt.
     */
    private static final String[] ALBUM_ART_RAW_PROJ = new String[] {
            MediaStore.Audio.Albums._ID,
            "album_rep_media_coverart",
    };

    /**
     * Raw columns read by getArtistImageBlob. Whether the second column has a blob decides
     * hasArtistImage.
     */
    private static final String[] ARTIST_IMAGE_RAW_PROJ = new String[] {
        MediaStore.Audio.Artists._ID,
        "artist_image"
    };

    private static final String[] PROJECTION_FOR_YOMI = new String[] {
        MediaStore.Audio.Media._ID
    };

    /**
     * Columns scanned by getTrackIdInPlaylist: the member row id, and reference_id, which is
     * compared with the wanted audio id.
     */
    private static final String[] PROJECTION_FOR_TRACK_ID_IN_PLAYLIST = new String[] {
        MediaStore.Audio.Playlists.Members._ID,
        "reference_id"
    };

    /**
     * Single-column projection used by getFirstMediaIdInArtist to fetch the artist's first track
     * id.
     */
    private static final String[] PROJECTION_ID = new String[] {
        MediaStore.Audio.Media._ID
    };

    /**
     * Matches "IN (...)" when it is not directly preceded by NOT. It greedily captures everything
     * between the first "(" after IN and the last ")", so "_id IN (3, ?, 7)" captures "3, ?, 7".
     */
    private static final Pattern IN_REGEXP = Pattern.compile("(?<!NOT)\\s+IN\\s+\\((.*)\\)", Pattern.CASE_INSENSITIVE);
    /**
     * Captures the list of a NOT IN clause in the same greedy way. Selections reach it mainly
     * through NEGATIVE_SELECTION_PATTERNS.
     */
    private static final Pattern NOT_IN_REGEXP = Pattern.compile("\\s+NOT IN\\s+\\((.*)\\)", Pattern.CASE_INSENSITIVE);
    /**
     * Matches word = digits and captures the digits, so "album_id = 42" yields 42. The word is not
     * checked against the wanted column; getTargetIds only checks that the column name occurs
     * somewhere in the string.
     */
    private static final Pattern EQUAL_ID_REGEXP = Pattern.compile("\\s*\\w+\\s*=\\s*(\\d+)");
    /**
     * Captures the run of non-digit characters after "=", stopping at the first digit. Quotes are
     * kept, so "name = 'Rock'" yields "'Rock'" once trimmed.
     */
    private static final Pattern EQUAL_STRING_REGEXP = Pattern.compile("\\s*\\w+\\s*=\\s*(\\D+)");
    /**
     * Matches an "= ?" placeholder. getTargetIds and getTargetStrings then take selectionArgs[0].
     */
    private static final Pattern ARGS_EQUAL_REGEXP = Pattern.compile("\\s*?=\\s*?\\?");
    /**
     * Captures the word just before DESC in a sort order; "date_added DESC" gives date_added. The
     * match is case-sensitive.
     */
    private static final Pattern DESC_REGEXP = Pattern.compile("\\s*(\\w+)\\s+DESC\\s*");
    /**
     * Captures the number after LIMIT in a sort-order string; "title LIMIT 20" gives 20. The match
     * is case-sensitive.
     */
    private static final Pattern LIMIT_REGEXP = Pattern.compile("LIMIT\\s+(\\d+)");
    /**
     * Recognises a projection entry shaped like replace(col, "x", "y"). Group 1 is col and group 2
     * is the replacement text y.
     */
    private static final Pattern UNKNOWN_REGEXP = Pattern.compile("replace\\((\\w+),\\s*\\\".+\\\",\\s*\\\"(.+)\\\"\\)");
    /**
     * Order matters, because the parsers stop at the first pattern that finds a match. An IN list
     * beats "= ?", which beats "= digits", which beats "= non-digits".
     */
    private static final Pattern[] POSITIVE_SELECTION_PATTERNS = new Pattern[] {
            IN_REGEXP, ARGS_EQUAL_REGEXP, EQUAL_ID_REGEXP, EQUAL_STRING_REGEXP
    };
    /**
     * Used to parse NOT IN lists into ne selections. convToQueryConditionTrackWithTrackId
     * recognises this array by reference, not by content.
     */
    private static final Pattern[] NEGATIVE_SELECTION_PATTERNS = new Pattern[] {
            NOT_IN_REGEXP
    };

    /**
     * Marks a missing id. getTargetIds returns {INVALID_ID} when it parses nothing, and callers
     * skip this value.
     */
    private static final int INVALID_ID = -1;
    /**
     * Sentinel passed by query so that executeQuery leaves the condition's window width unset.
     */
    private static final int INVALID_CURSOR_WINDOW_WIDTH = -1;
    /**
     * setPlayed writes this value into play_count, so the stored count becomes 1 instead of being
     * incremented.
     */
    private static final int PLAYED = 1;
    /**
     * Appended to a column name to form the prefix that getIdFromString cuts off. "album_id = " is
     * 11 characters long.
     */
    private static final String WHERE = " = ";

    // Codes returned by GenieConvertUtil.uriMatch
    private static final int AUDIOS = 0;
    private static final int AUDIO_ALBUMS = 1;
    private static final int ARTISTS = 2;
    private static final int GENRES = 3;
    private static final int AUDIO_ALBUM_YEAR_ID_ALL = 4;
    private static final int AUDIO_ALBUM_RECENT_ID_ALL = 5;
    private static final int PLAYLISTS = 6;
    private static final int ALBUMS_ID = 8;
    private static final int ARTISTS_ID = 9;
    private static final int PLAYLISTS_ID = 10;
    private static final int AUDIOS_ID = 100;
    /**
     * openInputStream serves this code from the album's cover-art blob, and delete uses it to
     * write null cover art onto the album's tracks.
     */
    private static final int AUDIO_ALBUMART_ID = 200;
    private static final int SYNC_LYRIC = 210;
    private static final int AUDIO_ARTISTS_ID_ALBUM = 220;
    private static final int PLAYLIST_MEMBERS = 300;
    private static final int VIDEOS = 1000;
    private static final int GENRES_ID_MEMBERS = 1006;
    private static final int GENRES_ID_MEMBER = 1007;
    private static final int VIDEOS_ID = 1100;
    private static final int AUDIO_INFO = 10000;
    private static final int AUDIO_INFO_ID = 10001;
    private static final int ALBUMS_YOMI = 10002;
    private static final int ARTISTS_YOMI = 10003;
    private static final int ARTIST_FACE = 10004;
    private static final int SMFMF_INFO_ID = 10005;

    /**
     * Every store-side read and write goes through this client. The conditions built in this class
     * target Constant.Volume.DEFAULT.
     */
    private MediaDatabaseClient mClient;

    /**
     * Created once in the constructor and returned unchanged by getCapability.
     */
    private Capability mCapability;

    /**
     * Constructor
     *
     * @param context context
     */
    public GenieContentResolverWrapper(Context context) {
        // The platform resolver goes to the base class and serves every URI that uriMatch reports
        // as -1.
        super(context.getContentResolver());
        mClient = new MediaDatabaseClient(context);
        mCapability = new GenieCapability();
    }

    @Override
    public Capability getCapability() {
        return mCapability;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Passes the -1 sentinel so the QueryCondition keeps its default window width.
        return executeQuery(uri, projection, selection, selectionArgs, sortOrder, INVALID_CURSOR_WINDOW_WIDTH);
    }

    @Override
    public Cursor queryWithSetCursorWindowWidth(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, int width) {
        // Same path as query, except that any width other than -1 is set on the QueryCondition
        // before the query runs.
        return executeQuery(uri, projection, selection, selectionArgs, sortOrder, width);
    }

    @Override
    public InputStream openInputStream(Uri uri)
            throws FileNotFoundException {
        if (uri == null) {
            throw new IllegalArgumentException();
        }

        InputStream result = null;
        // Album art and track cover art come from CoverArt metadata. Sync-lyric URIs give null,
        // smfmf URIs read smfmf metadata, and every other code, including -1, goes to the platform
        // resolver.
        int ret = GenieConvertUtil.uriMatch(uri);
        if (ret == AUDIO_ALBUMART_ID) {
            // The album id is the URI text after ALBUM_ART_URI and its slash. If the album has no
            // cover art, result stays null.
            CoverArt coverart = getCoverart(Long.valueOf(uri.toString().substring(ALBUM_ART_URI.length() + 1)));
            if (coverart != null) {
                result = coverart.getRawDataInputStream();
            }
        } else if (ret == AUDIOS_ID) {
            String uriBase = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/";
            // The track id is the text after the media URI and its slash. Integer.valueOf throws
            // NumberFormatException on a non-numeric suffix.
            int id = Integer.valueOf(uri.toString().substring(uriBase.length()));
            try {
                // Cover art is read here per track id, unlike the album branch, which goes through
                // the album's blob.
                CoverArt coverart = (CoverArt)mClient.getRichMetadata(Constant.Volume.DEFAULT, id, "coverart", CoverArt.class);
                if (coverart != null) {
                    result = coverart.getRawDataInputStream();
                }
            } catch (MediaDatabaseException e) {
                    throw new IllegalArgumentException("invalid parameter for openInputStream");
                }
        } else if (ret == SYNC_LYRIC) {
            // no stream is provided for sync lyrics
        } else if (ret == SMFMF_INFO_ID) {
            String uriBase = MediaExtraStore.SmfmfInfo.EXTERNAL_CONTENT_URI + "/";
            // A null limitBase makes getIdFromUri parse everything after the smfmf base URI.
            int id = getIdFromUri(uri, uriBase, null);
            try {
                Smfmf smfmf = (Smfmf)mClient.getRichMetadata(Constant.Volume.DEFAULT, id, "smfmf", Smfmf.class);
                if (smfmf != null) {
                    result = smfmf.getInputStream();
                }
            } catch (MediaDatabaseException e) {
                throw new IllegalArgumentException("invalid parameter for openInputStream");
            }
        } else {
            // Unrecognised URIs are opened by the platform resolver, which can throw
            // FileNotFoundException.
            result = getContentResolver().openInputStream(uri);
        }

        return result;
    }

    /**
     * Writes album_yomi into album_sortstr of every track in album_id. If a key is missing,
     * getAsLong returns null, and unboxing that into a long throws NullPointerException.
     */
    private void insertAlbumYomi(ContentValues values) {
        long albumId = values.getAsLong("album_id");
        insertYomiInternal(values.getAsString("album_yomi"),
                "album_sortstr",
                SmartConditionFactory.createQueryConditionAudioAlbumMediaList(Constant.Volume.DEFAULT, albumId));
    }

    /**
     * Writes artist_yomi into artist_sortstr of every track of artist_id. A missing artist_id key
     * fails when the null is unboxed.
     */
    private void insertArtistYomi(ContentValues values) {
        long artistId = values.getAsLong("artist_id");
        insertYomiInternal(values.getAsString("artist_yomi"),
                "artist_sortstr",
                SmartConditionFactory.createQueryConditionAudioArtistMediaList(Constant.Volume.DEFAULT, artistId));
    }

    /**
     * Queries the track ids that condition matches, then sends one update per id setting
     * columnName to value. A query failure throws before any update. An update failure part-way
     * leaves the earlier tracks changed, and the finally block still closes the cursor.
     */
    private void insertYomiInternal(String value, String columnName, QueryCondition condition) {
        Cursor cursor = null;
        try {
            cursor = mClient.query(condition, new String[] {
                    MediaStore.Audio.Media._ID
            });
        } catch (MediaDatabaseException e) {
            throw new IllegalArgumentException("Database error");
        }

        ContentValues values = new ContentValues();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        long id = cursor.getLong(cursor.getColumnIndex("_id"));

                        UpdateCondition updateCondition = SmartConditionFactory.createUpdateCondition(Constant.Volume.DEFAULT, id);
                        // One ContentValues is reused for every row, so it is cleared before each
                        // put.
                        values.clear();
                        values.put(columnName, value);
                        try {
                            mClient.update(updateCondition, values);
                        } catch (MediaDatabaseException e) {
                            throw new IllegalArgumentException("Database error");
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
    }

    @Override
    public Uri insert(Uri url, ContentValues initialValues) {
        // Handles playlists, playlist members, album and artist yomi, and artist face codes. Only
        // the playlist branch and the platform fall-through return a URI; the other branches
        // return null.
        int ret = GenieConvertUtil.uriMatch(url);
        Uri result = null;
        if (ret == PLAYLISTS) {
        // A new playlist gets only a title, copied from MediaStore's playlist NAME value.
        InsertCondition condition = BaseConditionFactory.createInsertConditionPlaylist(Constant.Volume.DEFAULT);
        ContentValues values = new ContentValues();
        values.put("title", initialValues.getAsString(MediaStore.Audio.Playlists.NAME));

        long result_id;
        try {
            result_id = mClient.insert(condition, values);
            // The returned URI is the MediaStore playlists URI plus the new id; id 15 gives
            // ".../audio/playlists/15".
            result = Uri.withAppendedPath(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, (Long.valueOf(result_id)).toString());
        } catch (MediaDatabaseException e) {
            throw new IllegalArgumentException("invalid parameter for insert");
        }
        } else if (ret == PLAYLIST_MEMBERS) {
            String uriBase = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI + "/";
            String limitBase = "/members";
            // The playlist id is the text between the playlists URI plus slash and "/members", so
            // ".../playlists/4/members" gives 4.
            int id = getIdFromUri(url, uriBase, limitBase);
            InsertCondition condition = BaseConditionFactory.createInsertConditionIntoPlaylist(Constant.Volume.DEFAULT,
                    id);
            ContentValues values = new ContentValues();

            // The audio id is stored under the member _id key. A missing audio_id key makes
            // getAsInteger return null, and unboxing it into an int throws.
            int audioId = initialValues.getAsInteger(MediaStore.Audio.Playlists.Members.AUDIO_ID);
            if (audioId != INVALID_ID) {
                values.put(MediaStore.Audio.Playlists.Members._ID, Integer.valueOf(audioId));
            }
            try {
                mClient.insert(condition, values);
            } catch (MediaDatabaseException e) {
                throw new IllegalArgumentException("invalid parameter for insert");
            }
            // After the insert, a play_order other than -1 is applied by updatePlaylistMember,
            // which finds the new member row by its audio id.
            Integer playOrder = initialValues.getAsInteger(MediaStore.Audio.Playlists.Members.PLAY_ORDER);
            if (playOrder != null && playOrder != INVALID_ID) {
                updatePlaylistMember(id, audioId, initialValues);
            }
        } else if (ret == ALBUMS_YOMI) {
            insertAlbumYomi(initialValues);
        } else if (ret == ARTISTS_YOMI) {
            insertArtistYomi(initialValues);
        } else if (ret == ARTIST_FACE) {
            Integer posX = initialValues.getAsInteger("pos_x");
            Integer posY = initialValues.getAsInteger("pos_y");
            Integer height = initialValues.getAsInteger("height");
            Integer width = initialValues.getAsInteger("width");
            // The artist id is the URI's last path segment. addFaceInfo stores the position and
            // size on that artist's first track.
            addFaceInfo(posX, posY, height, width, Long.parseLong(url.getLastPathSegment()));
        } else {
            // Any other code, including -1, is inserted through the platform resolver and returns
            // its URI.
            result = getContentResolver().insert(url, initialValues);
        }

        return result;
    }

    @Override
    public int delete(Uri url, String where, String[] whereArgs) {
        // For recognised codes, result adds up the delete counts from the client; a branch that
        // deletes nothing returns 0.
        int ret = GenieConvertUtil.uriMatch(url);
        int result = 0;
        if (ret == PLAYLIST_MEMBERS) {
            String uriBase = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI + "/";
            String limitBase = "/members";
            int id = getIdFromUri(url, uriBase, limitBase);
            // An empty or null where clears the whole playlist.
            if (TextUtils.isEmpty(where)) {
                clearPlaylistMembers(id);
            } else if (where.startsWith(MediaStore.Audio.Playlists.Members.AUDIO_ID)) {

                // whereArgs are not passed, so only literal ids are parsed; a "?" becomes
                // INVALID_ID. Each audio id is mapped to its member row in this playlist, and that
                // row is deleted.
                int[] audioIdArray = getTargetIds(MediaStore.Audio.Playlists.Members.AUDIO_ID, where,
                        null, POSITIVE_SELECTION_PATTERNS);

                int trackId;
                for (int audioId : audioIdArray) {
                    trackId = getTrackIdInPlaylist(audioId, id);
                    if (trackId != INVALID_ID) {
                        result += deleteId(trackId);
                    }
                }
            } else if (where.startsWith(MediaStore.Audio.Playlists.Members._ID)) {
                // Here _id values are member row ids, so they are deleted directly without a
                // lookup.
                int[] idArray = getTargetIds(MediaStore.Audio.Playlists.Members._ID, where,
                        null, POSITIVE_SELECTION_PATTERNS);

                for (int ids : idArray) {
                    if (ids != INVALID_ID) {
                        result += deleteId(ids);
                    }
                }
            } else if (where.startsWith(MediaStore.Audio.Playlists.Members.PLAYLIST_ID)) {
                // Only the first parsed playlist id is used, and that playlist is emptied. result
                // stays 0 for this form.
                int[] idArray = getTargetIds(MediaStore.Audio.Playlists.Members.PLAYLIST_ID, where,
                        null, POSITIVE_SELECTION_PATTERNS);

                if (idArray.length > 0 && idArray[0] != INVALID_ID) {
                    clearPlaylistMembers(idArray[0]);
                }
            }
        } else if (ret == AUDIOS) {
            // Track ids come from where and whereArgs. Each is removed through deleteId, and the
            // counts are summed.
            int [] ids = getTargetIds("_id", where, whereArgs, POSITIVE_SELECTION_PATTERNS);

            for (int id : ids) {
                if (id != INVALID_ID) {
                    result += deleteId(id);
                }
            }
        } else if (ret == PLAYLISTS_ID) {
            // The path segments of ".../external/audio/playlists/N" are external, audio, playlists
            // and N, so index 3 is the playlist id.
            result = deleteId(Integer.parseInt(url.getPathSegments().get(3)));
        } else if (ret == PLAYLISTS){
            int[] idArray = getTargetIds(MediaStore.Audio.Playlists._ID, where, whereArgs, POSITIVE_SELECTION_PATTERNS);

            for (int id : idArray) {
                if (id != INVALID_ID) {
                    result += deleteId(id);
                }
            }
        } else if (ret == AUDIO_ALBUMART_ID) {
            // Index 3 is the album id. Passing null blob data makes addAlbumArt write null cover
            // art onto every track of the album, and result stays 0.
            long albumId = Long.parseLong(url.getPathSegments().get(3));
            addAlbumArt(null, albumId);
        } else {
            // Unrecognised codes return the platform resolver's count directly.
            return getContentResolver().delete(url, where, whereArgs);
        }

        return result;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] initialValues) {
        // Only PLAYLIST_MEMBERS is handled. Any other code returns 0 without touching either
        // store.
        int ret = GenieConvertUtil.uriMatch(uri);
        int result = 0;
        ContentValues[] values;

        if (ret == PLAYLIST_MEMBERS) {
            String uriBase = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI + "/";
            String limitBase = "/members";
            int id = getIdFromUri(uri, uriBase, limitBase);

            // An empty array goes to the platform resolver instead of the client.
            if (initialValues.length != 0) {
                values = new ContentValues[initialValues.length];

                for (int i = 0; i < initialValues.length; i++) {
                    ContentValues value = new ContentValues();
                    Integer audidId = initialValues[i].getAsInteger(MediaStore.Audio.Playlists.Members.AUDIO_ID);
                    // audio_id is written as the member _id (a Long) and play_order as
                    // child_index. A missing key or a -1 value leaves that key out of the entry.
                    if (audidId != null && audidId != INVALID_ID) {
                        value.put(MediaStore.Audio.Playlists.Members._ID, Long.valueOf(audidId));
                    }
                    Integer playOrderPos = initialValues[i].getAsInteger(MediaStore.Audio.Playlists.Members.PLAY_ORDER);
                    if (playOrderPos != null && playOrderPos != INVALID_ID) {
                        value.put("child_index", playOrderPos);
                    }
                    values[i] = value;
                }
            } else {
                return getContentResolver().bulkInsert(uri, initialValues);
            }

            InsertCondition condition = SmartConditionFactory.createInsertConditionIntoPlaylist(Constant.Volume.DEFAULT,
                    id);
            // The OMIT_VERIFICATION option is set on the condition before the single bulk insert
            // call, whose count becomes the result.
            condition.addOption(InsertCondition.InsertOption.OMIT_VERIFICATION);
            try {
                result = mClient.bulkInsert(condition, values);
            } catch (MediaDatabaseException e) {
                throw new IllegalArgumentException("invalid parameter for bulkInsert. " + e.getError());
            }
        }

        return result;
    }

    @Override
    public void notifyChange(Uri url, ContentObserver observer) {

        // A recognised URI is first turned into the URI of its QueryCondition's resolver args.
        // This is the same translation registerContentObserver applies, so the notification
        // reaches observers registered through this class.
        int ret = GenieConvertUtil.uriMatch(url);
        if (ret == -1) {
            getContentResolver().notifyChange(url, observer);
        } else {
            QueryCondition.ResolverArgs args = convToQueryCondition(ret, url, null, null, null, null).createResolverArgs();
            getContentResolver().notifyChange(args.getUri(), observer);
        }
    }

    /**
     * Replaces the playlist's member list with an empty id array through a replace-playlist
     * update. A failure becomes IllegalStateException.
     */
    private void clearPlaylistMembers(int playlistId) {
        long[] idArray = new long[0];
        UpdateCondition condition = BaseConditionFactory.createReplacePlaylistUpdateCondition(Constant.Volume.DEFAULT,
                playlistId, idArray);
        try {
            ContentValues values = new ContentValues();
            mClient.update(condition, values);
        } catch (MediaDatabaseException e) {
            throw new IllegalStateException();
        }
    }

    /**
     * Finds the member row for audioId in the playlist, converts values to raw member columns and
     * updates that row. Returns -1 without updating when the audio id is not in the playlist;
     * otherwise it returns the client's update count.
     */
    private int updatePlaylistMember(int playlistId, int audioId, ContentValues values) {
        int memberId = getTrackIdInPlaylist(audioId, playlistId);
        if (memberId == INVALID_ID) {
            return INVALID_ID;
        }
        ContentValues newValues = GenieConvertUtil.convToRawContentValuesPlaylistMember(values);
        UpdateCondition condition = SmartConditionFactory.createUpdateCondition(Constant.Volume.DEFAULT,
                memberId);
        try {
            return mClient.update(condition, newValues);
        } catch (MediaDatabaseException e) {
            throw new IllegalStateException("Database error");
        }
    }

    @Override
    public void setPlayed(long id) {
        // Only play_count changes on the track. A database failure becomes IllegalStateException.
        UpdateCondition condition = SmartConditionFactory.createUpdateCondition(Constant.Volume.DEFAULT, id);
        ContentValues values = new ContentValues();
        values.put("play_count", Integer.valueOf(PLAYED));
        try {
            mClient.update(condition, values);
        } catch (MediaDatabaseException e) {
            throw new IllegalStateException("Database error");
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] selectionArgs) {
        // Code -1 goes to the platform resolver. For recognised codes result starts at -1, so a
        // code that matches none of the branches returns -1.
        int ret = GenieConvertUtil.uriMatch(uri);
        if (ret == -1) {
            return getContentResolver().update(uri, values, where, selectionArgs);
        }

        int result = -1;
        if ((ret == AUDIOS) || (ret == AUDIO_INFO)) {
            ContentValues convertedValue = GenieConvertUtil.convToRawContentValuesMedia(values);

            // Ids are parsed under the playlists _id name, which is also "_id". Each id gets the
            // same converted values, and the counts are summed.
            int[] ids = getTargetIds(MediaStore.Audio.Playlists._ID, where, selectionArgs, POSITIVE_SELECTION_PATTERNS);

            result = 0;
            for (int id : ids) {
                if (id != INVALID_ID) {
                    result += update(id, convertedValue);
                }
            }
        } else if (ret == PLAYLISTS) {
            // Playlist values are converted with the playlist column mapping, then applied per
            // parsed playlist id.
            ContentValues convertedValue = GenieConvertUtil.convToRawContentValuesPlaylist(values);

            int[] ids = getTargetIds(MediaStore.Audio.Playlists._ID, where, selectionArgs, POSITIVE_SELECTION_PATTERNS);

            result = 0;
            for (int id : ids) {
                if (id != INVALID_ID) {
                    result += update(id, convertedValue);
                }
            }
        } else if (ret == PLAYLIST_MEMBERS) {
            String uriBase = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI.toString() + "/";
            String limitBase = "/members";
            // The playlist id is taken from the URI path, and the member rows are chosen by the
            // audio ids in the selection.
            int id = getIdFromUri(uri, uriBase, limitBase);

            int[] audioIdArray = getTargetIds(MediaStore.Audio.Playlists.Members.AUDIO_ID, where,
                    selectionArgs, POSITIVE_SELECTION_PATTERNS);

            // result is reassigned for each audio id, so the return value is the count from the
            // last id handled, or -1 if there was none.
            for (int audioId : audioIdArray) {
                if (audioId != INVALID_ID) {
                    result = updatePlaylistMember(id, audioId, values);
                }
            }
        }

        return result;
    }

    @Override
    public boolean moveItem(long playlistId, int fromPosition, int toPosition) {
        // A -1 in any argument is rejected before the database is touched.
        if ((playlistId == -1) || (fromPosition == -1) || (toPosition == -1)) {
            throw new IllegalArgumentException("invalid parameter for moveItem");
        }
        UpdateCondition updateCondition = SmartConditionFactory.createMoveItemUpdateCondition(Constant.Volume.DEFAULT,
                playlistId, fromPosition, toPosition);

        ContentValues values = new ContentValues();

        try {
            // Returns true when the client's update count is non-zero.
            return mClient.update(updateCondition, values) != 0;
        } catch (MediaDatabaseException e) {
            throw new IllegalStateException("Database error");
        }
    }

    @Override
    public void registerContentObserver(Uri url, boolean notifyDescendents, ContentObserver observer) {

        // The URI is translated the same way as in notifyChange, so both refer to the same
        // observed URI.
        int ret = GenieConvertUtil.uriMatch(url);
        if (ret == -1) {
            getContentResolver().registerContentObserver(url, notifyDescendents, observer);
        } else {
            QueryCondition.ResolverArgs args = convToQueryCondition(ret, url, null, null, null, null).createResolverArgs();
            getContentResolver().registerContentObserver(args.getUri() ,notifyDescendents, observer);
        }
    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {
        // Observers are not tied to a URI, so no translation is needed here.
        getContentResolver().unregisterContentObserver(observer);
    }

    @Override
    public String getType(Uri uri) {

        // For a recognised code, the MIME type is the one the platform resolver reports for the
        // translated URI.
        int ret = GenieConvertUtil.uriMatch(uri);
        if (ret == -1) {
            return getContentResolver().getType(uri);
        } else {
            QueryCondition.ResolverArgs args = convToQueryCondition(ret, uri, null, null, null, null).createResolverArgs();
            return getContentResolver().getType(args.getUri());
        }
    }

    @Override
    public Lyric getSyncLyrics(int id){
        SyncLyric syncLyric;
        try {
            // Reads synclyric metadata for the track id and wraps it in GenieSyncLyric. Returns
            // null when the track has none.
            syncLyric = (SyncLyric)mClient.getRichMetadata(Constant.Volume.DEFAULT,
                    id, "synclyric", SyncLyric.class);
        } catch (MediaDatabaseException e) {
            throw new IllegalStateException("Database error");
        }

        if (syncLyric != null) {
            Lyric lyric = new GenieSyncLyric(syncLyric);
            return lyric;
        } else {
            return null;
        }
    }

    /**
     * Pulls integer ids for column out of a SQL-like where string. Returns {INVALID_ID} when where
     * is null, lacks column, or matches no pattern. Examples: "_id = 12" gives {12}, and "_id = ?"
     * with args {"9"} gives {9}. "_id IN (3, ?, 5)" with args {"a","8","b"} gives {3, 8, 5},
     * because the arg count equals the list size and index i is used. With any other arg count,
     * each "?" becomes INVALID_ID.
     */
    private int[] getTargetIds(String column, String where, String[] selectionArgs, Pattern[] patterns) {

        int[] result = new int[] {
            INVALID_ID
        };
        // contains is a plain substring test, so the column "_id" is also found inside "artist_id"
        // or "album_id".
        if ((where == null) || !where.contains(column) || (patterns == null)) {

            return result;
        }

        boolean args_null = (selectionArgs == null);

        for (Pattern pattern : patterns) {
            Matcher matcher = pattern.matcher(where);
            if (matcher.find()) {
                String group;
                // Each of these patterns has one group, so groupCount picks the captured value.
                if (matcher.pattern().equals(EQUAL_ID_REGEXP)) {
                    group = matcher.group(matcher.groupCount());
                    // Integer.parseInt throws NumberFormatException if the captured text is not an
                    // integer.
                    result = new int[] {
                        Integer.parseInt(group.trim())
                    };
                } else if (matcher.pattern().equals(ARGS_EQUAL_REGEXP)) {
                    if (args_null || (selectionArgs.length <= 0)) {
                        return result;
                    }
                    // Only selectionArgs[0] is read, even if the where string has several
                    // placeholders.
                    result = new int[] {
                        Integer.valueOf(selectionArgs[0])
                    };
                } else if ((matcher.pattern().equals(IN_REGEXP))
                        || ((matcher.pattern().equals(NOT_IN_REGEXP)))) {
                    group = matcher.group(matcher.groupCount());
                    String[] idArray = group.split(",");
                    // split on an empty string gives one empty element. The empty-group check
                    // therefore makes "IN ()" count as zero ids and keeps the sentinel.
                    int length = (!group.isEmpty()) ? idArray.length : 0;
                    // Placeholders are filled by position only when the arg count equals the list
                    // size.
                    boolean match = (!args_null && (selectionArgs.length == idArray.length));
                    if (length > 0) {
                        result = new int[length];
                        for (int i = 0; i < length; i++) {
                            String target = idArray[i].trim();
                            if (target.equals("?")) {
                                result[i] = (match) ? Integer.parseInt(selectionArgs[i]) : INVALID_ID;
                            } else {
                                result[i] = Integer.parseInt(target);
                            }
                        }
                    }
                }
                // Stops after the first pattern that finds a match, even when that pattern's
                // branch set nothing.
                break;
            }
        }

        return result;
    }

    /**
     * String version of getTargetIds, with the same checks and pattern order. It returns {null}
     * when nothing is found, and it trims only whitespace, so quotes stay. A where whose first
     * match is EQUAL_ID_REGEXP also returns {null}, because that pattern has no branch here.
     */
    private String[] getTargetStrings(String column, String where, String[] selectionArgs, Pattern[] patterns) {

        String[] result = new String[] {
                null
        };
        if ((where == null) || !where.contains(column) || (patterns == null)) {
            return result;
        }

        boolean args_null = (selectionArgs == null);
        for (Pattern pattern : patterns) {
            Matcher matcher = pattern.matcher(where);
            if (matcher.find()) {
                String group;
                if (matcher.pattern().equals(EQUAL_STRING_REGEXP)) {
                    group = matcher.group(matcher.groupCount());
                    result = new String[] {
                        group.trim()
                    };
                } else if (matcher.pattern().equals(ARGS_EQUAL_REGEXP)) {
                    if (args_null || (selectionArgs.length <= 0)) {
                        // The loop is left with the {null} result still in place when there are no
                        // arguments.
                        break;
                    }
                    result = new String[] {
                            selectionArgs[0]
                    };
                } else if ((matcher.pattern().equals(IN_REGEXP))
                        || ((matcher.pattern().equals(NOT_IN_REGEXP)))) {
                    group = matcher.group(matcher.groupCount());
                    String[] idArray = group.split(",");
                    int length = (!group.isEmpty()) ? idArray.length : 0;
                    boolean match = (!args_null && (selectionArgs.length == idArray.length));
                    if (length > 0) {
                        result = new String[length];
                        for (int i = 0; i < length; i++) {
                            String target = idArray[i].trim();
                            if (target.equals("?")) {
                                result[i] = (match) ? selectionArgs[i] : null;
                            } else {
                                result[i] = target;
                            }
                        }
                    }
                }
                break;
            }
        }

        return result;
    }

    private QueryCondition convToQueryConditionTrackWithTrackId(String where, String[] selectionArgs, Pattern[] patterns) {
        QueryCondition queryCondition = null;

        int[] targetIdArray = getTargetIds("_id", where, selectionArgs, patterns);

        // {INVALID_ID} alone means nothing was parsed. Null is returned so the caller can try the
        // next form. Each parsed id adds an eq selection on _id, or an ne selection for the
        // negative patterns.
        if (!((targetIdArray.length == 1) && (targetIdArray[0] == INVALID_ID))) {
            queryCondition = SmartConditionFactory.createQueryConditionAudioMediaList(Constant.Volume.DEFAULT);
            for (int id : targetIdArray) {
                // The array is compared by reference, so only NEGATIVE_SELECTION_PATTERNS itself
                // produces ne selections.
                if (patterns == NEGATIVE_SELECTION_PATTERNS) {
                    queryCondition.addSelection(Selection.ne("_id", String.valueOf(id)));
                } else {
                    queryCondition.addSelection(Selection.eq("_id", id));
                }
            }
        }

        return queryCondition;
    }

    /**
     * Picks one track condition by trying, in order, artist_id, album_id, _data, _id (equality or
     * IN) and _id NOT IN. The first one found decides, and the rest of the selection is ignored.
     * For example, "album_id = ?" with {"12"} gives album 12's track list. "_id NOT IN (4,5)"
     * gives all tracks with _id != 4 and _id != 5. _id comes last because "_id" also appears
     * inside "artist_id" and "album_id".
     */
    private QueryCondition convToQueryConditionTrack(Uri uri, String [] projection, String selection, String[] selectionArgs, String sortOrder) {

        QueryCondition queryCondition = null;

        if (selection == null) {
            queryCondition = SmartConditionFactory.createQueryConditionAudioMediaList(Constant.Volume.DEFAULT);
        } else {
            // Parse artist_id
            int[] artist_id = getTargetIds("artist_id", selection, selectionArgs, POSITIVE_SELECTION_PATTERNS);
            if (artist_id[0] != INVALID_ID) {
                queryCondition = SmartConditionFactory.createQueryConditionAudioArtistMediaList(Constant.Volume.DEFAULT, artist_id[0]);
            } else {
                // Parse album_id
                int[] album_id = getTargetIds("album_id", selection, selectionArgs, POSITIVE_SELECTION_PATTERNS);
                if (album_id[0] != INVALID_ID) {
                    queryCondition = SmartConditionFactory.createQueryConditionAudioAlbumMediaList(Constant.Volume.DEFAULT, album_id[0]);
                } else {
                    // Parse file name
                    String []fileName = getTargetStrings("_data", selection, selectionArgs, POSITIVE_SELECTION_PATTERNS);
                    if (fileName[0] != null) {
                        queryCondition = SmartConditionFactory.createQueryConditionMedia(Constant.Volume.DEFAULT, fileName[0]);
                    } else {
                        // Parse id
                        queryCondition = convToQueryConditionTrackWithTrackId(selection, selectionArgs, POSITIVE_SELECTION_PATTERNS);
                        if (queryCondition == null) {
                            // Parse not matched ids
                            queryCondition = convToQueryConditionTrackWithTrackId(selection, selectionArgs, NEGATIVE_SELECTION_PATTERNS);

                            // Parse Others
                            if (queryCondition == null) {

                                queryCondition = SmartConditionFactory.createQueryConditionAudioMediaList(Constant.Volume.DEFAULT);

                            }
                        }
                    }
                }
            }
        }

        return queryCondition;
    }

    /**
     * With artist_id in the selection, the album list of that artist is used. Any other
     * selection is not read, and all albums are listed.
     */
    private QueryCondition convToQueryConditionAlbum(Uri uri, String selection, String[] selectionArgs, String sortOrder) {

        QueryCondition queryCondition;
        if (selection == null) {
            queryCondition = SmartConditionFactory.createQueryConditionAudioAlbumList(Constant.Volume.DEFAULT);
        } else {
            // The artist id goes through the same pattern parse, so "artist_id = 3" lists the
            // albums of artist 3.
            int[] artist_id = getTargetIds("artist_id", selection, selectionArgs, POSITIVE_SELECTION_PATTERNS);
            if (artist_id[0] != INVALID_ID) {
                queryCondition = SmartConditionFactory.createQueryConditionAudioArtistAlbumList(Constant.Volume.DEFAULT, artist_id[0]);
            } else {
                queryCondition = SmartConditionFactory.createQueryConditionAudioAlbumList(Constant.Volume.DEFAULT);
            }
        }
        return queryCondition;
    }

    /**
     * Starts from the full artist list and adds an artist_id eq selection for each parsed _id.
     * Only when no id is found does it filter on the artist name.
     */
    private QueryCondition convToQueryConditionArtist(Uri uri, String selection, String[] selectionArgs, String sortOrder) {

        QueryCondition queryCondition = SmartConditionFactory.createQueryConditionAudioArtistList(Constant.Volume.DEFAULT);

        if (selection != null) {
            // "_id" also occurs inside "artist_id", so a selection written on artist_id passes the
            // column check here too.
            int[] artist_id_array = getTargetIds("_id", selection, selectionArgs, POSITIVE_SELECTION_PATTERNS);
            boolean select_artist_id = false;
            for (int artist_id : artist_id_array) {
                if (artist_id != INVALID_ID) {
                    queryCondition.addSelection(Selection.eq("artist_id", artist_id));
                    select_artist_id = true;
                }
            }

            if (!select_artist_id) {
                // A literal name keeps any quotes, since only whitespace is trimmed; a "?" takes
                // selectionArgs[0].
                String[] artist = getTargetStrings("artist", selection, selectionArgs, POSITIVE_SELECTION_PATTERNS);
                for (String artist_name : artist) {
                    if (artist_name != null) {
                        queryCondition.addSelection(Selection.eq("artist",
                                artist_name));
                    }
                }
            }
        }
        return queryCondition;
    }

    /**
     * Adds eq selections on _id for parsed ids, eq on title for parsed names, and ne on title for
     * names in a NOT IN list, all on one playlist-list condition. MediaStore's name column maps to
     * the raw title column.
     */
    private QueryCondition convToQueryConditionPlaylist(Uri uri, String selection, String[] selectionArgs, String sortOrder) {

        QueryCondition queryCondition = SmartConditionFactory.createQueryConditionAudioPlaylistList(Constant.Volume.DEFAULT);
        if (selection != null) {
            int[] id_array = getTargetIds("_id", selection, selectionArgs, POSITIVE_SELECTION_PATTERNS);
            for (int id : id_array) {
                if (id != INVALID_ID) {
                queryCondition.addSelection(Selection.eq("_id", id));
            }
        }

            String[] name_array = getTargetStrings("name", selection, selectionArgs, POSITIVE_SELECTION_PATTERNS);
            for (String name : name_array) {
                if (name != null) {
                    queryCondition.addSelection(Selection.eq("title", name));
                }
        }

            // For example, "name NOT IN ('a','b')" adds title != 'a' and title != 'b', with the
            // quotes kept.
            String[] not_name_array = getTargetStrings("name", selection, selectionArgs, NEGATIVE_SELECTION_PATTERNS);
            for (String name : not_name_array) {
                if (name != null) {
                    queryCondition.addSelection(Selection.ne("title", name));
            }
        }
        }
        return queryCondition;
    }

    private QueryCondition convToQueryConditionAudioInfo(Uri uri, String selection, String[] selectionArgs, String sortOrder) {

        // Starts from the full track list. The selection narrows it only by the first parsed _id
        // and the first parsed cleanup_flag, each as an eq selection.
        QueryCondition queryCondition = SmartConditionFactory.createQueryConditionAudioMediaList(Constant.Volume.DEFAULT);
        if (selection != null) {

            int[] id_array = getTargetIds("_id", selection, selectionArgs, POSITIVE_SELECTION_PATTERNS);
            if (id_array.length > 0 && id_array[0] != INVALID_ID) {
                queryCondition.addSelection(Selection.eq("_id", id_array[0]));
            }

            int[] flag_array = getTargetIds("cleanup_flag", selection, selectionArgs, POSITIVE_SELECTION_PATTERNS);
            if (flag_array.length > 0 && flag_array[0] != INVALID_ID) {
                queryCondition.addSelection(Selection.eq("cleanup_flag", flag_array[0]));
            }
        }

        return queryCondition;
    }

    /**
     * With a selection, the text must be exactly "album_id = " followed by the id, because
     * getIdFromString cuts the first 11 characters and parses the rest. "album_id = 25" gives 25,
     * while "album_id=25" leaves an empty string and throws NumberFormatException. The result is
     * null only when the id parsed is -1.
     */
    private QueryCondition convToQueryConditionAlbumYomi(Uri uri, String selection, String[] selectionArgs, String sortOrder) {

        QueryCondition queryCondition = null;
        if (selection == null) {
            queryCondition = SmartConditionFactory.createQueryConditionAudioAlbumList(Constant.Volume.DEFAULT);
        } else {
            int id = getIdFromString(selection, "album_id" + WHERE, null);
            if (id != INVALID_ID) {
                queryCondition = SmartConditionFactory.createQueryConditionAudioAlbumMediaList(Constant.Volume.DEFAULT, id);
            }
        }
        return queryCondition;
    }

    /**
     * Same fixed-prefix parse using "artist_id = ", which is 12 characters, and it returns the
     * artist's track list for that id.
     */
    private QueryCondition convToQueryConditionArtistYomi(Uri uri, String selection, String[] selectionArgs, String sortOrder) {
        QueryCondition queryCondition = null;
        if (selection == null) {
            queryCondition = SmartConditionFactory.createQueryConditionAudioArtistList(Constant.Volume.DEFAULT);
        } else {
            int id = getIdFromString(selection, "artist_id" + WHERE, null);
            if (id != INVALID_ID) {
                queryCondition = SmartConditionFactory.createQueryConditionAudioArtistMediaList(Constant.Volume.DEFAULT, id);
            }
        }
        return queryCondition;
    }

    /**
     * Only the first parsed name is used, as a like selection on genre. The text is passed as
     * parsed, with no wildcards added here.
     */
    private QueryCondition convToQueryConditionGenre(Uri uri, String selection, String[] selectionArgs, String sortOrder) {
        QueryCondition queryCondition = SmartConditionFactory.createQueryConditionAudioGenreList(Constant.Volume.DEFAULT);
        if (selection == null) {
            return queryCondition;
        }

        String[] name_array = getTargetStrings("name", selection, selectionArgs, POSITIVE_SELECTION_PATTERNS);
        String name = name_array[0];
        if (name != null) {
            queryCondition.addSelection(Selection.like("genre", name));
        }
        return queryCondition;
    }

    /**
     * Maps a uriMatch code to a QueryCondition. Codes without a branch, such as AUDIO_ALBUMART_ID
     * or SYNC_LYRIC, leave it null. Only AUDIOS and PLAYLIST_MEMBERS read DESC and LIMIT from
     * sortOrder. notifyChange, registerContentObserver, getType and getRawUri call it with null
     * selection just to get a target URI.
     */
    private QueryCondition convToQueryCondition(int ret, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        QueryCondition queryCondition = null;
        int id;
        if (ret == AUDIOS) {
            queryCondition = convToQueryConditionTrack(uri, projection, selection, selectionArgs, sortOrder);
            if (queryCondition != null) {
                // Both settings come from the same sortOrder string. "date_added DESC LIMIT 10"
                // sets a descending sort on the raw name of date_added and a limit of 10.
                queryCondition = setSortOrderDesc(ret, queryCondition, sortOrder);
                queryCondition = setLimit(ret, queryCondition, sortOrder);
            }
        } else if (ret == AUDIOS_ID) {
            // The track id is the text after the media URI and its slash.
            id = getIdFromUri(uri, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/", null);
            queryCondition = SmartConditionFactory.createQueryConditionMedia(Constant.Volume.DEFAULT, id);
        } else if (ret == ARTISTS) {
            queryCondition = convToQueryConditionArtist(uri, selection, selectionArgs, sortOrder);
        } else if (ret == AUDIO_ALBUMS) {
            queryCondition = convToQueryConditionAlbum(uri, selection, selectionArgs, sortOrder);
        } else if (ret == AUDIO_ARTISTS_ID_ALBUM) {
            // The artist id is the text between the artists URI plus slash and the first "/album".
            String uriBase = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI.toString() + "/";
            String limitBase = "/album";
            id = getIdFromUri(uri, uriBase, limitBase);
            queryCondition = SmartConditionFactory.createQueryConditionAudioArtistAlbumList(Constant.Volume.DEFAULT, id);
        } else if (ret == PLAYLIST_MEMBERS) {
            String uriBase = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI + "/";
            String limitBase = "/members";
            id = getIdFromUri(uri, uriBase, limitBase);
            queryCondition = SmartConditionFactory.createQueryConditionAudioPlaylistMediaList(Constant.Volume.DEFAULT, id);

            // Each literal or bound audio_id in the selection narrows the member list by
            // reference_id.
            int[] audioId = getTargetIds(MediaStore.Audio.Playlists.Members.AUDIO_ID, selection, selectionArgs, POSITIVE_SELECTION_PATTERNS);
            for (int aId : audioId) {
                if (aId != INVALID_ID) {
                    queryCondition.addSelection(Selection.eq("reference_id", aId));
                }
            }
            queryCondition = setSortOrderDesc(ret, queryCondition, sortOrder);
            queryCondition = setLimit(ret, queryCondition, sortOrder);
        } else if (ret == PLAYLISTS) {
            queryCondition = convToQueryConditionPlaylist(uri, selection, selectionArgs, sortOrder);
        } else if (ret == PLAYLISTS_ID) {
            queryCondition = SmartConditionFactory.createQueryConditionAudioPlaylistList(Constant.Volume.DEFAULT);
            // In ".../external/audio/playlists/N", path index 3 is the id. The albums and artists
            // branches below rely on the same position.
            queryCondition.addSelection(Selection.eq("_id", Integer.parseInt(uri.getPathSegments().get(3))));
        } else if (ret == ALBUMS_ID) {
            queryCondition = SmartConditionFactory.createQueryConditionAudioAlbumList(Constant.Volume.DEFAULT);
            queryCondition.addSelection(Selection.eq("album_id", Integer.parseInt(uri.getPathSegments().get(3))));
        } else if (ret == ARTISTS_ID) {
            queryCondition = SmartConditionFactory.createQueryConditionAudioArtistList(Constant.Volume.DEFAULT);
            queryCondition.addSelection(Selection.eq("artist_id", Integer.parseInt(uri.getPathSegments().get(3))));
        } else if (ret == GENRES) {
            queryCondition = convToQueryConditionGenre(uri, selection, selectionArgs, sortOrder);
        } else if (ret == GENRES_ID_MEMBERS) {
            String uriBase = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI + "/";
            String limitBase = "/members";
            id = getIdFromUri(uri, uriBase, limitBase);
            queryCondition = SmartConditionFactory.createQueryConditionAudioGenreMediaList(Constant.Volume.DEFAULT, id);
        } else if (ret == GENRES_ID_MEMBER) {
            // The track id lies between the media URI and "/genre", and the genre list is filtered
            // by _id equal to that id.
            String uriBase = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/";
            String limitBase = "/genre";
            id = getIdFromUri(uri, uriBase, limitBase);
            queryCondition = SmartConditionFactory.createQueryConditionAudioGenreList(Constant.Volume.DEFAULT);
            queryCondition.addSelection(Selection.eq("_id", id));
        } else if (ret == AUDIO_ALBUM_RECENT_ID_ALL) {
            QueryCondition queryCond = SmartConditionFactory.createQueryConditionAudioRecentAlbumList(Constant.Volume.DEFAULT, 0L);
            queryCondition = queryCond;
        } else if (ret == AUDIO_ALBUM_YEAR_ID_ALL) {
            QueryCondition queryCond = SmartConditionFactory.createQueryConditionAudioYearList(Constant.Volume.DEFAULT);
            queryCondition = queryCond;
        } else if (ret == VIDEOS) {
            queryCondition = SmartConditionFactory.createQueryConditionVideoMediaList(Constant.Volume.DEFAULT);
        } else if (ret == VIDEOS_ID) {
            id = getIdFromUri(uri, MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/", null);
            queryCondition = SmartConditionFactory.createQueryConditionMedia(Constant.Volume.DEFAULT, id);
        } else if(ret == ALBUMS_YOMI) {
            queryCondition = convToQueryConditionAlbumYomi(uri, selection, selectionArgs, sortOrder);
        } else if (ret == ARTISTS_YOMI) {
            queryCondition = convToQueryConditionArtistYomi(uri, selection, selectionArgs, sortOrder);
        } else if (ret == ARTIST_FACE) {
            // The artist id is the last path segment, and the condition lists that artist's
            // tracks.
            queryCondition = SmartConditionFactory.createQueryConditionAudioArtistMediaList(Constant.Volume.DEFAULT, Long.parseLong(uri.getLastPathSegment()));
        }else if (ret == AUDIO_INFO) {
            queryCondition = convToQueryConditionAudioInfo(uri, selection, selectionArgs, sortOrder);
        } else if (ret == AUDIO_INFO_ID) {
            queryCondition = SmartConditionFactory.createQueryConditionAudioMediaList(Constant.Volume.DEFAULT);
            // The id after the AudioInfo URI is parsed as an int and widened to long for the _id
            // selection.
            long mediaId = getIdFromUri(uri, MediaExtraStore.AudioInfo.EXTERNAL_CONTENT_URI + "/", null);
            queryCondition.addSelection(Selection.eq("_id", mediaId));
        } else if (ret == SMFMF_INFO_ID) {
            String uriBase = MediaExtraStore.SmfmfInfo.EXTERNAL_CONTENT_URI + "/";
            id = getIdFromUri(uri, uriBase, null);
            queryCondition = SmartConditionFactory.createQueryConditionMedia(Constant.Volume.DEFAULT, id);
        }

        return queryCondition;
    }

    /**
     * Maps each requested column through GenieConvertUtil.convToRawColumnName and drops the ones
     * that map to null. A null projection throws, so callers of query must name their columns.
     */
    private String[] convToRawProjection(int ret, String[] projection) {

        if (projection == null) {
            throw new IllegalArgumentException();
        }

        List<String> rawList = new ArrayList<String>();

        for (int i = 0; i < projection.length; i++) {
            String rawColumnName = GenieConvertUtil.convToRawColumnName(ret, projection[i]);

            if (rawColumnName != null) {
                // smfmf_versions expands into two state columns, which are placed just before
                // smfmf_versions itself.
                if (rawColumnName.equals("smfmf_versions")) {
                    rawList.add("smfmf_12tonev1_state");
                    rawList.add("smfmf_12tonev2_state");
                }

                rawList.add(rawColumnName);
            }
        }

        // Album and artist lists also get the matching sortstr column, appended at the end, when
        // some entry mapped to "album" or "artist".
        if (ret == AUDIO_ALBUMS) {
            if (rawList.contains("album")) {
                rawList.add("album_sortstr");
            }
        } else if (ret == ARTISTS) {
            if (rawList.contains("artist")) {
                rawList.add("artist_sortstr");
            }
        }

        String[] rawProjection = rawList.toArray(new String[0]);

        return rawProjection;
    }

    /**
     * Reads the album's cover-art blob from the first row of the album query. Returns null when
     * there is no cursor or no row, and a query failure becomes IllegalArgumentException.
     */
    private byte[] getCoverArtBlob(long id) {

        QueryCondition queryCondition = SmartConditionFactory.createQueryConditionAlbum(Constant.Volume.DEFAULT, id);

        Cursor cursor = null;
        try {
            cursor = mClient.query(queryCondition, ALBUM_ART_RAW_PROJ);
        } catch (MediaDatabaseException e) {
            throw new IllegalArgumentException("invalid parameter for getCoverArtBlob");
        }

        byte[] result = null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    result = cursor.getBlob(cursor.getColumnIndex("album_rep_media_coverart"));
                }
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    @Override
    public boolean hasAlbumArt(long albumId) {
        // True when a blob is found; the blob is not decoded.
        byte[] blob = getCoverArtBlob(albumId);
        return blob != null;
    }

    /**
     * Decodes the album blob into CoverArt through the client. Returns null when the album has no
     * blob.
     */
    private CoverArt getCoverart(long albumId) {
        CoverArt image = null;
        byte[] blob = getCoverArtBlob(albumId);
        if (blob != null) {
            image = (CoverArt) mClient.getRichMetadata(blob, CoverArt.class);
        }
        return image;
    }

    /**
     * Reads the artist_image blob from the first row of the artist query, with the same null and
     * exception rules as getCoverArtBlob.
     */
    private byte[] getArtistImageBlob(long id) {

        QueryCondition queryCondition = SmartConditionFactory.createQueryConditionArtist(Constant.Volume.DEFAULT, id);

        Cursor cursor = null;
        try {
            cursor = mClient.query(queryCondition, ARTIST_IMAGE_RAW_PROJ);
        } catch (MediaDatabaseException e) {
            throw new IllegalArgumentException("invalid parameter for getArtistImageBlob");
        }

        byte[] result = null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    result = cursor.getBlob(cursor.getColumnIndex("artist_image"));
                }
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    @Override
    public boolean hasArtistImage(long artistId){
        // True when an artist image blob is found; the blob is not decoded.
        byte[] blob = getArtistImageBlob(artistId);
        return blob != null;
    }

    /**
     * Builds a file-scheme URI whose path is the track's filepath column.
     */
    @Override
    public Uri getTrackUri(int id) {

        QueryCondition queryCondition = SmartConditionFactory.createQueryConditionMedia(Constant.Volume.DEFAULT, id);

        String[] projection = {
            "_id",
            "filepath"
        };

        Cursor cursor = null;
        try {
            cursor = mClient.query(queryCondition, projection);
        } catch (MediaDatabaseException e) {
            // A query error is only logged, so the method then returns null, just as when no row
            // is found.
            Log.e("MediaProxyContent", "query error in getTrackUri");
        }
        Uri result = null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    String filepath = cursor.getString(cursor.getColumnIndex("filepath"));
                    Uri.Builder uriBuilder = new Uri.Builder();
                    uriBuilder.path(filepath);
                    uriBuilder.scheme("file");
                    result = uriBuilder.build();
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    @Override
    public String getColumnName(String AOSPColumnName) {
        // Maps a MediaStore column name to the raw media column name of the store.
        return GenieConvertUtil.convToMediaRawColumnName(AOSPColumnName);
    }

    @Override
    public Uri getRawUri(Uri uri) {
        if (uri == null) {
            throw new IllegalArgumentException("uri cannot be null");
        }

        // Code -1 returns the input unchanged. A recognised code returns the URI of its
        // QueryCondition's resolver args.
        int id = GenieConvertUtil.uriMatch(uri);
        if (id == -1) {
            return uri;
        }

        QueryCondition.ResolverArgs args =
                convToQueryCondition(id, uri, null, null, null, null).createResolverArgs();

        return args.getUri();
    }

    /**
     * Cuts the id out of the URI text between uriBase and the first occurrence of limitBase, or up
     * to the end when limitBase is null. ".../playlists/4/members" with base ".../playlists/" and
     * limit "/members" gives 4. If limitBase is absent, indexOf returns -1 and substring throws
     * StringIndexOutOfBoundsException.
     */
    private static int getIdFromUri(Uri uri, String uriBase, String limitBase) {
        String target = uri.toString();
        String strId = target.substring((uriBase != null) ? uriBase.length() : 0,
                (limitBase != null) ? target.indexOf(limitBase) : target.length());
        return Integer.valueOf(strId);
    }

    /**
     * Same cut-and-parse as getIdFromUri, applied to a plain string. It relies on the string
     * starting with exactly uriBase.
     */
    private static int getIdFromString(String string, String uriBase, String limitBase) {
        return Integer.valueOf(string.substring((uriBase != null) ? uriBase.length() : 0,
                (limitBase != null) ? string.indexOf(limitBase) : string.length()));
    }

    @Override
    public boolean isPlaylistUserCreated(long id) {
        if (id == -1) {
            return false;
        }
        // The URI is built only so that convToQueryCondition can read the id at path index 3 for
        // the PLAYLISTS_ID branch.
        Uri uri = Uri.withAppendedPath(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                String.valueOf(id));
        String[] projection = new String[] {
                "playlist_type"
        };
        // An id of -1 and a missing row both give false, and a query failure becomes
        // IllegalStateException.
        QueryCondition queryCondition = convToQueryCondition(PLAYLISTS_ID, uri, null, null, null, null);
        Cursor cursor;
        try {
            cursor = mClient.query(queryCondition, projection);
        } catch (MediaDatabaseException e1) {
            throw new IllegalStateException("Database error");
        }
        if (cursor == null) {
            return false;
        }
        try {
            if (cursor.moveToFirst()) {
                int type = cursor.getInt(cursor.getColumnIndex("playlist_type"));
                // 6 is the type of a user-created playlist
                if (type == 6) {
                    return true;
                }
            }
        } finally {
            cursor.close();
        }

        return false;
    }

    /**
     * Writes one CoverArt onto every track of the album; null blob data writes null for each. The
     * first failed write throws IllegalArgumentException, and tracks written before it stay
     * changed.
     */
    @Override
    public void addAlbumArt(byte[] blobdata, long albumId) {
        QueryCondition queryCondition = SmartConditionFactory.createQueryConditionAudioAlbumMediaList(Constant.Volume.DEFAULT, albumId);
        Cursor cursor;
        try {
            cursor = mClient.query(queryCondition, new String[] {
                    MediaStore.Audio.Media._ID
            });
        } catch (MediaDatabaseException e) {
            throw new IllegalArgumentException("Database error");
        }
        CoverArt aart;
        aart = null;
        if (blobdata != null) {
            aart = RichMetadataFactory.createCoverArt(blobdata);
        }
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        long id = cursor.getLong(cursor.getColumnIndex("_id"));
                        try {
                            mClient.setRichMetadata(Constant.Volume.DEFAULT, id, "coverart", aart);
                        } catch (MediaDatabaseException e) {
                            throw new IllegalArgumentException("Database error");
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * A read failure counts as no existing data. Otherwise the new data is merged with the old via
     * newSmfmfData.merge(old), and the result replaces it. The id is passed where the other
     * rich-metadata calls pass a media id.
     */
    @Override
    public void addSmfmfData(byte[] blobdata, long albumId) {
        Smfmf oldSmfmfData;
        try {
            oldSmfmfData = (Smfmf)mClient.getRichMetadata(Constant.Volume.DEFAULT,
                albumId, "smfmf", Smfmf.class);
        } catch (MediaDatabaseException e) {
            oldSmfmfData = null;
        }

        Smfmf newSmfmfData = RichMetadataFactory.createSmfmf(blobdata);
        if (oldSmfmfData != null) {
            newSmfmfData = newSmfmfData.merge(oldSmfmfData);
        }
        try {
            mClient.setRichMetadata(Constant.Volume.DEFAULT,
                    albumId, "smfmf", newSmfmfData);
        } catch (MediaDatabaseException e) {
            throw new IllegalArgumentException("Database error");
        }
    }

    @Override
    public void addGenre(String genreName, long id) {
        ContentValues values = new ContentValues();
        values.put("genre", genreName);

        // Overwrites only the genre column of the single media id.
        UpdateCondition condition = SmartConditionFactory.createUpdateCondition(Constant.Volume.DEFAULT, id);
        try {
          mClient.update(condition, values);
        } catch (MediaDatabaseException e) {
            throw new IllegalArgumentException("Database error");
        }
    }

    /**
     * The image is stored on the artist's first track only. With no track nothing is stored, and
     * write failures are swallowed.
     */
    @Override
    public void addArtistImage(byte[] blobdata,long artistId) {
        long id = getFirstMediaIdInArtist(artistId);
        if (id != INVALID_ID) {
            CoverArt artistimage = RichMetadataFactory.createCoverArt(blobdata);
            try {
                mClient.setRichMetadata(Constant.Volume.DEFAULT, id, "artist_image", artistimage);
            } catch (MediaDatabaseException e) {
                // failure to store the artist image is ignored
            }
        }
    }

    /**
     * Same as the byte-array overload, but the CoverArt is built from the URL string.
     */
    @Override
    public void addArtistImage(String url,long artistId) {
        long id = getFirstMediaIdInArtist(artistId);
        if (id != INVALID_ID) {
            CoverArt artistimage = RichMetadataFactory.createCoverArt(url);
            try {
                mClient.setRichMetadata(Constant.Volume.DEFAULT, id, "artist_image", artistimage);
            } catch (MediaDatabaseException e) {
                // failure to store the artist image is ignored
            }
        }
    }

    /**
     * Scans the playlist's members for the first row whose reference_id equals audioId and returns
     * that row's _id. Returns -1 when playlistId is -1 or no row matches. The scan runs once per
     * audio id in delete.
     */
    private int getTrackIdInPlaylist(int audioId, int playlistId) {
        int trackId = INVALID_ID;
        if (playlistId == INVALID_ID) {
            return trackId;
        }

        QueryCondition condition = SmartConditionFactory.createQueryConditionAudioPlaylistMediaList(Constant.Volume.DEFAULT,
                playlistId);
        Cursor cursor;
        try {
            cursor = mClient.query(condition,  PROJECTION_FOR_TRACK_ID_IN_PLAYLIST);
        } catch (MediaDatabaseException e) {
            throw new IllegalStateException("Database error");
        }
        if (cursor != null) {
            try {
                // On an empty cursor, moveToFirst leaves it after the last row, so the loop body
                // never runs.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    if (cursor.getLong(cursor.getColumnIndex("reference_id")) == audioId) {
                        trackId = cursor.getInt(cursor.getColumnIndex("_id"));
                        break;
                    }
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }

        return trackId;
    }

    /**
     * Deletes by id through SmartConditionFactory and returns the client's count. delete uses it
     * for tracks, playlists and playlist members alike.
     */
    private int deleteId(int id) {
        DeleteCondition condition = SmartConditionFactory.createDeleteCondition(Constant.Volume.DEFAULT, id);
        try {
            return mClient.delete(condition);
        } catch (MediaDatabaseException e) {
            throw new IllegalStateException("Database error");
        }
    }

    /**
     * Private overload keyed by media id, separate from the public update that takes a Uri. A
     * failure becomes IllegalStateException.
     */
    private int update(long id, ContentValues values) {
        UpdateCondition updateCondition = SmartConditionFactory.createUpdateCondition(Constant.Volume.DEFAULT, id);
        try {
            return mClient.update(updateCondition, values);
        } catch (MediaDatabaseException e) {
            throw new IllegalStateException("Database error");
        }
    }

    /**
     * Returns the first track id of the artist, or -1 on a query failure, no cursor or no rows.
     */
    private long getFirstMediaIdInArtist(long artistId) {
        long id = INVALID_ID;
        QueryCondition condition = SmartConditionFactory.createQueryConditionAudioArtistMediaList(Constant.Volume.DEFAULT, artistId);
        Cursor cursor = null;

        try {
            cursor = mClient.query(condition, PROJECTION_ID);
        } catch (MediaDatabaseException e) {
            // treated as no media found
        }

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    id = cursor.getLong(cursor.getColumnIndex("_id"));
                }
            } finally {
                cursor.close();
            }
        }

        return id;
    }

    /**
     * Only the first column followed by DESC is used, and it replaces the condition's sort order
     * with that raw column descending. Ascending columns and other columns are not read.
     */
    private QueryCondition setSortOrderDesc(int ret, QueryCondition condition, String sortOrder) {
        if (TextUtils.isEmpty(sortOrder)) {
            return condition;
        }
        Matcher matcher = DESC_REGEXP.matcher(sortOrder);
        if (matcher.find()) {
            String group = matcher.group(matcher.groupCount());

            if (!TextUtils.isEmpty(group)) {
                String column = GenieConvertUtil.convToRawColumnName(ret, group);
                SortOrder sort = new SortOrder();
                sort.add(column, SortOrder.Order.DESCEND);
                condition.setSortOrder(sort);
            }
        }

        return condition;
    }

    /**
     * "title LIMIT 25" sets limit 25. Lowercase "limit" does not match, and the condition is left
     * as is.
     */
    private QueryCondition setLimit(int ret, QueryCondition condition, String sortOrder) {
        if (TextUtils.isEmpty(sortOrder)) {
            return condition;
        }

        Matcher matcher = LIMIT_REGEXP.matcher(sortOrder);
        if (matcher.find()) {

            String group = matcher.group(matcher.groupCount());

            if (!TextUtils.isEmpty(group)) {
                condition.setLimit(Integer.valueOf(group.trim()));
            }
        }

        return condition;
    }

    /**
     * Execute query.
     *
     * @param uri the URI to query
     * @param projection projection
     * @param selection selection
     * @param selectionArgs selctionArgs
     * @param sortOrder sortOrder
     * @param windowWidth windowWidth
     * @return Cursor the result
     */
    private Cursor executeQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, int windowWidth) {
        if (uri == null) {
            throw new IllegalArgumentException("uri cannot be null");
        }

        // Code -1 queries the platform resolver with the caller's arguments unchanged.
        int ret = GenieConvertUtil.uriMatch(uri);
        if (ret == -1) {
            return getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
        }

        QueryCondition queryCondition = convToQueryCondition(ret, uri, projection, selection, selectionArgs, sortOrder);
        GenieCursor cursor = null;

        if (windowWidth != INVALID_CURSOR_WINDOW_WIDTH) {
            queryCondition.setWindowWidth(windowWidth);
        }

        // The raw projection comes from the caller's projection, which getUnknownInfo later scans
        // for a replace(...) entry.
        String[] rawProjection = convToRawProjection(ret, projection);
        try {
            Cursor rawCursor = mClient.query(queryCondition, rawProjection);
            if (rawCursor != null) {
                GenieCursor.UnknownInfo unknownInfo = getUnknownInfo(ret, projection, rawCursor);
                // The raw cursor is wrapped with the match code and any replace(...) info, which
                // may be null. A null raw cursor leaves the result null.
                cursor = new GenieCursor(ret, rawCursor, unknownInfo);
            }
        } catch (MediaDatabaseException e) {
            throw new IllegalArgumentException("invalid parameter for query");
        }

        return cursor;
    }

    /**
     * Face fields go on the artist's first track, and the method does nothing when the artist has
     * no tracks. Null arguments are left out of the update.
     */
    private void addFaceInfo(Integer posX, Integer posY, Integer height, Integer width, long artistId) {
        long mediaId = getFirstMediaIdInArtist(artistId);
        if (mediaId == -1) {
            return;
                }

        ContentValues values = new ContentValues();
        if(posX != null){
            values.put("artist_facex", posX);
        }
        if(posY != null){
            values.put("artist_facey", posY);
        }
        if (height != null) {
            values.put("artist_faceh", height);
        }
        if (width != null) {
            values.put("artist_facew", width);
        }
        update(mediaId, values);
    }

    @Override
    public Cursor getNeverPlayedPlaylistCursor(long id, String[] projection) {

        // Lists tracks whose play_count is 0 or null. The projection reaches the client without
        // raw-name conversion, and the cursor is returned unwrapped.
        QueryCondition queryCondition = SmartConditionFactory.createQueryConditionAudioMediaList(Constant.Volume.DEFAULT);
        queryCondition.addSelection(Selection.eq("play_count", 0)
                .or(Selection.isNull("play_count")));
        Cursor result = null;
        try {
            result = mClient.query(queryCondition, projection);
        } catch (MediaDatabaseException e) {
            throw new IllegalStateException("Database error");
        }
        return result;
    }

    /**
     * Walks the cursor from its first row, reading _id and _data per row. With a listener,
     * onDeleted or onFailed is called for every row; without one, every track is tried. A track
     * under AAD_FILE_PATH counts as failed.
     */
    @Override
    public void removeTracks(Cursor cursor, RemoveListener listener) {
        if (cursor == null) {
            throw new IllegalArgumentException("null tracks cursor is not allowed");
        }
        if (cursor.moveToFirst()) {
            int index;
            int id;
            String path;

            do {
                index = cursor.getColumnIndex("_id");
                id = cursor.getInt(index);

                path = cursor.getString(cursor.getColumnIndex("_data"));
                if (listener != null) {
                    // && short-circuits, so removeTrack runs only after filter accepts the id.
                    boolean removed = (listener.filter(id) && removeTrack(id, path));
                    if (removed) {
                        listener.onDeleted(id);
                    } else {
                        listener.onFailed(id);
                    }
                } else {
                    removeTrack(id, path);
                }
            } while (cursor.moveToNext());
        }
    }

    private boolean removeTrack(long id, String path) {
        if (path.startsWith(AAD_FILE_PATH)) {
            return false;
        }
        DeleteCondition condition = BaseConditionFactory.createDeleteCondition(
                Constant.Volume.DEFAULT, id);
        // The delete option removes both the database entry and the media file. The method returns
        // true once the call returns, whatever count it reports.
        condition.setDeleteOption(DeleteCondition.DeleteOption.DBENTRY_AND_MEDIAFILE);
        try {
            mClient.delete(condition);
        } catch (MediaDatabaseException e) {
            throw new IllegalArgumentException("invalid parameter. " + e.getError());
        }
        return true;
    }

    /**
     * Uses the first projection entry shaped like replace(col, "x", "y") and converts col to its
     * raw name. For example, replace(album, "a", "b") gives the column album and the text b.
     * Returns null when no entry has that shape.
     */
    private GenieCursor.UnknownInfo getUnknownInfo(int ret, String[] projection, Cursor cursor) {
        GenieCursor.UnknownInfo unknownInfo = null;

        String column = null;
        String unknownStr = null;
        for (String proj : projection) {
            Matcher matcher = UNKNOWN_REGEXP.matcher(proj);
            if (matcher.find()) {
                column = matcher.group(1);
                unknownStr = matcher.group(2);
                break;
            }
        }

        if ((column != null) && (unknownStr != null)) {
            column = GenieConvertUtil.convToRawColumnName(ret, column);
            // The index is looked up in the raw cursor, and getColumnIndex gives -1 when the raw
            // column was not projected.
            int index = cursor.getColumnIndex(column);
            unknownInfo = new GenieCursor.UnknownInfo(unknownStr, index);
        }

        return unknownInfo;
    }

    @Override
    public boolean isArtistAlbumSortedByYomi() {
        // Constant true for this store; no data is checked.
        return true;
    }

    @Override
    public boolean isTitleSortedByYomi() {
        // Constant true for this store; no data is checked.
        return true;
    }
}
