package com.sonyericsson.album.faceeditor.util;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.SparseIntArray;

import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.util.ContactsAccessor;
import com.sonyericsson.album.util.QueryWrapper;
import com.sonyericsson.album.util.StoragePaths;
import com.sonyericsson.album.util.dependency.AlbumDependency;
import com.velnenor.photoanalyzer.provider.face.FaceRecognitionStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utilities defined to extracting and updating face data in database.
 */
public class FaceDbUtils {

    /**
     * In PERSON_DATA, specification of intentional skipped faces.
     */
    public static final int SKIPPED_FACE_CLUSTER_ID = 0;

    /**
     * Fields default to a null path and 0 orientation when not read from a cursor.
     */
    public static final class ImageInfo {
        public String path = null;
        public int orientation = 0;
    }

    private static final Uri URI_CLUSTERING = FaceRecognitionStore.Images.Clustering.CONTENT_URI;

    /**
     * PERSON_DATA URI.
     */
    private static final Uri URI_FACE_METADATA = FaceRecognitionStore.Images.FaceMetadata.CONTENT_URI;

    private static final Uri URI_FACE_METADATA_ALL = FaceRecognitionStore.Images.FaceMetadata.CONTENT_ALL_URI;

    /**
     * DISTINCT is placed inside the first projection entry so it lands right after SELECT and each
     * cluster id comes back once. The cursor column is still read by the name clustering_id.
     */
    private static final String[] PROJECTIONS_CLUSTERING = {
        " DISTINCT clustering_id"
    };

    private static final String[] PROJECTION_META_STATUS = {
        "image_id",
        "orientation",
        "_data"
    };

    private static final String[] PROJECTION_FACE_METADATA = {
        "_id",
        "image_id",
        "pos_x",
        "pos_y",
        "width",
        "height",
        "clustering_id",
        "face_thumbnail_data",
    };

