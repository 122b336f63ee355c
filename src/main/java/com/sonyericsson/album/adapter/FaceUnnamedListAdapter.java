/*
 * Builds the face list shown in unnamed mode. It lists one suggestion album per unidentified
 * cluster, ordered by cluster size, followed by an album of the remaining faces.
 * getSuggestionClusterIdList counts faces per cluster with a grouped query.
 * createSuggestionFacesAlbum then fetches those clusters' rows in the same order and hands each
 * cluster's image ids to the inherited addFaceListItem. initDataInBackground is replaced without
 * calling super, so the unnamed and named albums of the parent are not built here.
 */
package com.sonyericsson.album.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.provider.MediaStore;

import com.sonyericsson.album.R;
import com.sonyericsson.album.face.FaceUtils;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.list.FaceAlbum;
import com.sonyericsson.album.list.FaceListTypes;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.ui.UiItemRequester;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.album.util.QueryWrapper;
import com.sonyericsson.album.util.Utils;
import com.velnenor.photoanalyzer.provider.face.FaceRecognitionStore;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the data adapter for list of faces in unnamed mode.
 */
public class FaceUnnamedListAdapter extends FaceListAdapter {

    /**
     * Same columns as the parent projection, kept as a private copy for the suggestion query.
     */
    private static final String[] PROJECTION_FACES= {
        "image_id",
        "face_name",
        "clustering_id",
    };

    /**
     * The per-cluster count expression serves both as a projected column and as the primary sort
     * key.
     */
    private static final String COUNT_CLUSTER = "count(" + "clustering_id" + ")";


    public FaceUnnamedListAdapter(Context context, UiItemRequester uiItemRequester,
            ItemPools itemPools) {
        super(context, uiItemRequester, itemPools);
    }

    @Override
    protected void initDataInBackground(CancellationSignal cancellationSignal) {
        // Suggestion albums are added first, and the other-faces album, if any, is appended last.
        createSuggestionFacesAlbum(cancellationSignal);

        Album otherFacesAlbum = createOtherFacesAlbums(cancellationSignal);
        if (otherFacesAlbum != null) {
            addItem(otherFacesAlbum);
        }
    }

