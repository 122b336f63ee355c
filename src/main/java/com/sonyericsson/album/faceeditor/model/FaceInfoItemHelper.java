/*
 * Fills in a FaceInfoItem from three provider queries and adds two helpers that read its rectangle
 * and name. loadFaceMetadata looks up the face row by face ID and sets the image ID, rectangle,
 * cluster ID, identified flag and thumbnail. loadClusterInfo keys on the cluster ID and sets the
 * contact ID and names, and loadImageInfo keys on the image ID and sets the file path and
 * orientation. Because the later loads read fields the first one sets, FaceInfoItemFactory calls
 * loadFaceMetadata before the other two. Each load returns without changes when its cursor is null
 * or no usable row is found, so earlier values stay in the item.
 */
package com.sonyericsson.album.faceeditor.model;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Rect;
import android.provider.MediaStore;

import com.sonyericsson.album.faceeditor.util.ImageDbUtils;
import com.sonyericsson.album.faceeditor.util.ProviderAccessor;
import com.velnenor.photoanalyzer.provider.face.FaceRecognitionStore;

/**
 * Helper class for FaceInfoItem.
 */
public class FaceInfoItemHelper {

    /** Defines the private constructor */
    private FaceInfoItemHelper() {
    }

    /**
     * Return Rect.
     *
     * @param item FaceInfoItem
     * @return Rect
     */
    public static Rect getRect(FaceInfoItem item) {
        // Right and bottom are position plus size, so x=10, y=20, width=40, height=30 gives
        // Rect(10, 20, 50, 50).
        return new Rect(item.getPositionX(), item.getPositionY(),
                        item.getPositionX() + item.getSizeWidth(),
                        item.getPositionY() + item.getSizeHeight());
    }

    /**
     * This and hasNoCandidateName always return opposite results, since both test only whether the
     * name is null.
     */
    public static boolean hasCandidateName(FaceInfoItem item) {
        return item.getName() != null;
    }

    public static boolean hasNoCandidateName(FaceInfoItem item) {
        return item.getName() == null;
    }

    /**
     * Obtains cluster information from Media provider and stores the
     * information in the FaceInfo.
     *
     * @param resolver ContentResolver
     */
    public static void loadClusterInfo(FaceInfoItem item, ContentResolver resolver) {
        final String[] projection = new String[] {
                "contact_id",
                "face_name",
                "face_phonetic_name"
        };

        // Query the cluster table to find the cluster_id
        String selection = "clustering_id = " + item.getClusterId();

        // The selection is built by string concatenation from the cluster ID, so an item still
        // holding -1 from the single-ID constructor queries "clustering_id = -1".
        Cursor cursor = ProviderAccessor.query(resolver,
                FaceRecognitionStore.Images.Clustering.CONTENT_URI,
                projection, selection, null, null);
        if (cursor == null) {
            return;
        }
        try {
            // Only the first matching row is read; when there is none, contact ID, name and
            // phonetic name keep their previous values.
            if (cursor.moveToFirst()) {
                // Get contact id
                final int contactIdColumnIndex = cursor.getColumnIndex("contact_id");
                final int nameColumnIndex = cursor.getColumnIndex("face_name");
                final int phoneticNameColumnIndex = cursor.getColumnIndex("face_phonetic_name");
                final int contactId = cursor.getInt(contactIdColumnIndex);
                final String name = cursor.getString(nameColumnIndex);
                final String phoneticName = cursor.getString(phoneticNameColumnIndex);
                item.setContactId(contactId);
                item.setName(name);
                item.setPhoneticName(phoneticName);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Obtains Face meta-data from Media Provider and saves it in the
     * FaceInfo object.
     *
     * @param resolver ContentResolver
     */
    static void loadFaceMetadata(FaceInfoItem item, ContentResolver resolver) {
        final String selectionAll = "_id=" + item.getFaceId();
        final String[] projection = new String[] {
                "image_id",
                "pos_x",
                "pos_y",
                "width",
                "height",
                "clustering_id",
                "is_identified",
                "face_thumbnail_data"
        };
        final Cursor cursor = ProviderAccessor.query(resolver,
                FaceRecognitionStore.Images.FaceMetadata.CONTENT_URI,
                projection, selectionAll, null, null);
        if (cursor == null) {
            return;
        }
        try {
            // Exactly one row must match the face ID; zero or several rows leave every field
            // untouched.
            if (cursor.getCount() == 1) {
                // The cursor starts before the first row, so this move is needed before any getter
                // can read a value.
                cursor.moveToFirst();
                final int imageIdColumnIndex = cursor.getColumnIndex("image_id");
                final int xColumnIndex = cursor.getColumnIndex("pos_x");
                final int yColumnIndex = cursor.getColumnIndex("pos_y");
                final int widthColumnIndex = cursor.getColumnIndex("width");
                final int heightColumnIndex = cursor.getColumnIndex("height");
                final int clusterIdColumnIndex = cursor.getColumnIndex("clustering_id");
                final int isIdentifiedColumnIndex = cursor.getColumnIndex("is_identified");
                final int faceThumbnailColumnIndex = cursor.getColumnIndex("face_thumbnail_data");
                final int imageId = cursor.getInt(imageIdColumnIndex);
                final int posX = cursor.getInt(xColumnIndex);
                final int posY = cursor.getInt(yColumnIndex);
                final int width = cursor.getInt(widthColumnIndex);
                final int height = cursor.getInt(heightColumnIndex);
                final int clusterId = cursor.getInt(clusterIdColumnIndex);
                final int isIdentified = cursor.getInt(isIdentifiedColumnIndex);
                final String faceThumbnailData = cursor.getString(faceThumbnailColumnIndex);
                // The cluster ID is set here, so a later loadClusterInfo on the same item queries
                // by this value.
                item.setClusterId(clusterId);
                item.setIdentified(isIdentified);
                item.setImageId(imageId);
                item.setRect(posX, posY, width, height);
                item.setThumbnailPath(faceThumbnailData);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Accesses the Media provider and takes the data information for the
     * faceInfo and saves it to the FaceInfo object,
     *
     * @param resolver ContentResolver
     */
    static void loadImageInfo(FaceInfoItem item, ContentResolver resolver) {
        String filePath = null;

        final String[] projection = new String[] {MediaStore.Images.Media.DATA};
        final String select = MediaStore.Images.Media._ID + "=?";
        // The image ID is passed as a bound argument rather than concatenated, and it is -1 if the
        // metadata load set nothing.
        final String[] selectArgs = new String[] {
                String.valueOf(item.getImageId())
        };

        Cursor cursor = ProviderAccessor.query(resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, select, selectArgs, null);
        if (cursor == null) {
            return;
        }

        try {
            // As with the face metadata, a path is taken only when exactly one image row matches.
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                final int dataColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                filePath = cursor.getString(dataColumnIndex);
                item.setFilePath(filePath);
            }
        } finally {
            cursor.close();
        }

        // The orientation lookup runs only after the cursor is closed and only when a path was
        // found; otherwise the orientation keeps its previous value.
        if (filePath != null) {
            float rotation = ImageDbUtils.getImageOrientation(resolver, filePath);
            // A result of -1.0f is stored as 0; any other value is stored unchanged.
            if (rotation == -1.0f) {
                rotation = 0f;
            }
            item.setImageOrientatioin(rotation);
        }
    }

}