    /**
     * Queries unnamed face entries from whole database.
     *
     * @param cr The ContentResolver.
     * @return True if exist or false if not.
     */
    public static boolean checkIfUnnamedFaceExist(ContentResolver cr) {
        boolean result = false;
        String[] projection = {
                "_id"
        };
        // Discarded faces are marked identified, so they are not counted here even though they sit
        // in cluster 0.
        String selection = "is_identified = 0";

        Cursor cursor = ProviderAccessor.query(cr, URI_FACE_METADATA, projection, selection, null, null);
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    result = true;
                }
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Checks if entries contains unnamed face and belongs to the same cluster id.
     *
     * @param cr           The ContentResolver.
     * @param currentClusterId Cluster id.
     * @return True if exist or false if not.
     */
    public static boolean checkIfUnnamedFaceExist(ContentResolver cr, int currentClusterId) {
        // Counts only unnamed faces of the given cluster. Passing 0 checks unnamed faces in the
        // skipped cluster.
        boolean result = false;
        String[] projection = {
                "_id"
        };

        String selection = "is_identified = ? AND clustering_id = ?";

        String[] selectionArgs = new String[2];
        selectionArgs[0] = String.valueOf(0);
        selectionArgs[1] = String.valueOf(currentClusterId);

        Cursor cursor = ProviderAccessor.query(
                cr, URI_FACE_METADATA, projection, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    result = true;
                }
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Checks if the named entries exist in the same cluster id,
     * which excluded the removed entry.
     *
     * @param cr The ContentResolver.
     * @param currentClusterId Cluster id.
     * @param excludedId Exclude removed entry.
     * @return True if exist or false if not.
     */
    public static boolean checkNamedFaceExistsInSameCluster(
            ContentResolver cr, long currentClusterId, int excludedId) {
        String[] projection = {
                "is_identified"
        };
        StringBuilder selection = new StringBuilder();

        // The excluded face is left out so the check answers whether the cluster stays named after
        // that face is removed.
        selection.append("clustering_id")
                .append(" = ")
                .append(currentClusterId)
                .append(" AND ");

        selection.append("is_identified")
                .append(" = 1 AND ");

        selection.append("_id")
                .append(" NOT IN")
                .append("(")
                .append(excludedId)
                .append(")");

        Cursor cursor = null;
        try {
            cursor = ProviderAccessor.query(
                    cr, FaceRecognitionStore.Images.FaceMetadata.CONTENT_URI, projection,
                    selection.toString(), null, null);
            if (cursor != null && cursor.getCount() > 0) {
                return true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Gets image file list of all unnamed faces.
     *
     * @param cr The ContentResolver.
     * @return The list of file path, or null if a file path could not be resolved.
     */
    public static ArrayList<String> getAllUnidentifiedImagePathList(ContentResolver cr) {
        ArrayList<String> resultList = new ArrayList<String>();

        String[] projection = {
                "image_id"
        };

        String selection = "clustering_id != 0 AND is_identified = 0";

        Cursor cursor = ProviderAccessor.query(cr, URI_FACE_METADATA_ALL, projection, selection, null, null);

        if (cursor != null) {
            try {
                // The list holds distinct paths, because an image with several unnamed faces would
                // otherwise be added once per face.
                if (cursor.moveToFirst()) {
                    do {
                        int sourceId = cursor.getInt(
                                cursor.getColumnIndex("image_id"));
                        String imagePath = ImageDbUtils.getImageFilePath(cr, sourceId);
                        // A single image whose path cannot be resolved makes the whole result
                        // null, not a shorter list.
                        if (imagePath == null) {
                            return null;
                        }

                        if (!resultList.contains(imagePath)) {
                            resultList.add(imagePath);
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        return resultList;
    }

    /**
     * Gets the cluster id by the face id.
     *
     * @param cr The ContentResolver.
     * @param faceId The face id.
     * @return The cluster id.
     */
    public static int getClusterIdBySpecifiedFaceId(ContentResolver cr, int faceId) {
        String[] projection = {
            "clustering_id"
        };
        StringBuilder selection = new StringBuilder();

        selection.append("_id")
                 .append("=")
                 .append(faceId);

        Cursor cursor = null;
        try {
            cursor = ProviderAccessor.query(
                    cr, FaceRecognitionStore.Images.FaceMetadata.CONTENT_URI, projection,
                    selection.toString(), null, null);
            // 0 is returned unless exactly one row matches, and that value equals the
            // skipped-cluster id.
            int clusterId = 0;
            if (cursor != null && cursor.getCount() == 1 && cursor.moveToFirst()) {
                clusterId = cursor.getInt(
                        cursor.getColumnIndex("clustering_id"));
            }
            return clusterId;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Gets the name of specified Face.
     *
     * @param cr The ContentResolver.
     * @param clusteringId The cluster id.
     * @return The facial name.
     */
    public static String getFaceName(ContentResolver cr, int clusteringId) {
        String result = null;
        String[] projection = {
                "face_name"
        };
        String selection = "clustering_id = ?";
        String[] selectionArgs = {
                String.valueOf(clusteringId)
        };
        Cursor cursor = ProviderAccessor.query(cr, URI_CLUSTERING, projection, selection, selectionArgs, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(
                            "face_name"));
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Gets cluster thumbnail path.
     *
     * @param context An context.
     * @param clusteringId The cluster id.
     * @return The cluster Thumbnail path.
     */
    public static String getClusterThumbnailPath(Context context, int clusteringId) {
        // Returns null when the analyzer API is not available and when the cluster has no
        // thumbnail row or value.
        if (!DependencyManager.isAvailable(context, AlbumDependency.PHOTO_ANALYZER_API_2_0)) {
            return null;
        }

        ContentResolver cr = context.getContentResolver();

        String result = null;
        String[] projection = {
                "face_thumbnail_data"
        };
        String selection = "clustering_id = ?";
        String[] selectionArgs = {
                String.valueOf(clusteringId)
        };

        Cursor cursor = ProviderAccessor.query(
                cr, URI_CLUSTERING, projection, selection, selectionArgs, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex(
                        "face_thumbnail_data"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Prepare ContentValue for cluster thumbnail update or addition.
     *
     * @param context An context.
     * @param contentValue The content value storage.
     * @param clusteringId The cluster id.
     */
    public static void setContentValuesForClusterThumbnail(
            Context context, ContentValues contentValue, int clusteringId) {
        // When the analyzer API is not available, contentValue is left untouched.
        if (!DependencyManager.isAvailable(context, AlbumDependency.PHOTO_ANALYZER_API_2_0)) {
            return;
        }

        // The name is the cluster id, an underscore and the current time in milliseconds, for
        // example "12_<millis>". The time part gives a new name on each call.
        String fileName = Integer.toString(clusteringId) + "_"
                + Long.toString(System.currentTimeMillis());

        contentValue.put("face_thumbnail_data",
                FaceConstants.CLUSTERING_FACE_THUMBNAILS_DIR + fileName);
    }

    /**
     * Gets the path of specified Face.
     *
     * @param cr The ContentResolver.
     * @param faceId The face id.
     * @return The path of specified Face.
     */
    public static String getFaceThumbnailPath(ContentResolver cr, int faceId) {
        String result = null;
        String[] projection = {
                "face_thumbnail_data"
        };
        String selection = "_id = ?";
        String[] selectionArgs = {
                String.valueOf(faceId)
        };
        Cursor cursor = ProviderAccessor.query(
                cr, URI_FACE_METADATA, projection, selection, selectionArgs, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(
                            "face_thumbnail_data"));
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Gets Face number of specified cluster .
     *
     * @param cr The ContentResolver.
     * @param clusterId The cluster id.
     * @return The face number.
     */
    public static int getFaceNumInCluster(ContentResolver cr, int clusterId) {
        String selection = "clustering_id"
                + " = " + clusterId + " AND "
                + "is_identified" + " = 1";

        Cursor cursor = ProviderAccessor.query(
                cr, URI_FACE_METADATA, null, selection, null, null);

        // -1 means the query returned no cursor. Otherwise only identified faces of the cluster
        // are counted.
        int result = -1;
        if (cursor != null) {
            try {
                result = cursor.getCount();
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Gets cluster number, whose name are same as specified name.
     *
     * @param cr The ContentResolver.
     * @param faceName The name.
     * @return The cluster number.
     */
    public static int getSameNameNumOfCluster(ContentResolver cr, String faceName) {
        String selection = "face_name"
                + " = ?";
        String[] selectionArgs = {
                faceName
        };

        Cursor cursor = ProviderAccessor.query(
                cr, URI_CLUSTERING, null, selection, selectionArgs, null);

        // -1 means the query returned no cursor, not that no cluster has the name.
        int result = -1;
        if (cursor != null) {
            try {
                result = cursor.getCount();
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Gets the skipped faces.
     *
     * @param cr The ContentResolver.
     * @return The skipped faces.
     */
    public static List<Integer> getSkippedFaceIdList(ContentResolver cr) {
        // Returns every face in cluster 0, whether identified or not.
        String selection = "clustering_id"
                + " = " + SKIPPED_FACE_CLUSTER_ID;
        List<Integer> resultList = getFaceIdList(cr, selection, null, null);
        return resultList;
    }


    /**
     * Gets ordered faces.
     *
     * @param cr The ContentResolver.
     * @param clusterId The cluster id.
     * @return The ordered and unidentified faces.
     */
    public static List<Integer> getSuggestFaceIdList(ContentResolver cr, int clusterId) {
        List<Integer> suggestList = new ArrayList<Integer>();
        String selection = "clustering_id"
                + " = ? AND "
                + "is_identified"
                + " = ?";
        String[] selectionArgs = {
            String.valueOf(clusterId),
            String.valueOf(0),
        };

        // The order comes from the image's datetaken, newest first. Within one image, faces keep
        // the row order returned by the face query.
        Map<Integer, List<Integer>> target = getFaceIdMap(cr, selection, selectionArgs);
        List<Integer> order = getImageIdList(cr, null, null, "datetaken DESC");
        for (Integer imageId : order) {
            List<Integer> faces = target.get(imageId);
            if (faces != null) {
                suggestList.addAll(faces);
            }
        }
        return suggestList;
    }

    /**
     * Gets recently faces.
     *
     * @param cr The ContentResolver.
     * @param clusterId The cluster id.
     * @param isIdentified The identified state.
     * @return The recently faces.
     */
    public static int getRecentFaceIdInCluster(ContentResolver cr,
                                               int clusterId,
                                               int isIdentified) {
        String selection = "clustering_id"
                + " = ? AND "
                + "is_identified"
                + " = ?";
        String[] selectionArgs = {
                String.valueOf(clusterId),
                String.valueOf(isIdentified),
        };

        // Only the newest image that has a matching face is used. Its highest face id is returned,
        // and 0 when no image matches.
        Map<Integer, List<Integer>> target = getFaceIdMap(cr, selection, selectionArgs);
        List<Integer> order = getImageIdList(cr, null, null, "datetaken DESC");

        for (Integer imageId : order) {
            List<Integer> faces = target.get(imageId);
            if (faces != null) {
                return Collections.max(faces).intValue();
            }
        }
        return 0;
    }

    /**
     * Gets the UnnamedFace id list.
     *
     * @param cr The ContentResolver.
     * @param fiterExisting To filter the Existing clusters?
     * @return The unnamed faceid list.
     */
    public static List<Integer> getUnnamedFaceIdList(ContentResolver cr, boolean fiterExisting) {
        String selection = null;
        String[] selectionArgs = null;

        // When filtering, faces in cluster 0 and in every cluster listed in the clustering table
        // are excluded. The list always holds at least 0, so the NOT IN clause is never empty.
        if (fiterExisting) {
            ArrayList<Integer> clusterIds = getClusteringIdList(cr);

            selection = "is_identified" + " = ?"
                    + " AND " + "clustering_id"
                    + " NOT IN ( " + SKIPPED_FACE_CLUSTER_ID;

            if (clusterIds.size() > 0) {
                selection += " , " + Utils.listToCommaSeparatedString(clusterIds);
            }
            selection += " ) ";

            selectionArgs = new String[]{String.valueOf(0)};
        } else {
            // Without filtering, every unidentified face outside cluster 0 is returned, whether or
            // not its cluster is listed in the clustering table.
            selection = "clustering_id"
                    + " != ?"
                    + " AND " + "is_identified"
                    + " = ?";
            selectionArgs = new String[]{String.valueOf(0), String.valueOf(0)};
        }

        List<Integer> resultList = new ArrayList<Integer>();
        Map<Integer, List<Integer>> target = getFaceIdMap(cr, selection, selectionArgs);
        List<Integer> order = getImageIdList(cr, null, null, "datetaken DESC");
        // Faces come out grouped by image, newest image first. Faces whose image has no metadata
        // status row are dropped.
        for (Integer imageId : order) {
            List<Integer> faces = target.get(imageId);
            if (faces != null) {
                resultList.addAll(faces);
            }
        }
        return resultList;
    }

    /**
     * Updates the Face Thumbnail.
     *
     * @param cr The ContentResolver.
     * @param faceId The face id.
     * @param thumbnailPath The thumbnail path.
     */
    public static void updateFaceThumbnail(ContentResolver cr, int faceId, String thumbnailPath) {
        String where = "_id" + " = " + faceId;
        ContentValues contentValue = new ContentValues();
        contentValue.put("face_thumbnail_data", thumbnailPath);
        ProviderAccessor.update(
                cr, URI_FACE_METADATA, contentValue, where, null);
    }

    public static String updateClusterThumbnail(Context context, int clusterId) {
        if (!DependencyManager.isAvailable(context, AlbumDependency.PHOTO_ANALYZER_API_2_0)) {
            return null;
        }

        ContentResolver contentResolver = context.getContentResolver();
        String clusteringThumbnailPath = null;

        // A thumbnail path is only assigned when the cluster has none yet. An existing path is
        // returned unchanged. Only the stored path is set here, no file is written.
        clusteringThumbnailPath = FaceDbUtils.getClusterThumbnailPath(context, clusterId);
        if (clusteringThumbnailPath == null) {
            ContentValues contentValues = new ContentValues();
            clusteringThumbnailPath = FaceUtils.getClusteringThumbnailDirectory()
                    + FaceUtils.generateThumbnailFileName(clusterId);
            contentValues.put("face_thumbnail_data",
                    clusteringThumbnailPath);
            String where = "clustering_id" + " = " + clusterId;
            int result = ProviderAccessor.update(contentResolver, URI_CLUSTERING, contentValues, where, null);
            // The update must touch exactly one clustering row. Otherwise null is returned,
            // although the assigned path may already have been written to some rows.
            if (result != 1) {
                clusteringThumbnailPath = null;
            }
        }
        return clusteringThumbnailPath;
    }

    /**
     * Get the ClusterId of new Face.
     *
     * @param cr The ContentResolver.
     * @return The ClusterId.
     */
    public static long getNewClusterId(ContentResolver cr) {
        String[] projection = {
            "clustering_id"
        };

        String sortOrder = "clustering_id" + " DESC";

        // The highest existing cluster id plus one, for example 8 when the largest id is 7. An
        // empty table gives 1. A null cursor gives 0, which equals SKIPPED_FACE_CLUSTER_ID, so
        // callers must not treat 0 as a new cluster.
        long clusterId = 0;
        Cursor cursor = null;
        try {
            cursor = ProviderAccessor.query(
                    cr, URI_FACE_METADATA_ALL, projection, null, null, sortOrder);
            if (cursor == null) {
                return 0;
            }
            if (cursor.moveToFirst()) {
                clusterId = cursor.getLong(
                        cursor.getColumnIndex("clustering_id"));
                clusterId++;
            } else {
                clusterId++;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return clusterId;
    }

    /**
     * Sets the specified name's contentValue.
     *
     * @param context A Context.
     * @param contentValue The contentValue.
     * @param contactId The contact id.
     */
    public static void setValueFromContacts(
            Context context, ContentValues contentValue, long contactId) {

        Cursor cursor = null;
        try {
            cursor = getContactsDataCursor(context, contactId);
            // When the contact is not found, contentValue is left untouched and no name columns
            // are set.
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }

            long photoId = cursor.getLong(cursor.getColumnIndex("photo_id"));
            String displayName = cursor.getString(
                    cursor.getColumnIndex("display_name"));
            String phoneticName = cursor.getString(
                    cursor.getColumnIndex("phonetic_name"));
            // An empty or missing phonetic name falls back to the display name, so
            // face_phonetic_name is always filled when a contact row exists.
            if (phoneticName == null || phoneticName.equals("")) {
                phoneticName = displayName;
            }

            contentValue.put("contact_id", contactId);
            contentValue.put("photo_id", (int) photoId);
            contentValue.put("face_name", displayName);
            contentValue.put("face_phonetic_name", phoneticName);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the face metadata Cursor.
     *
     * @param cr The ContentResolver.
     * @param selection The selection.
     * @return The face metadata Cursor.
     */
    public static Cursor getUnamedFaceMetadataCursor(ContentResolver cr, final String selection) {
        String resultSelection = "is_identified" + " = 0";

        // A blank caller selection is ignored. A non-blank one is appended after AND without
        // parentheses, so a caller clause using OR must bring its own parentheses.
        if (selection != null && selection.trim().length() > 0) {
            resultSelection += " AND " + selection;
        }
        return getFaceMetadataCursor(cr, resultSelection);
    }

    /**
     * This calls the resolver directly, not through ProviderAccessor. The caller owns the returned
     * cursor and must close it.
     */
    public static Cursor getFaceMetadataCursor(ContentResolver cr, String selection) {
        return cr.query(
                URI_FACE_METADATA, PROJECTION_FACE_METADATA, selection, null,
                "image_id" + " DESC");
    }

    /**
     * Returns the contact data Cursor.
     *
     * @param context A Context.
     * @param contactId The contact id.
     * @return The contact data Cursor.
     */
    private static Cursor getContactsDataCursor(Context context, long contactId) {
        String[] projection = {
                "display_name",
                "phonetic_name",
                "photo_id"
        };
        String selection = "_id" + " = " + contactId;

        Cursor cursor = ContactsAccessor.getContacts(
                context, projection, selection, null, null, null);
        return cursor;
    }

    /**
     * checks the Image Analyzed
     *
     * @param cr The ContentResolver.
     * @param imageId The image id.
     * @return True:analyzed,False:not yet or none,
     */
    public static boolean checkImageAlreadyAnalyzed(ContentResolver cr, int imageId) {
        String[] projection = {
            "image_id"
        };
        String selection = "image_id" + " = " + imageId;
        Cursor cursor = null;
        try {
            cursor = QueryWrapper.query(
                    cr, FaceRecognitionStore.Images.MetadataStatus.CONTENT_URI, projection, selection,
                    null);
            // Reports true only when exactly one status row exists for the image. Duplicate rows
            // read as not analyzed.
            if (cursor != null && cursor.getCount() == 1) {
                return true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Gets the FaceId List.
     *
     * @param cr The ContentResolver.
     * @param selection The selection.
     * @param selectionArgs The selectionArgs.
     * @param order The order.
     * @return Face id list.
     */
    private static List<Integer> getFaceIdList(
            ContentResolver cr, String selection, String[] selectionArgs,
            String order) {
        List<Integer> resultSet = new ArrayList<Integer>();

        String[] projections = {
                "_id"
        };

        Cursor cursor = ProviderAccessor.query(
                cr, URI_FACE_METADATA, projections, selection, selectionArgs, order);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int faceId = cursor.getInt(cursor.getColumnIndex(
                            "_id"));
                    resultSet.add(faceId);

                } while (cursor.moveToNext());
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return resultSet;
    }

    /**
     * Checks whether the cluster id exists.
     *
     * @param cr The ContentResolver.
     * @param clusterId The clusterId.
     * @return True if the cluster exists, false if not.
     */
    public static boolean isExistingClusterId(ContentResolver cr, int clusterId) {
        String[] projection = {
            "_id"
        };
        StringBuilder selection = new StringBuilder();
        selection.append("clustering_id")
                 .append("=").append(clusterId);
        Cursor cursor = null;
        try {
            cursor = ProviderAccessor.query(
                    cr, FaceRecognitionStore.Images.Clustering.CONTENT_URI, projection,
                    selection.toString(), null, null);
            // Exactly one clustering row must match. Duplicate rows for the id read as not
            // existing.
            if (cursor != null && cursor.getCount() == 1 && cursor.moveToFirst()) {
                return true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Gets Image ids list.
     *
     * @param cr The ContentResolver.
     * @param selection The selection.
     * @param selectionArgs The selectionArgs.
     * @param order The order.
     * @return Image id list.
     */
    private static List<Integer> getImageIdList(ContentResolver cr,
                                                String selection,
                                                String[] selectionArgs,
                                                String order) {
        List<Integer> resultSet = new ArrayList<Integer>();
        String[] projections = {
            "image_id"
        };

        Cursor cursor = null;
        try {
            // Rows keep the order given by the order argument, which the callers use to rank
            // images by date.
            cursor = ProviderAccessor.query(
                    cr, FaceRecognitionStore.Images.MetadataStatus.CONTENT_URI, projections, selection,
                    selectionArgs, order);
            if (cursor != null && cursor.moveToFirst()) {
                int imageIdIndex =
                        cursor.getColumnIndex("image_id");
                do {
                    int imageId = cursor.getInt(imageIdIndex);
                    resultSet.add(imageId);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return resultSet;
    }

    /**
     * Gets Face Id map.
     *
     * @param cr The ContentResolver.
     * @param selection The selection.
     * @param selectionArgs The selectionArgs.
     * @return imageId - faceId map.
     */
    @SuppressLint("UseSparseArrays")
    private static Map<Integer, List<Integer>> getFaceIdMap(ContentResolver cr,
                                                            String selection,
                                                            String[] selectionArgs) {
        // Maps each image id to its face ids, keeping the face query's row order within each
        // image.
        Map<Integer, List<Integer>> resultSet = new HashMap<Integer, List<Integer>>();

        String[] projections = {
                "_id",
                "image_id"
        };

        Cursor cursor = null;
        try {
            cursor = QueryWrapper.query(
                    cr, FaceRecognitionStore.Images.FaceMetadata.CONTENT_URI, projections, selection,
                    selectionArgs);
            if (cursor != null && cursor.moveToFirst()) {
                int faceIdIndex = cursor.getColumnIndex(
                        "_id");
                int imageIdIndex = cursor.getColumnIndex(
                        "image_id");
                do {
                    int faceId = cursor.getInt(faceIdIndex);
                    int imageId = cursor.getInt(imageIdIndex);
                    List<Integer> faceList = resultSet.get(imageId);
                    if (faceList != null) {
                        faceList.add(faceId);
                    } else {
                        faceList = new ArrayList<Integer>();
                        faceList.add(faceId);
                        resultSet.put(imageId, faceList);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return resultSet;
    }

    /**
     * Determines if faceId is a manual face or not according the
     * faceData as there is no DB flag.
     *
     * @param cr The ContentResolver.
     * @param faceId The face id.
     * @return true if it is an added or a manual face or
     * false if it is an automatic one.
     */
    public static boolean isManualAddedFace(ContentResolver cr, long faceId) {
        // The default is true, so a missing face row or a null cursor reports the face as manual.
        boolean result = true;
        String[] projection = {
            "ffv"
        };
        String selection = "_id" + " = " + faceId;

        Cursor cursor = ProviderAccessor.query(
                cr, URI_FACE_METADATA, projection, selection, null, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    byte[] ffv = cursor.getBlob(
                            cursor.getColumnIndex("ffv"));
                    // An absent or empty ffv blob is what marks a face as manual, because there is
                    // no separate flag column.
                    result = (ffv == null || ffv.length == 0);
                }
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Determines if the faceName has been registered.
     *
     * @param cr The ContentResolver.
     * @param faceName The facial name.
     * @return true If it's already registered name.
     * false is not.
     */
    public static boolean isRegisteredName(ContentResolver cr, String faceName) {
        String[] projections = {
                "clustering_id"
        };
        String selection = "face_name" + " =  '"
                + Utils.replaceInvalidSign(faceName) + "'";
        Cursor cursor = ProviderAccessor.query(
                cr, URI_CLUSTERING, projections, selection, null, null);
        boolean result = false;

        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    result = true;
                }
            } finally {
                cursor.close();
            }
        }
        return result;

    }

    /**
     * Returns the image Cursor.
     *
     * @param cr The ContentResolver.
     * @param selection The selection.
     * @return The image Cursor.
     */
    public static Cursor getImageStatusCursor(
            ContentResolver cr, final String selection) {
        String resultSelection = "status = 2";

        // The caller selection is ANDed after the status filter without parentheses. The caller
        // owns and must close the returned cursor.
        if (selection != null && selection.trim().length() > 0) {
            resultSelection += " AND " + selection;
        }

        return ProviderAccessor.query(
                cr, FaceRecognitionStore.Images.MetadataStatus.CONTENT_URI, PROJECTION_META_STATUS,
                resultSelection, null, "datetaken" + " DESC");
    }

    /**
     * Returns the image Cursor.
     *
     * @param cr The ContentResolver.
     * @param selection The selection.
     * @return The image Cursor.
     */
    private static Cursor getImageMetadataStatusCursor(ContentResolver cr, final String selection) {
        return ProviderAccessor.query(
                cr, FaceRecognitionStore.Images.MetadataStatus.CONTENT_URI, PROJECTION_META_STATUS,
                selection, null, null);
    }

    /**
     * Gets the Media-Status in the USBDisk.
     *
     * @param context A Context.
     * @return The MediaList you want to inspect.
     */
    public static List<ImageInfo> getMediaStatusUsbdiskList(Context context) {
        List<ImageInfo> resultList = new ArrayList<ImageInfo>();

        // The LIKE pattern matches only paths under the USB root that contain at least one further
        // slash after it.
        Cursor cursor = getImageMetadataStatusCursor(
                context.getContentResolver(),
                " ( " + "_data"
                + " like '" + StoragePaths.getInstance(context).getExtUsbPath() + "%/%'"
                + " )");
        if (cursor != null) {
            try{
                int imageDataIndex = cursor.getColumnIndex("_data");
                int imageOrientationIndex = cursor.getColumnIndex("orientation");
                // moveToNext from the initial position visits every row, including the first.
                while (cursor.moveToNext()) {
                    ImageInfo imageInfo = new ImageInfo();
                    imageInfo.path = cursor.getString(imageDataIndex);
                    imageInfo.orientation = cursor.getInt(imageOrientationIndex);
                    resultList.add(imageInfo);
                }
            } finally {
                cursor.close();
            }
        }
        return resultList;
    }

    /**
     * Discards the specified face.
     *
     * @param cr The ContentResolver.
     * @param faceId The face id.
     */
    public static void discardFace(ContentResolver cr, int faceId) {
        // Moving the face to cluster 0 and marking it identified keeps it out of both unnamed-face
        // checks (which need is_identified = 0) and named counts (which skip cluster 0).
        ContentValues upadteValue = new ContentValues();
        upadteValue.put("clustering_id", 0);
        upadteValue.put("is_identified", 1);
        updateFaceMetadataStatus(cr, upadteValue, faceId);
    }

    /**
     * Update the specified face.
     *
     * @param cr The ContentResolver.
     * @param upadteValue The upadted ContentValues.
     * @param faceId The face id.
     * @return The result of Update a specified face.
     */
    private static int updateFaceMetadataStatus(ContentResolver cr,
                                                ContentValues upadteValue,
                                                int faceId) {
        String where = "_id" + " = " + faceId;

        return ProviderAccessor.update(
                cr, FaceRecognitionStore.Images.FaceMetadata.CONTENT_URI,
                upadteValue, where, null);
    }

    /**
     * Get the face numbers of each cluster that had been registered (is_identified = 1).
     *
     * @param cr The ContentResolver.
     * @return SparseIntArray including clusterid and face numbers.
     */
    public static SparseIntArray getNamedFaceNumMap(ContentResolver cr) {
        SparseIntArray resultMap = new SparseIntArray();

        final String[] projection = {
                "clustering_id",
                "count(" + "clustering_id" + ")"
        };

        // The provider wraps the selection in parentheses, which closes the GROUP BY clause.
        String selection = "is_identified" + " = 1 ) "
                + "GROUP BY (" + "clustering_id";
        String sortOrder = "clustering_id" + " asc";

        Cursor cursor = null;
        try {
            cursor = ProviderAccessor.query(cr, FaceRecognitionStore.Images.FaceMetadata.CONTENT_URI,
                    projection, selection, null, sortOrder);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    int clusteringId = cursor.getInt(
                            cursor.getColumnIndex("clustering_id"));
                    // The column is looked up by the same "count(clustering_id)" text used in the
                    // projection, so the two strings must stay identical.
                    int count = cursor.getInt(
                            cursor.getColumnIndex("count("
                            + "clustering_id"
                            + ")"));
                    // Cluster 0 holds skipped or discarded faces and is left out of the counts, so
                    // only real clusters appear in the map.
                    if (clusteringId > 0) {
                        resultMap.put(clusteringId, count);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return resultMap;
    }

    /**
     * Gets Clustering id List.
     *
     * @param cr A ContentResolver.
     * @return Clustering id list.
     */
    private static ArrayList<Integer> getClusteringIdList(ContentResolver cr) {
        ArrayList<Integer> resultSet = new ArrayList<Integer>();

        Cursor cursor = ProviderAccessor.query(cr, URI_CLUSTERING, PROJECTIONS_CLUSTERING, null, null,
                null);
        if (cursor != null) {
            int index = cursor.getColumnIndex("clustering_id");
            while (cursor.moveToNext()) {
                int clusterId = cursor.getInt(index);
                resultSet.add(clusterId);
            }
            cursor.close();
        }

        return resultSet;
    }

    /**
     * Returns if current user is selecting add new person item.
     *
     * @return true if current select item is "add new person".
     */
    public static boolean isAddedNewFace(int spinnerSelectedClusterId) {
        // -1 is the selection value for the "add new person" entry.
        return spinnerSelectedClusterId == -1 ? true : false;
    }
}
