/*
 * Builds the face album list on a background pass: an optional album of unnamed faces comes first,
 * then one album per identified face cluster. initDataInBackground runs createUnnamedFacesAlbum
 * and then addNamedFacesAlbums. The second method reads identified face rows, groups consecutive
 * rows by clustering_id, and passes each group's image ids to addFaceListItem. That method looks
 * the images up in the media store and adds a FaceAlbum whose preview is the first row returned.
 * resume asks for a rebuild when a finished load left the list empty.
 */
package com.sonyericsson.album.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.CancellationSignal;
import android.provider.MediaStore;

import com.sonyericsson.album.R;
import com.sonyericsson.album.common.mediaprovider.SomcMediaStoreHelper;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.face.FaceUtils;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.list.FaceAlbum;
import com.sonyericsson.album.list.FaceListTypes;
import com.sonyericsson.album.list.ListItem;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.ui.UiItemRequester;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.album.util.QueryWrapper;
import com.velnenor.photoanalyzer.provider.face.FaceRecognitionStore;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the data adapter for list of faces.
 */
public class FaceListAdapter extends BaseListAdapter<ListItem> {

    /**
     * Columns read by addNamedFacesAlbums: each row pairs one image id with a face name and the
     * cluster it belongs to.
     */
    private static final String[] PROJECTION_FACES= {
        "image_id",
        "face_name",
        "clustering_id",
    };


    public FaceListAdapter(Context context, UiItemRequester uiItemRequester, ItemPools itemPools) {
        super(context, uiItemRequester, itemPools);
        // Watch the image table and both face provider tables, since every query in this class
        // reads from one of them.
        registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        registerContentObserver(FaceRecognitionStore.Images.FaceMetadata.CONTENT_URI, true);
        registerContentObserver(FaceRecognitionStore.Images.Clustering.CONTENT_URI, true);
        // An empty list is reported with the shared no-content message under the FACE result type.
        mEmptyAdapterResult = new AdapterResult(mNoContentMsg,
                AdapterResult.Type.FACE);
    }

    @Override
    public int getSelectableItemCount() {
        // No entry in this list is counted as selectable, whatever the list holds.
        return 0;
    }

    @Override
    protected void initDataInBackground(CancellationSignal cancellationSignal) {

        // The unnamed album is added before any named album, so it heads the list whenever it
        // exists.
        Album unnamedAlbum = createUnnamedFacesAlbum(cancellationSignal);
        if (unnamedAlbum != null) {
            addItem(unnamedAlbum);
        }
        addNamedFacesAlbums(cancellationSignal);
    }

    @Override
    public void resume() {
        // Only a load that has already completed and produced nothing triggers this extra rebuild;
        // a first resume goes straight to super.resume.
        if (mFirstLoadHasFinished && getSize() == 0) {
            invalidateData(true);
        }
        super.resume();
    }

    /**
     * Create album menu item for the unnamed faces album.
     */
    private Album createUnnamedFacesAlbum(CancellationSignal cancellationSignal) {
        int[] ids = FaceUtils.getUnnamedFacesImageIdList(mContext.getContentResolver());
        FaceAlbum album = null;
        // A null or empty id list yields no album at all, and the caller skips the addItem.
        if (ids == null || ids.length == 0) {
            return album;
        }
        Cursor cursor = FaceUtils.createMediaStoreCursor(
                mContext.getContentResolver(), ids, cancellationSignal);
        if (cursor != null) {
            try {
                // If none of the ids match a media store row, the cursor is empty and the method
                // still returns null.
                if (cursor.moveToFirst()) {
                    String title = mContext.getResources()
                            .getString(R.string.album_face_new_faces_txt);
                    // The unnamed album has no single cluster, so -1 is passed as its cluster id.
                    album = new FaceAlbum(title, -1, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            FaceListTypes.UNNAMED);
                    // The size comes from the id count, not the cursor count; 5 ids with only 3
                    // matching media store rows still give a size of 5.
                    album.setSize(ids.length);
                    album.setSizeAndSubtitle(mContext, album.getSize());
                    int pathIndex = cursor.getColumnIndex("_data");
                    int typeIndex = cursor.getColumnIndex("mime_type");
                    int dateIndex = cursor.getColumnIndex("date_modified");
                    int widthIndex = cursor.getColumnIndex("width");
                    int heightIndex = cursor.getColumnIndex("height");
                    int orientationIndex = cursor.getColumnIndex(
                            "orientation");
                    // The first cursor row becomes the preview, built from the columns looked up
                    // just above.
                    album.setPreviewItem(AlbumItem.newLocalInstance(
                            cursor.getString(pathIndex),
                            cursor.getString(typeIndex),
                            cursor.getLong(dateIndex),
                            cursor.getInt(widthIndex),
                            cursor.getInt(heightIndex),
                            cursor.getInt(orientationIndex),
                            MediaType.IMAGE));
                }
            } finally {
                // The cursor is closed on every path, including when building the preview throws.
                cursor.close();
            }
        }
        return album;
    }

