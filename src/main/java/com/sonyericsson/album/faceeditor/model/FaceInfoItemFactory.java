package com.sonyericsson.album.faceeditor.model;

import android.content.ContentResolver;

/**
 * Factory class for FaceInfoItem.
 */
public class FaceInfoItemFactory {

    /**
     * Only static factory methods are provided; no instances are made.
     */
    private FaceInfoItemFactory() {
    }

    /**
     * Return an instance of FaceInfoItem.
     *
     * @param resolver ContentResolver
     * @param faceId Face ID
     * @return FaceInfoItem
     */
    public static FaceInfoItem create(final ContentResolver resolver, final int faceId) {
        // Face metadata must load first, because it sets the cluster ID and image ID. The next two
        // loaders build their queries from those IDs. Run earlier, they would query with -1. If a
        // loader finds no matching row, the -1 placeholders remain.
        FaceInfoItem item = new FaceInfoItem(faceId);
        FaceInfoItemHelper.loadFaceMetadata(item, resolver);
        FaceInfoItemHelper.loadClusterInfo(item, resolver);
        FaceInfoItemHelper.loadImageInfo(item, resolver);
        return item;
    }

    /**
     * Return an instance of FaceInfoItem.
     *
     * @param faceId Face ID
     * @param imageId Image ID
     * @param x Position x of the face
     * @param y Position y of the face
     * @param width Width of the rectangle
     * @param height Height of the rectangle
     * @param clusterId Cluster ID
     * @param faceThumbnailPath Face thumbnail data path
     * @param imageOrientation Image orientation
     * @param imagePath Image file path
     * @return FaceInfoItem
     */
    public static FaceInfoItem create(final int faceId, final int imageId, final int x, final int y,
            final int width, final int height, final int clusterId, final String faceThumbnailPath,
            final int imageOrientation,
            final String imagePath) {
        // This overload does no provider access. The int orientation is stored widened to float.
        return new FaceInfoItem(faceId, imageId, x, y, width, height, clusterId, faceThumbnailPath,
                imageOrientation, imagePath);
    }

    /**
     * Return an instance of FaceInfoItem.
     *
     * @param resolver ContentResolver
     * @param faceId Face ID
     * @param imageId Image ID
     * @param x Position x of the face
     * @param y Position y of the face
     * @param width Width of the rectangle
     * @param height Height of the rectangle
     * @param clusterId Cluster ID
     * @param identified Identified flag
     * @param faceThumbnailPath Face thumbnail data
     * @param contactId Contact ID
     * @param name Name
     * @param phoneticName Phonetic name
     * @return FaceInfoItem
     */
    public static FaceInfoItem create(final ContentResolver resolver,
            final int faceId, final int imageId, final int x, final int y,
            final int width, final int height, final int clusterId, final int identified,
            final String faceThumbnailPath,
            final int contactId, final String name, final String phoneticName) {
        // Only the image path and orientation are read from the provider here. Cluster, contact
        // and name fields stay exactly as the caller passed them.
        FaceInfoItem item = new FaceInfoItem(faceId, imageId, x, y, width, height,
                clusterId, identified, faceThumbnailPath,
                contactId, name, phoneticName);
        FaceInfoItemHelper.loadImageInfo(item, resolver);
        return item;
    }

    /**
     * Return an instance of FaceInfoItem.
     *
     * @param faceId Face ID
     * @return FaceInfoItem
     */
    public static FaceInfoItem create(final int faceId) {
        // No provider lookup is done, so every field other than the face ID keeps its -1 or null
        // placeholder.
        return new FaceInfoItem(faceId);
    }
}
