/*
 * Loads face records for a list of face ids and stores a FaceInfoItem for each in
 * FaceItemTask.FaceItemCache, replacing any entry already there. run first reads every clustering
 * row into a map from clustering id to contact id and names. It then queries the face metadata
 * rows for the given ids and merges each row with its cluster's data. cancel can be called from
 * another thread and stops the loop after the current row.
 */
package com.sonyericsson.album.faceeditor;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.database.Cursor;

import com.sonyericsson.album.faceeditor.model.FaceInfoItem;
import com.sonyericsson.album.faceeditor.model.FaceInfoItemFactory;
import com.sonyericsson.album.faceeditor.util.FaceConstants;
import com.sonyericsson.album.faceeditor.util.ProviderAccessor;
import com.velnenor.photoanalyzer.provider.face.FaceRecognitionStore;

import java.util.HashMap;
import java.util.List;

public class LoadFaceInfoItemTask implements Runnable {

    private final ContentResolver mResolver;

    private final List<Integer> mFaceIdList;

    /**
     * Written by cancel and read by the loop in run; volatile makes the write visible to the
     * thread running the task.
     */
    private volatile boolean mIsCanceled;

    public LoadFaceInfoItemTask(ContentResolver resolver, List<Integer> faceIdlist) {
        mResolver = resolver;
        mFaceIdList = faceIdlist;
        mIsCanceled = false;
    }

    @Override
    public void run() {
        HashMap<Integer, ClusterInfo> clusterInfoMap = getClusterInfo();

        // A null or empty list ends the task before any face query.
        if (mFaceIdList == null || mFaceIdList.size() <= 0) {
            return;
        }

        Cursor cursor = getFaceCursor(mResolver, mFaceIdList);
        // The cancel flag is checked only after advancing, so the first row and the row in
        // progress are always finished.
        if ((cursor != null) && (cursor.getCount() > 0) && cursor.moveToFirst()) {
            do {
                int faceId = cursor.getInt(cursor.getColumnIndex("_id"));
                int imageId = cursor.getInt(cursor.getColumnIndex("image_id"));
                int positionX = cursor.getInt(cursor.getColumnIndex("pos_x"));
                int positionY = cursor.getInt(cursor.getColumnIndex("pos_y"));
                int width = cursor.getInt(cursor.getColumnIndex("width"));
                int height = cursor.getInt(cursor.getColumnIndex("height"));
                int clusteringId = cursor.getInt(cursor.getColumnIndex("clustering_id"));
                int isIdentified = cursor.getInt(cursor.getColumnIndex("is_identified"));
                String data = cursor.getString(cursor.getColumnIndex("face_thumbnail_data"));

                // Faces whose clustering id has no cluster row keep the invalid contact id and
                // null names.
                int contactId = FaceConstants.INVALID_CONTACT_ID;
                String faceName = null;
                String facePhoneticName = null;

                if (clusterInfoMap.containsKey(clusteringId)) {
                    ClusterInfo clusterInfo = clusterInfoMap.get(clusteringId);
                    contactId = clusterInfo.contactId;
                    faceName = clusterInfo.faceName;
                    facePhoneticName = clusterInfo.facePhoneticName;
                }

                FaceInfoItem faceInfoItem = FaceInfoItemFactory.create(mResolver, faceId, imageId, positionX,
                        positionY, width, height, clusteringId, isIdentified, data, contactId, faceName,
                        facePhoneticName);

                // The old cached item is removed before the new one is set, so the cache holds the
                // freshly built item for this face id.
                FaceItemTask.FaceItemCache.removeItem(faceId);
                FaceItemTask.FaceItemCache.setItem(faceId, faceInfoItem);

            } while ((cursor.moveToNext()) && !mIsCanceled);
        }

        if (cursor != null) {
            cursor.close();
        }
    }

    public void cancel() {
        mIsCanceled = true;
    }

    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, ClusterInfo> getClusterInfo() {
        String columns[] = {
                "clustering_id",
                "contact_id",
                "face_name",
                "face_phonetic_name"
        };
        HashMap<Integer, ClusterInfo> clusterInfoMap = new HashMap<>();
        Cursor cursor = ProviderAccessor.query(mResolver,
                FaceRecognitionStore.Images.Clustering.CONTENT_URI, columns, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        int clusteringId = cursor.getInt(cursor.getColumnIndex("clustering_id"));
                        int contactId = cursor.getInt(cursor.getColumnIndex("contact_id"));
                        String faceName = cursor.getString(cursor.getColumnIndex("face_name"));
                        String facePhoneticName = cursor.getString(cursor.getColumnIndex("face_phonetic_name"));
                        clusterInfoMap.put(clusteringId, new ClusterInfo(contactId, faceName, facePhoneticName));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return clusterInfoMap;
    }

    /**
     * Builds a selection such as (_id IN (3,5,8) ) for ids 3, 5 and 8, with commas only between
     * ids; the ids are written into the text, not passed as bind arguments.
     */
    private Cursor getFaceCursor(ContentResolver resolver, List<Integer> idList) {
        final String[] COLUMNS_FACE = new String[] {
                "_id",
                "image_id",
                "pos_x",
                "pos_y",
                "width",
                "height",
                "clustering_id",
                "is_identified",
                "face_thumbnail_data"
        };
        Cursor cursor;
        StringBuffer buffer = new StringBuffer();
        buffer.append("(");
        buffer.append("_id");
        buffer.append(" IN (");
        for (int i = 0; i < idList.size(); i++) {
            buffer.append(idList.get(i).toString());
            if (i < idList.size() - 1) {
                buffer.append(",");
            }
        }
        buffer.append(") )");
        cursor = ProviderAccessor.query(resolver, FaceRecognitionStore.Images.FaceMetadata.CONTENT_URI,
                COLUMNS_FACE, buffer.toString(), null, null);
        return cursor;
    }

    /**
     * Contact and name data of one cluster, copied into each face of that cluster.
     */
    private static class ClusterInfo {
        public ClusterInfo(int cId, String fName, String fPhoneticName) {
            contactId = cId;
            faceName = fName;
            facePhoneticName = fPhoneticName;
        }

        public int contactId;
        public String faceName;
        public String facePhoneticName;
    }
}
