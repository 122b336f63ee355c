/*
 * Stores each page of an album's photos and links them to the album, then at the end removes links
 * to photos the server no longer lists. onAlbumPhotosCreated tags photos with the album's service
 * id, persists them, resolves database ids for album and photo, stores AlbumPhoto rows and records
 * the linked photo ids per album in mMap. onDone compares mMap with the album_photos rows stored
 * for the album, deletes the extra links in one batch and clears mMap for the next cycle.
 */
package com.sonyericsson.album.online.socialcloud.syncer.composer;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;

import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.socialcloud.provider.AlbumPhotos;
import com.sonyericsson.album.online.socialcloud.provider.SocialCloudProvider;
import com.sonyericsson.album.online.socialcloud.provider.SocialCloudProviderFacade;
import com.sonyericsson.album.online.socialcloud.syncer.Album;
import com.sonyericsson.album.online.socialcloud.syncer.Photo;
import com.sonyericsson.album.online.socialcloud.syncer.persister.AlbumPhotosPersister;
import com.sonyericsson.album.online.socialcloud.syncer.persister.PhotosPersister;
import com.sonyericsson.album.provider.BatchApplyer;
import com.sonyericsson.album.provider.Persister;
import com.sonyericsson.album.provider.Result;
import com.sonyericsson.album.util.QueryWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Callback called by {@link AlbumPhotoComposer} providing new promise after
 * album photos were delivered.
 */
public class AlbumPhotoListener implements AlbumPhotoComposer.AlbumPhotoComposerListener {

    private static final String SELECTION_ALBUM_PHOTOS_ID = "album_id=?";
    private static final String SELECTION_ALBUM_PHOTOS = "album_id=? AND photo_id=?";
    private static final String[] PROJECTION_ALBUM_PHOTOS = {
            "photo_id"
    };

    private final ContentResolver mResolver;
    /**
     * Maps an album database id to the photo database ids linked during the current cycle;
     * AlbumPhotoComposer creates one listener per album, so in that use it holds a single key.
     */
    private final Map<Long, List<Long>> mMap;

    /**
     * Constructs a new {@code AlbumPhotoListener} instance.
     *
     * @param resolver ContentResoler.
     */
    public AlbumPhotoListener(ContentResolver resolver) {
        mResolver = resolver;
        mMap = new HashMap<Long, List<Long>>();
    }

    @Override
    public Result onAlbumPhotosCreated(Photo[] photos, Album album) {
        for (Photo photo : photos) {
            photo.setServiceId(album.getServiceId());
        }
        Persister persister = new PhotosPersister(mResolver, photos);
        Result result = persister.insertOrUpdate();
        // A cancelled insert is retried once; any other outcome is kept as is.
        if (result.isCancelled()) {
            result = persister.insertOrUpdate();
        }
        List<AlbumPhoto> albumPohotos = new ArrayList<AlbumPhoto>();
        // Links are built only when the photos were stored; otherwise an empty array is persisted
        // and nothing is recorded.
        if (result.isOk()) {
            for (Photo photo : photos) {
                Long photoId = photo.getDbId();
                // A photo or album object without a database id is looked up by external id in the
                // provider.
                if (photoId == null) {
                    photoId = SocialCloudProviderFacade.getPhoto(
                            mResolver, photo.getExternalId()).getDbId();
                }
                Long albumId = album.getDbId();
                if (albumId == null) {
                    albumId = SocialCloudProviderFacade.getAlbum(
                            mResolver, album.getExternalId()).getDbId();
                }
                // Pairs whose ids are still null are skipped, since AlbumPhoto rejects nulls.
                if (albumId != null && photoId != null) {
                    AlbumPhoto ap = new AlbumPhoto(albumId, photoId);
                    albumPohotos.add(ap);
                }
            }
        }
        AlbumPhoto[] photoArray = albumPohotos.toArray(new AlbumPhoto[albumPohotos.size()]);
        Persister albumPhotosPersister = new AlbumPhotosPersister(mResolver, photoArray);
        // The link result is appended to the photo result, so either failing makes the page not
        // ok.
        result.append(albumPhotosPersister.insertOrUpdate());
        // Recorded links mark photos as present for the delete step in onDone.
        addToMap(photoArray);
        return result;
    }

    @Override
    public Result onDone() {
        Result result = Result.newOk();
        // If no links were recorded in the cycle, nothing is deleted.
        if (!mMap.isEmpty()) {
            result = deleteDelta();
        }
        // The map is cleared whether or not deletion ran.
        reset();
        return result;
    }

    private void reset() {
        mMap.clear();
    }

    private void addToMap(AlbumPhoto[] albumPhotos) {
        for (AlbumPhoto ap : albumPhotos) {
            long albumId = ap.getAlbumId();
            // The first photo seen for an album creates its list.
            if (!mMap.containsKey(albumId)) {
                mMap.put(albumId, new ArrayList<Long>());
            }

            mMap.get(albumId).add(ap.getPhotoId());
        }
    }

    /**
     * Returns the delete result for the first album whose stored links differ from the recorded
     * ones, or ok when none differ.
     */
    private Result deleteDelta() {
        for (Map.Entry<Long, List<Long>> entry : mMap.entrySet()) {
            List<Long> ids = entry.getValue();
            long albumId = entry.getKey();
            List<Long> delta = getDelta(albumId, ids);
            if (!delta.isEmpty()) {
                return delete(albumId, delta);
            }
        }
        return Result.newOk();
    }

    private List<Long> getDelta(long albumId, List<Long> ids) {
        String id = String.valueOf(albumId);
        String[] selectionArgs = {
                id
        };
        // Reads the photo ids linked to the album in the provider.
        Cursor cursor = QueryWrapper.query(mResolver, AlbumPhotos.CONTENT_URI,
                PROJECTION_ALBUM_PHOTOS, SELECTION_ALBUM_PHOTOS_ID, selectionArgs);
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    List<Long> delta = new ArrayList<Long>();
                    int columnIndex = cursor.getColumnIndexOrThrow("photo_id");
                    while (cursor.moveToNext()) {
                        long photoId = cursor.getLong(columnIndex);
                        // photoId is boxed for contains, which compares by value. Example: stored
                        // photos 5, 6, 7 and recorded 5, 7 give delta [6].
                        if (!ids.contains(photoId)) {
                            delta.add(photoId);
                        }
                    }
                    return delta;
                }
            } finally {
                // Closed in finally, which also covers the early return.
                cursor.close();
            }
        }
        return Collections.emptyList();
    }

    private Result delete(long albumId, List<Long> delta) {
        // Deletes run as one batch; the result carries the count the batch reports, logged against
        // the delta size.
        BatchApplyer bq = new BatchApplyer(SocialCloudProvider.AUTHORITY);
        for (long photoId : delta) {
            ContentProviderOperation operation = getDeleteOperation(albumId, photoId);
            bq.add(operation);
        }
        int count = 0;
        if (!bq.isEmpty()) {
            count = bq.apply(mResolver);
        }
        Result result = Result.newOk(count);
        Logger.d(LogCat.SOCIAL_CLOUD_SYNC, "Deleted " + result.getCount() + "/"
                + delta.size() + " photos.");
        return result;
    }

    private ContentProviderOperation getDeleteOperation(long albumId, long photoId) {
        String[] selectionArgs = {
                String.valueOf(albumId), String.valueOf(photoId)
        };
        // Matches the link row by both album id and photo id.
        return ContentProviderOperation.newDelete(AlbumPhotos.CONTENT_URI)
                .withSelection(SELECTION_ALBUM_PHOTOS, selectionArgs)
                .build();
    }
}