    /**
     * Create album menu item for the other faces album.
     */
    private Album createOtherFacesAlbums(CancellationSignal cancellationSignal) {
        int[] ids = FaceUtils.getOtherFacesImageIdList(mContext.getContentResolver());
        FaceAlbum album = null;
        // With no ids there is no album and nothing is queried.
        if (ids == null || ids.length == 0) {
            return album;
        }
        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor = FaceUtils.createMediaStoreCursor(cr, ids, cancellationSignal);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    String title = mContext.getResources()
                            .getString(R.string.album_face_other_faces_txt);
                    // Like the parent's unnamed album, this one uses -1 as its cluster id and
                    // takes its size from the id count.
                    album = new FaceAlbum(title, -1, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            FaceListTypes.OTHERS);
                    album.setSize(ids.length);
                    album.setSizeAndSubtitle(mContext, album.getSize());
                    int pathIndex = cursor.getColumnIndex("_data");
                    int typeIndex = cursor.getColumnIndex("mime_type");
                    int dateIndex = cursor.getColumnIndex("date_modified");
                    int widthIndex = cursor.getColumnIndex("width");
                    int heightIndex = cursor.getColumnIndex("height");
                    int orientationIndex = cursor.getColumnIndex(
                            "orientation");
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
                cursor.close();
            }
        }
        return album;
    }


    private void createSuggestionFacesAlbum(CancellationSignal cancellationSignal) {
        ContentResolver contentResolver = mContext.getContentResolver();
        List<Integer> clusterIds = getSuggestionClusterIdList();
        // Without suggestion clusters the row query is skipped entirely.
        if (clusterIds.size() == 0) {
            return;
        }
        // Order the rows by the position of their cluster id in the suggestion list
        StringBuilder groupByCase = new StringBuilder();
        groupByCase.append("CASE " + "clustering_id");
        String groupBy = Utils.arraySpecifiedOrder(clusterIds);
        // The CASE expression is passed as the sort order of the next query, so rows follow the
        // cluster order from getSuggestionClusterIdList.
        groupByCase.append(groupBy + " END");

        Uri uri = FaceRecognitionStore.Images.FaceMetaClustering.CONTENT_URI;
        // The filter matches the counting query: unidentified faces only, with cluster ids of 0 or
        // below left out, just as getSuggestionClusterIdList drops them.
        Cursor cursor = QueryWrapper.query(contentResolver, uri, PROJECTION_FACES,
                "is_identified" + " = "
                        + 0 + " AND " + "clustering_id" + " > " + 0, null,
                groupByCase.toString(), cancellationSignal);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int faceNameIndex = cursor.getColumnIndex("face_name");
                    int itemIdIndex = cursor.getColumnIndex("image_id");
                    int clusterIdIndex = cursor.getColumnIndex("clustering_id");
                    List<Integer> ids = new ArrayList<Integer>();
                    int originalId = cursor.getInt(clusterIdIndex);

                    String name = cursor.getString(faceNameIndex);
                    if (name == null || name.isEmpty()) {
                        name = mContext.getString(R.string.album_face_unknown_txt);
                    }
                    // The album title is the suggestion text formatted with the face name, or with
                    // the unknown-face text when the name is missing.
                    String albumTitle = mContext.getString(
                            R.string.album_face_suggestion_faces_txt, name);

                    while (true) {
                        int id = cursor.getInt(clusterIdIndex);
                        // On a cluster change, the previous group is flushed under its own title,
                        // and the title is rebuilt from the new row's name.
                        if (id != originalId) {
                            addFaceListItem(ids, albumTitle, originalId,
                                    FaceListTypes.SUGGESTION);
                            ids.clear();
                            name = cursor.getString(faceNameIndex);
                            if (name == null || name.isEmpty()) {
                                name = mContext.getString(R.string.album_face_unknown_txt);
                            }
                            albumTitle = mContext.getString(
                                    R.string.album_face_suggestion_faces_txt, name);
                        }
                        ids.add(cursor.getInt(itemIdIndex));
                        originalId = id;
                        // Unlike the parent loop, this one does not check mIsRunning, so it always
                        // walks the whole cursor before the final flush.
                        if (!cursor.moveToNext()) {
                            addFaceListItem(ids, albumTitle, originalId,
                                    FaceListTypes.SUGGESTION);
                            break;
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Get the cluster id list of suggestion faces.
     * This is sorted by number of faces in descending order.
     * @return the cluster id list of suggestion faces.
     */
    private List<Integer> getSuggestionClusterIdList() {
        List<Integer> clusterIds = new ArrayList<Integer>();
        // The selection closes the provider's WHERE clause so that the rows
        // are grouped by cluster id and counted per cluster.

        String[] projection = new String[]{
            "clustering_id",
            COUNT_CLUSTER,
        };
        StringBuilder orderBy = new StringBuilder();
        // Example: clusters 4 and 2 with 10 faces each and cluster 9 with 3 give the order 2, 4,
        // 9.
        orderBy.append(COUNT_CLUSTER + " DESC")
               .append(", ")
               .append("clustering_id")
               .append(" ASC");
        Uri uri = FaceRecognitionStore.Images.FaceMetaClustering.CONTENT_URI;
        Cursor cursor = null;

        try {
            // This query has no cancellation signal and no SQLiteException catch, so a failure
            // propagates to the caller after the finally block closes the cursor.
            cursor = QueryWrapper.query(mContext.getContentResolver(), uri, projection,
                   "is_identified" + " = "
                        + 0 + " ) GROUP BY ("
                        + "clustering_id", null, orderBy.toString());

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    int clusterIdIndex = cursor.getColumnIndex("clustering_id");
                    int clusterId = cursor.getInt(clusterIdIndex);
                    // Cluster ids of 0 or below are not treated as suggestions.
                    if (clusterId > 0) {
                        clusterIds.add(clusterId);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return clusterIds;
    }
}
