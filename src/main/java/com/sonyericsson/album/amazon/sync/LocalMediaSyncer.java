/*
 * Keeps the local_medias table in step with the media store's images and videos, storing each
 * file's metadata and an MD5 hex hash of its content. The three public entry points (full sync,
 * new-media-only sync and single-item sync) all read the existing local_id to media_date_modified
 * map first, query the media store, and hand each row to writeMedia, which inserts or updates it
 * and recomputes the hash only when needed. Rows are deleted through deleteMedia, and every
 * provider RemoteException is rethrown as a SyncException with SyncError.UNKNOWN.
 */
package com.sonyericsson.album.amazon.sync;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.os.RemoteException;
import android.provider.MediaStore;

import com.sonyericsson.album.amazon.debug.logging.Logger;
import com.sonyericsson.album.media.AlbumMediaStore;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Mirrors the media store's images and videos into local_medias. Each row keeps the MD5 of the
 * file as media_hash, the key media_status pairs with the cloud nodes' content_md5. A hash is
 * computed again only when the file's modification date changed.
 */
class LocalMediaSyncer {

    /**
     * writeMedia reads these columns by position (0 is _ID, 3 is DATE_MODIFIED, 13 is
     * BUCKET_DISPLAY_NAME), so reordering or inserting entries here shifts every value written.
     */
    private static final String[] MEDIA_STORE_PROJECTION = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.DATE_ADDED,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.WIDTH,
            MediaStore.Files.FileColumns.HEIGHT,
            MediaStore.Images.ImageColumns.ORIENTATION,
            MediaStore.Video.VideoColumns.DURATION,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Images.ImageColumns.BUCKET_ID,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
    };

    /**
     * The two placeholders are bound by queryMediaStore to the image and video media types, in
     * that order, before any extra argument.
     */
    private static final String MEDIA_SELECTION = "("
            + MediaStore.Files.FileColumns.MEDIA_TYPE + "=? OR "
            + MediaStore.Files.FileColumns.MEDIA_TYPE + "=?)";

    /**
     * Shared by update, isKnown and deleteMedia so that all three match a row by its media store
     * _ID.
     */
    private static final String LOCAL_ID_WHERE = "local_id=?";

    private final Context mContext;

    LocalMediaSyncer(Context context) {
        mContext = context;
    }

    /**
     * Brings local_medias in line with the media store: new and changed media are written and
     * rows of media that are gone are deleted.
     */
    void syncAllMedias(ContentProviderClient client, CancellationSignal signal)
            throws SyncException, OperationCanceledException {
        // A value in this map may be null when the stored modification date is null, so a null
        // from get does not by itself mean the row is absent.
        Map<Long, Long> known = readKnownMedia(client, signal);
        Set<Long> seen = new HashSet<>();
        try (Cursor cursor = queryMediaStore(null, null, signal)) {
            if (cursor == null) {
                // The media store cannot be read now; nothing is deleted until the next sync.
                return;
            }
            // Cancellation throws out of the loop before the delete pass, so a cancelled sync
            // never deletes rows it simply had not reached yet.
            while (cursor.moveToNext()) {
                signal.throwIfCanceled();
                long localId = cursor.getLong(0);
                seen.add(localId);
                writeMedia(client, cursor, known.get(localId), false);
            }
        }
        // Any local row whose id did not appear in the full media store pass belongs to media that
        // no longer exists.
        for (Long localId : known.keySet()) {
            if (!seen.contains(localId)) {
                deleteMedia(client, localId);
            }
        }
    }

    /**
     * Writes only the media added to the media store after the newest row of local_medias.
     */
    void syncNewMedias(ContentProviderClient client, CancellationSignal signal)
            throws SyncException, OperationCanceledException {
        // Starting at -1 makes the _ID filter match every media row when local_medias is empty, so
        // a first run writes everything.
        long newest = -1;
        for (Long localId : readKnownMedia(client, signal).keySet()) {
            newest = Math.max(newest, localId);
        }
        try (Cursor cursor = queryMediaStore(MediaStore.Files.FileColumns._ID + ">?",
                String.valueOf(newest), signal)) {
            while (cursor != null && cursor.moveToNext()) {
                signal.throwIfCanceled();
                // With a null known date, writeMedia checks the table with isKnown and always
                // computes a hash, because such rows count as changed.
                writeMedia(client, cursor, null, false);
            }
        }
    }

    /**
     * Writes one media store row. When the media store no longer has it, its local row is
     * deleted only with forcePurge. forcePurge also makes the hash be computed again.
     */
    void syncMedia(long id, ContentProviderClient client, CancellationSignal signal, boolean forcePurge)
            throws SyncException, OperationCanceledException {
        signal.throwIfCanceled();
        Map<Long, Long> known = readKnownMedia(client, signal);
        try (Cursor cursor = queryMediaStore(MediaStore.Files.FileColumns._ID + "=?",
                String.valueOf(id), signal)) {
            // A missing media row only removes its local row when forcePurge is set and the id is
            // actually present in local_medias; otherwise the local row is left alone.
            if (cursor != null && cursor.moveToFirst()) {
                writeMedia(client, cursor, known.get(id), forcePurge);
            } else if (forcePurge && known.containsKey(id)) {
                deleteMedia(client, id);
            }
        }
    }

    private Cursor queryMediaStore(String extraSelection, String extraArg, CancellationSignal signal) {
        String selection = MEDIA_SELECTION;
        String[] args;
        String images = String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        String videos = String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
        // The extra argument is appended last so that it lines up with the placeholder added after
        // the two media type placeholders.
        if (extraSelection != null) {
            selection = selection + " AND " + extraSelection;
            args = new String[] {images, videos, extraArg};
        } else {
            args = new String[] {images, videos};
        }
        // Sorting by _ID gives ascending ids; the query may return null, which every caller
        // checks.
        return mContext.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                MEDIA_STORE_PROJECTION, selection, args, MediaStore.Files.FileColumns._ID, signal);
    }

    /** Reads local_id and media_date_modified of every row of local_medias. */
    private Map<Long, Long> readKnownMedia(ContentProviderClient client, CancellationSignal signal)
            throws SyncException {
        Map<Long, Long> known = new HashMap<>();
        try (Cursor cursor = client.query(AlbumMediaStore.LocalMedias.getContentUri(mContext),
                new String[] {"local_id", "media_date_modified"}, null, null, null, signal)) {
            while (cursor != null && cursor.moveToNext()) {
                // An empty or null cursor yields an empty map, so every media row is then treated
                // as new.
                known.put(cursor.getLong(0), cursor.isNull(1) ? null : cursor.getLong(1));
            }
        } catch (RemoteException e) {
            throw new SyncException(SyncError.UNKNOWN, e);
        }
        return known;
    }

    /**
     * Inserts a new row, or updates a known one. The file's hash is read only for new rows,
     * changed files (another modification date) or when forced.
     */
    private void writeMedia(ContentProviderClient client, Cursor cursor, Long knownDateModified,
            boolean forceHash) throws SyncException {
        long localId = cursor.getLong(0);
        String data = cursor.getString(1);
        long dateModified = cursor.getLong(3);
        // isKnown is queried only when no date was supplied, which separates rows missing from the
        // table from rows whose stored date is null.
        boolean known = knownDateModified != null || isKnown(client, localId);
        // For example, a stored date of 1000 and a media store date of 1200 mark the row changed;
        // equal dates leave it unchanged unless forceHash is set.
        boolean changed = !known || knownDateModified == null || knownDateModified != dateModified;

        ContentValues values = new ContentValues();
        values.put("local_id", localId);
        values.put("local_data", data);
        values.put("local_date_added", cursor.getLong(2));
        values.put("media_date_modified", dateModified);
        values.put("media_name", cursor.getString(4));
        values.put("media_size", cursor.getLong(5));
        values.put("media_mime_type", cursor.getString(6));
        values.put("media_width", cursor.getInt(7));
        values.put("media_height", cursor.getInt(8));
        values.put("media_orientation", cursor.getInt(9));
        values.put("media_duration", cursor.getLong(10));
        values.put("media_date_taken", cursor.getLong(11));
        values.put("media_bucket_id", cursor.getString(12));
        values.put("media_bucket_name", cursor.getString(13));
        // When no hash is computed, media_hash is absent from the values, so an update keeps the
        // hash already stored.
        if (changed || forceHash) {
            String hash = computeHash(localId);
            if (hash == null) {
                // The file cannot be read now; it is tried again on the next sync.
                return;
            }
            values.put("media_hash", hash);
        }
        try {
            // Known rows are updated by local_id; unknown rows are inserted as new rows.
            if (known) {
                client.update(AlbumMediaStore.LocalMedias.getContentUri(mContext), values, LOCAL_ID_WHERE,
                        new String[] {String.valueOf(localId)});
            } else {
                client.insert(AlbumMediaStore.LocalMedias.getContentUri(mContext), values);
            }
        } catch (RemoteException e) {
            throw new SyncException(SyncError.UNKNOWN, e);
        }
    }

    private boolean isKnown(ContentProviderClient client, long localId) throws SyncException {
        try (Cursor cursor = client.query(AlbumMediaStore.LocalMedias.getContentUri(mContext),
                new String[] {"local_id"}, LOCAL_ID_WHERE, new String[] {String.valueOf(localId)}, null)) {
            // Unlike the other queries, this lookup is not passed the cancellation signal, so it
            // runs to completion.
            return cursor != null && cursor.moveToFirst();
        } catch (RemoteException e) {
            throw new SyncException(SyncError.UNKNOWN, e);
        }
    }

    private void deleteMedia(ContentProviderClient client, long localId) throws SyncException {
        try {
            client.delete(AlbumMediaStore.LocalMedias.getContentUri(mContext), LOCAL_ID_WHERE,
                    new String[] {String.valueOf(localId)});
        } catch (RemoteException e) {
            throw new SyncException(SyncError.UNKNOWN, e);
        }
    }

    /** @return the hex MD5 of the media's content, or null when it cannot be read */
    private String computeHash(long localId) {
        // The content is opened through the media store URI for the id rather than through the
        // DATA path.
        Uri uri = MediaStore.Files.getContentUri("external", localId);
        try (InputStream in = mContext.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // The file is streamed in 64 KiB chunks, so large videos are hashed without being
            // loaded whole into memory.
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Each of the 16 digest bytes becomes two lowercase hex digits, giving a
                // 32-character string.
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (IOException | SecurityException | NoSuchAlgorithmException e) {
            // Read, permission and digest failures are logged and reported as null, which makes
            // writeMedia skip the row instead of aborting the sync.
            Logger.d("Could not hash local media " + localId + ": " + e.getMessage());
            return null;
        }
    }
}