    private void addNamedFacesAlbums(CancellationSignal cancellationSignal) {
        ContentResolver contentResolver = mContext.getContentResolver();
        StringBuilder orderBy = new StringBuilder();
        orderBy.append("face_phonetic_name")
               .append(" IS \"\" ASC, ")
               .append("face_phonetic_name")
               .append(", ")
               .append("clustering_id");
        /* sort order
         * ex) "face_phonetic_name" IS "" ASC, "face_phonetic_name", "clustering_id"
         * => faces with a phonetic name first, faces without one later, then by clustering id
         */

        try {
            // Only rows with is_identified = 1 are read. The grouping loop below starts a new
            // album whenever clustering_id changes, so each cluster must arrive as one unbroken
            // run of rows.
            Cursor cursor = QueryWrapper.query(contentResolver,
                    FaceRecognitionStore.Images.FaceMetaClustering.CONTENT_URI, PROJECTION_FACES,
                    "is_identified = ?",
                    new String[]{String.valueOf(1)},
                    orderBy.toString(), cancellationSignal);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int clusterIdIndex = cursor.getColumnIndex("clustering_id");
                        int faceNameIndex = cursor.getColumnIndex("face_name");
                        int itemIdIndex = cursor.getColumnIndex("image_id");
                        List<Integer> ids = new ArrayList<Integer>();
                        // The first row seeds the current cluster and name, so the first
                        // comparison does not flush an empty group.
                        int originalId = cursor.getInt(clusterIdIndex);
                        String name = cursor.getString(faceNameIndex);
                        while (true) {
                            int id = cursor.getInt(clusterIdIndex);

                            // Example: cluster ids 3, 3, 7. At the third row, 7 differs from 3, so
                            // the two images of cluster 3 become an album and the list is cleared.
                            if (id != originalId) {
                                addFaceListItem(ids, name, originalId,
                                        FaceListTypes.NAMED);
                                ids.clear();
                                // Each album takes the face name from the first row of its
                                // cluster.
                                name = cursor.getString(faceNameIndex);
                            }
                            ids.add(cursor.getInt(itemIdIndex));

                            originalId = id;
                            /* make sure we can break if the contents of the query changes for
                             * some reason when quitting the application
                             */
                            if (mIsRunning && cursor.moveToNext()) {
                                continue;
                            } else {
                                // The last group is flushed when the cursor ends or when
                                // mIsRunning turns false, so a stopped load still adds the group
                                // it had started.
                                addFaceListItem(ids, name, originalId,
                                        FaceListTypes.NAMED);
                                break;
                            }
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (SQLiteException e) {
            // A query failure is logged and swallowed; albums added before the error stay in the
            // list.
            Logger.e("Exception while quering for named faces", e);
        }
    }

    /**
     * Create a FaceAlbum menu item and add it to data together with a preview item.
     * The items are queried from the media store by the given image ids.
     */
    protected void addFaceListItem(List<Integer> items,
            String name, int clusterId, FaceListTypes type) {
        ContentResolver contentResolver = mContext.getContentResolver();
        // This lookup takes no cancellation signal, unlike the one in createUnnamedFacesAlbum.
        Cursor cursor = FaceUtils.createMediaStoreCursor(contentResolver, items);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    FaceAlbum item;
                    int pathIndex = cursor.getColumnIndex("_data");
                    int typeIndex = cursor.getColumnIndex("mime_type");
                    int dateIndex = cursor.getColumnIndex("date_modified");
                    int widthIndex = cursor.getColumnIndex("width");
                    int heightIndex = cursor.getColumnIndex("height");
                    int orientationIndex = cursor.getColumnIndex(
                            "orientation");

                    // A null or empty face name is shown as the unknown-face text.
                    if (name == null || name.length() == 0) {
                        name = mContext.getResources()
                                .getString(R.string.album_face_unknown_txt);
                    }
                    item = new FaceAlbum(
                            name,
                            clusterId,
                            SomcMediaStoreHelper.getContentUri(),
                            type);
                    // Here the size is the number of matching media store rows, not the number of
                    // ids passed in.
                    item.setSize(cursor.getCount());
                    item.setSizeAndSubtitle(mContext, item.getSize());

                    item.setPreviewItem(AlbumItem.newLocalInstance(
                            cursor.getString(pathIndex),
                            cursor.getString(typeIndex),
                            cursor.getLong(dateIndex),
                            cursor.getInt(widthIndex),
                            cursor.getInt(heightIndex),
                            cursor.getInt(orientationIndex),
                            MediaType.IMAGE));

                    // Nothing is added when the cursor is null or has no rows.
                    addItem(item);
                }
            } finally {
                cursor.close();
            }
        }
    }

}
