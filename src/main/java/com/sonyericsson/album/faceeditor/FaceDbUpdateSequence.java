/*
 * Turns a face-naming action into content provider operations on the face metadata, clustering and
 * metadata status tables. execute handles one face, using the item and parameter from the
 * four-argument constructor. It checks free space, then switches on the input kind to fill values
 * for the face row and its cluster row. It queues insert, update or delete operations, applies
 * them in one batch, and afterwards writes the cluster thumbnail file if it is missing. For
 * cluster-wide and multi-face edits, prepare builds an operation list from any parameter and
 * commit applies it, so prepare must run before commit.
 */
package com.sonyericsson.album.faceeditor;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.sonyericsson.album.R;
import com.sonyericsson.album.common.io.FileUtils;
import com.sonyericsson.album.common.util.FilesystemUtils;
import com.sonyericsson.album.faceeditor.model.FaceInfoItem;
import com.sonyericsson.album.faceeditor.util.FaceDbUtils;
import com.sonyericsson.album.faceeditor.util.FaceUtils;
import com.sonyericsson.album.faceeditor.util.Utils;
import com.sonyericsson.album.folders.StorageUtil;
import com.velnenor.photoanalyzer.provider.face.FaceRecognitionStore;

import java.util.ArrayList;

/**
 * Updates tables for selecting a candidate.
 */
public class FaceDbUpdateSequence {

    /**
     * One mebibyte (1048576 bytes), the free-space threshold isMemoryFull passes to
     * FilesystemUtils.hasSpace.
     */
    private static final int MEMORY_FULL_THRESHOLD_BYTES = 1048576;

    /**
     * Set only by the four-argument constructor; execute reads it from its first switch on, so
     * execute needs that constructor.
     */
    private RequestParameter mParameter;

    private final ContentResolver mResolver;

    /**
     * The single face that execute updates, inserts or deletes; also set only by the four-argument
     * constructor.
     */
    private FaceInfoItem mFaceInfoItem;

    /**
     * Stays null unless setClusteringFaceThumbnailBitmap runs before execute; it is the image
     * execute saves as the cluster thumbnail file.
     */
    private Bitmap mClusteringFaceThumbnailBitmap = null;

    private final Context mContext;

    public FaceDbUpdateSequence(
            ContentResolver resolver, FaceInfoItem item, RequestParameter parameter,
            Context context) {

        mContext = context;
        mFaceInfoItem = item;
        mParameter = parameter;
        mResolver = resolver;
    }

    /**
     * For the prepare and commit path: the parameter and face item stay null, so execute needs the
     * other constructor.
     */
    public FaceDbUpdateSequence(Context context) {

        mContext = context;
        mResolver = mContext.getContentResolver();
    }

    public void setClusteringFaceThumbnailBitmap(Bitmap bitmap) {

        // Keeps an immutable bitmap made from the argument, to be written out at the end of a
        // successful execute.
        mClusteringFaceThumbnailBitmap = Bitmap.createBitmap(bitmap);

    }

    /**
     * Returns MEMORY_FULL_ERROR before touching the database, IGNORE when a suggested face's
     * cluster is gone, FAILURE when no new cluster id comes back, the input kind is unknown or the
     * batch yields no result, and SUCCESS otherwise.
     */
    public int execute() {

        // The space check comes first, and unlike commit it also shows a toast.
        if (isMemoryFull()) {
            Utils.showLongToastMessage(mContext,
                    R.string.face_strings_toast_short_info_memory_full_txt);

            return DbUpdateResult.MEMORY_FULL_ERROR;
        }

        // newValues becomes the face metadata row and clusteringValues the clustering row; both
        // carry the same clustering_id so the face points at its cluster.
        ContentValues newValues = new ContentValues();
        ContentValues clusteringValues = new ContentValues();
        ContentValues changeValues = null;

        ContentProviderResult[] applyBacthResult = null;
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        boolean deleteFaceData = false;
        String faceSelect = null;

        boolean clusteringInsert = false;
        // When true, the other unidentified faces of the face's old cluster are moved to
        // clustringId as well.
        boolean newUpdateClustring = false;
        // Zero means no cluster: SKIP and detached REMOVE_ICON faces get 0, and a new cluster id
        // of 0 is treated as failure.
        int clustringId = 0;

        // Set values.
        switch (mParameter.getHowToInputName()) {

            case HowToInputName.CONTACT: {
                // False when a named face already sits in the same cluster, so the rest of the old
                // cluster stays where it is.
                newUpdateClustring =
                        (mParameter.getFaceState() != FaceState.NAMED_FACE_EXISTS_IN_SAME_CLUSTER);
                // A brand-new cluster for the chosen contact; 0 aborts with FAILURE before any
                // operation is queued.
                clustringId = (int) FaceDbUtils.getNewClusterId(mResolver);
                if (clustringId == 0) {
                    return DbUpdateResult.FAILURE;
                }

                // This cluster has no row yet, so its row is inserted instead of updated further
                // down.
                clusteringInsert = true;

                newValues.put(
                        "clustering_id",
                        clustringId);
                clusteringValues.put(
                        "clustering_id",
                        clustringId);
                RequestParameterSelectCandidate selectCandidate =
                        (RequestParameterSelectCandidate) mParameter;
                FaceDbUtils.setValueFromContacts(
                        mContext,
                        clusteringValues,
                        selectCandidate.getContactId());

                FaceDbUtils.setContentValuesForClusterThumbnail(
                        mContext, clusteringValues, clustringId);

                break;

            }
            case HowToInputName.EXISTING_TAG: {
                newUpdateClustring =
                        (mParameter.getFaceState() != FaceState.NAMED_FACE_EXISTS_IN_SAME_CLUSTER);

                RequestParameterSelectCandidate selectCandidate = (RequestParameterSelectCandidate) mParameter;
                // Joins a cluster that already exists, so clusteringInsert stays false and the
                // cluster row is only updated if a thumbnail is added just below.
                int selectId = selectCandidate.getClusterId();
                clustringId = selectId;
                newValues.put(
                            "clustering_id",
                            selectId);
                clusteringValues.put(
                            "clustering_id",
                            selectId);

                // face_thumbnail_dataが無ければ追加する
                String path = FaceDbUtils.getClusterThumbnailPath(mContext, clustringId);
                if (path == null) {
                    FaceDbUtils.setContentValuesForClusterThumbnail(mContext, clusteringValues,
                            clustringId);
                }

                break;
            }
            case HowToInputName.MANUAL_INPUT: {
                newUpdateClustring =
                        (mParameter.getFaceState() != FaceState.NAMED_FACE_EXISTS_IN_SAME_CLUSTER);

                clustringId = (int) FaceDbUtils.getNewClusterId(mResolver);
                if (clustringId == 0) {
                    return DbUpdateResult.FAILURE;
                }

                clusteringInsert = true;

                newValues.put("clustering_id", clustringId);
                clusteringValues.put("clustering_id", clustringId);
                clusteringValues.put("clustering_id", clustringId);

                RequestParameterManualInput manualParameter =
                        (RequestParameterManualInput) mParameter;
                // Manually typed names go straight into the new cluster row, where the contact
                // case takes its values from the contact.
                clusteringValues.put(
                        "face_name",
                        manualParameter.getFaceName());
                clusteringValues.put(
                        "face_phonetic_name",
                        manualParameter.getFacePhoneticName());

                FaceDbUtils.setContentValuesForClusterThumbnail(
                        mContext, clusteringValues, clustringId);

                break;
            }
            case HowToInputName.REMOVE_ICON: {

                // Manually added faces are deleted outright; other faces stay in the table but are
                // detached by setting cluster 0.
                if (FaceDbUtils.isManualAddedFace(mResolver, mFaceInfoItem.getFaceId())) {
                    deleteFaceData = true;
                } else {
                    newValues.put(
                            "clustering_id",
                            0);
                }

                break;
            }
            case HowToInputName.SKIP: {
                newValues.put(
                        "clustering_id",
                        0);

                break;
            }
            case HowToInputName.SUGGEST_YES: {
                // Only the cluster's existence is checked; newValues gets nothing but
                // is_identified = 1 below, so the face keeps its current cluster.
                int clusterId = FaceDbUtils.getClusterIdBySpecifiedFaceId(mResolver,
                        mFaceInfoItem.getFaceId());
                // Ignore when the cluster of the face no longer exists.
                if (!FaceDbUtils.isExistingClusterId(mResolver, clusterId)) {
                    return DbUpdateResult.IGNORE;
                }

                break;
            }
            case HowToInputName.SUGGEST_NO: {
                // Rejecting a suggestion moves the face alone into a new cluster and leaves it
                // unidentified; no cluster row is inserted, and the old cluster's other faces are
                // not moved.
                clustringId = (int) FaceDbUtils.getNewClusterId(mResolver);
                if (clustringId == 0) {
                    return DbUpdateResult.FAILURE;
                }
                newValues.put(
                        "clustering_id",
                        clustringId);
                newValues.put("is_identified", 0);

                break;
            }
            case HowToInputName.REMOVE_BUTTON:
                // A delete needs no values; the delete branch below selects the face by its id.
                deleteFaceData = true;

                break;

            case HowToInputName.UPDATE_IDENTIFIED:
                newValues.put("is_identified", 1);

                break;

            // Unknown kinds fail without touching the database; this includes SIMILAR_CONFIRMED
            // and SIMILAR_SKIP, which only prepare handles.
            default:
                return DbUpdateResult.FAILURE;
        }

        // Every kind but SUGGEST_NO marks the face identified, because SUGGEST_NO already put 0; a
        // delete operation ignores these values.
        if (mParameter.getHowToInputName() != HowToInputName.SUGGEST_NO) {
            newValues.put("is_identified", 1);
        }

        int faceDetectionState = mParameter.getFaceDetectionState();
        // Determine whether to insert to FaceMetadataTable
        boolean insertFaceMetaData = false;
        // A manually drawn face has no face metadata row yet, so its position and size are added
        // and the row is inserted rather than updated.
        if (faceDetectionState == FaceDetectionState.NEWLY_ADDED_BY_MANUAL) {
            insertFaceMetaData = true;
            newValues.put(
                    "image_id",
                    mFaceInfoItem.getImageId());
            newValues.put(
                    "pos_x",
                    mFaceInfoItem.getPositionX());
            newValues.put(
                    "pos_y",
                    mFaceInfoItem.getPositionY());
            newValues.put(
                    "height",
                    mFaceInfoItem.getSizeHeight());
            newValues.put(
                    "width",
                    mFaceInfoItem.getSizeWidth());
        }

        // The status row is keyed by the parameter's image id while the face row uses the item's,
        // and it is queued ahead of the face insert in the same batch.
        boolean check = FaceDbUtils.checkImageAlreadyAnalyzed(mResolver, mParameter.getImageId());
        // Register the image in the metadata status table if it is not analyzed yet
        if (mParameter.getFaceDetectionState() == FaceDetectionState.NEWLY_ADDED_BY_MANUAL
                && !check) {
            ContentValues imageIdValue = new ContentValues();
            imageIdValue.put(
                    "image_id",
                    mParameter.getImageId());
            ops.add(
                    ContentProviderOperation.newInsert(
                            FaceRecognitionStore.Images.MetadataStatus.CONTENT_SPECIFIED_IMAGE_URI)
                            .withValues(imageIdValue)
                            .build());
        }

        // Binding each operation
        if (insertFaceMetaData) {
            // Insert takes precedence: a newly drawn face is inserted whatever the input kind, so
            // deleteFaceData is then not acted on.
            ops.add(
                    ContentProviderOperation.newInsert(
                            FaceRecognitionStore.Images.FaceMetadata.CONTENT_URI)
                            .withValues(newValues)
                            .build());

        } else if (deleteFaceData) {
            // Both delete and update select exactly this face's row by its _id.
            faceSelect = "_id=" + mFaceInfoItem.getFaceId();
            ops.add(
                    ContentProviderOperation.newDelete(
                            FaceRecognitionStore.Images.FaceMetadata.CONTENT_URI)
                            .withSelection(faceSelect, null)
                            .build());
        } else {
            faceSelect = "_id=" + mFaceInfoItem.getFaceId();
            ops.add(ContentProviderOperation
                    .newUpdate(FaceRecognitionStore.Images.FaceMetadata.CONTENT_URI)
                    .withValues(newValues)
                    .withSelection(faceSelect, null)
                    .build());

        }
        // New clusters from CONTACT and MANUAL_INPUT are inserted carrying their name and
        // thumbnail values.
        if (clusteringInsert) {
            ops.add(
                    ContentProviderOperation.newInsert(
                            FaceRecognitionStore.Images.Clustering.CONTENT_URI)
                            .withValues(clusteringValues)
                            .build());

        } else {
            // Update the cluster only when a thumbnail was set
            if (clusteringValues.getAsString("face_thumbnail_data") != null) {
                // Only EXISTING_TAG fills clusteringValues without inserting a cluster, so only it
                // can reach this update, and only when its cluster had no thumbnail path.
                String selectString = "clustering_id"
                        + "=" + clustringId;
                ops.add(
                        ContentProviderOperation.newUpdate(
                                FaceRecognitionStore.Images.Clustering.CONTENT_URI)
                                .withValues(clusteringValues)
                                .withSelection(selectString, null)
                                .build());
            }
        }

        // Move the other unidentified faces of the same cluster
        if (newUpdateClustring) {
            // Example: face 42 in cluster 7, named into new cluster 15, also moves every other
            // face in cluster 7 with is_identified = 0 to cluster 15; face 42 is moved by its own
            // row update instead.
            changeValues = new ContentValues();
            changeValues
                    .put("clustering_id", clustringId);
            // Uses the cluster id the item held when loaded, not clustringId, so it matches the
            // face's old cluster.
            String changeSameClustringName =
                    "clustering_id" + " = "
                            + mFaceInfoItem.getClusterId()
                            + " AND "
                            + "is_identified" + " = 0"
                            + " AND "
                            + "_id"
                            + " NOT IN("
                            + mFaceInfoItem.getFaceId()
                            + ")";

            ops.add(
                    ContentProviderOperation.newUpdate(
                            FaceRecognitionStore.Images.FaceMetadata.CONTENT_URI)
                            .withValues(changeValues)
                            .withSelection(changeSameClustringName, null)
                            .build());
        }

        // All operations go in one applyBatch call; an exception leaves the result null, which
        // becomes FAILURE below, and the list is cleared either way.
        if (ops.size() > 0) {
            try {
                applyBacthResult = mResolver.applyBatch(
                        "com.velnenor.photoanalyzer.provider.face", ops);
            } catch (Exception e) {
                // do nothing.
            }
            ops.clear();
        }

        if (applyBacthResult != null) {
            // Save the cluster thumbnail if the file does not exist yet
            String path = FaceDbUtils.getClusterThumbnailPath(mContext, clustringId);
            // clustringId is still 0 for SKIP, REMOVE_ICON, REMOVE_BUTTON, SUGGEST_YES and
            // UPDATE_IDENTIFIED; a null or empty path, or a file that already exists, skips the
            // save.
            if (!TextUtils.isEmpty(path) && !FileUtils.checkIfFileExist(path)) {
                // Splits at the last slash: "/a/b/c.jpg" gives dirPath "/a/b/" with the slash kept
                // and fileName "c.jpg"; a path without a slash gives index 0 and an empty dirPath.
                int index = path.lastIndexOf("/") + 1;
                String dirPath = path.substring(0, index);
                String fileName = path.substring(index, path.length());
                // Runs only after the batch returned a result, so a failed batch writes no
                // thumbnail file.
                FaceUtils.saveBitmap(mClusteringFaceThumbnailBitmap, dirPath, fileName);
            }
        } else {
            return DbUpdateResult.FAILURE;
        }

        return DbUpdateResult.SUCCESS;
    }

    /**
     * Unmounted external storage never counts as full; mounted storage counts as full when
     * hasSpace returns false for the one-mebibyte threshold.
     */
    private boolean isMemoryFull() {
        String path = Environment.getExternalStorageDirectory().getPath();
        return StorageUtil.isExternalStorageMounted()
                && !FilesystemUtils.hasSpace(path, MEMORY_FULL_THRESHOLD_BYTES);
    }

    /**
     * Builds operations without applying them; pass the result to commit after checking for null.
     * Returns null for unknown kinds or when SIMILAR_SKIP gets no new cluster id. Returns an empty
     * list when a CONTACT, EXISTING_TAG or MANUAL_INPUT parameter has the wrong subclass or is not
     * a CHANGE_ALL_IN_SAME_CLUSTER edit.
     */
    public ArrayList<ContentProviderOperation> prepare(RequestParameter parameter) {

        ContentValues newValues = new ContentValues();
        StringBuilder where = new StringBuilder();
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        switch (parameter.getHowToInputName()) {
            case HowToInputName.CONTACT:
                // A parameter of the wrong class yields no operations rather than an error.
                if (parameter instanceof RequestParameterSelectCandidate) {
                    ops.addAll(prepareForContacts((RequestParameterSelectCandidate) parameter));
                }
                break;
            case HowToInputName.EXISTING_TAG:
                if (parameter instanceof RequestParameterSelectCandidate) {
                    ops.addAll(prepareForExistingTag((RequestParameterSelectCandidate) parameter));
                }
                break;
            case HowToInputName.MANUAL_INPUT:
                if (parameter instanceof RequestParameterManualInput) {
                    ops.addAll(prepareForManualInput((RequestParameterManualInput) parameter));
                }
                break;
            case HowToInputName.SIMILAR_CONFIRMED: {
                // Example: face ids 3 and 8 with cluster 5 become one update that marks both faces
                // identified and sets them to cluster 5.
                newValues.put("is_identified", 1);
                newValues.put("clustering_id",
                        parameter.getClusterId());

                // Update Face metadata table.
                where.append("_id").append(" IN (")
                        .append(Utils.listToCommaSeparatedString(parameter.getFaceIdList()))
                        .append(") ");
                // The ids are written into the selection text, so no selection arguments are
                // passed.
                ops.add(updateTable(FaceRecognitionStore.Images.FaceMetadata.CONTENT_URI,
                        newValues, where.toString(), null));

                break;
            }
            case HowToInputName.SIMILAR_SKIP:
                // Skipped similar faces all move together into one new cluster; is_identified is
                // left as it was and no cluster row is inserted.
                int newClusterId = (int) FaceDbUtils.getNewClusterId(mResolver);
                if (newClusterId == 0) {
                    return null;
                }
                newValues.put("clustering_id", newClusterId);

                // Update Face metadata table.
                where.append("_id").append(" IN (")
                        .append(Utils.listToCommaSeparatedString(parameter.getFaceIdList()))
                        .append(") ");
                ops.add(updateTable(FaceRecognitionStore.Images.FaceMetadata.CONTENT_URI,
                        newValues, where.toString(), null));
                break;

            default:
                return null;
        }

        return ops;
    }

    /**
     * Applies operations from prepare; returns MEMORY_FULL_ERROR without applying them, FAILURE if
     * the batch throws, and SUCCESS otherwise. An empty list also gives FAILURE, because no batch
     * runs.
     */
    public int commit(ArrayList<ContentProviderOperation> ops) {

        if (isMemoryFull()) {
            return DbUpdateResult.MEMORY_FULL_ERROR;
        }

        ContentProviderResult[] applyBacthResult = null;

        if (ops.size() > 0) {
            try {
                applyBacthResult = mResolver.applyBatch(
                        "com.velnenor.photoanalyzer.provider.face", ops);
            } catch (Exception e) {
                // do nothing.
            }
            // Clears the caller's list, so committing the same list again finds it empty and
            // returns FAILURE.
            ops.clear();
        }

        return (applyBacthResult == null) ? DbUpdateResult.FAILURE : DbUpdateResult.SUCCESS;
    }

    private ArrayList<ContentProviderOperation> prepareForManualInput(
            RequestParameterManualInput manualParameter) {

        ContentValues newValues = new ContentValues();
        StringBuilder where = new StringBuilder();
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        // Only a whole-cluster rename writes anything. It sets the cluster's names and nulls
        // contact_id and photo_id, so the cluster is no longer tied to a contact.
        if (manualParameter.getFaceState() == FaceState.CHANGE_ALL_IN_SAME_CLUSTER) {
            newValues.put("face_name",
                    manualParameter.getFaceName());
            newValues.put("face_phonetic_name",
                    manualParameter.getFacePhoneticName());
            newValues.putNull("contact_id");
            newValues.putNull("photo_id");

            // Update Clustering table.
            where.append("clustering_id")
                    .append(" = ").append(manualParameter.getEditingClusterId());
            ops
                    .add(updateTable(FaceRecognitionStore.Images.Clustering.CONTENT_URI,
                            newValues, where.toString(), null));
        }
        return ops;
    }

    private ArrayList<ContentProviderOperation> prepareForContacts(
            RequestParameterSelectCandidate selectCandidate) {

        ContentValues newValues = new ContentValues();
        StringBuilder where = new StringBuilder();
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        // For a whole-cluster change, the edited cluster's row takes its values from the contact;
        // other face states produce no operations.
        if (selectCandidate.getFaceState() == FaceState.CHANGE_ALL_IN_SAME_CLUSTER) {
            FaceDbUtils.setValueFromContacts(
                    mContext,
                    newValues,
                    selectCandidate.getContactId());
            // Update Clustering table.
            where.append("clustering_id")
                    .append(" = ").append(selectCandidate.getEditingClusterId());
            ops
                    .add(updateTable(FaceRecognitionStore.Images.Clustering.CONTENT_URI,
                            newValues, where.toString(), null));
        }
        return ops;
    }

    private ArrayList<ContentProviderOperation> prepareForExistingTag(
            RequestParameterSelectCandidate selectCandidate) {
        ContentValues newValues = new ContentValues();
        StringBuilder where = new StringBuilder();
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        // Merges the edited cluster into the chosen one. Example: editing cluster 4 into cluster 9
        // first sets every face with clustering_id = 4 to 9, then deletes clustering row 4, with
        // both operations using the same selection.
        if (selectCandidate.getFaceState() == FaceState.CHANGE_ALL_IN_SAME_CLUSTER) {
            newValues.put("clustering_id",
                    selectCandidate.getClusterId());

            where.append("clustering_id").append(" = ")
                    .append(selectCandidate.getEditingClusterId());

            ops.add(updateTable(FaceRecognitionStore.Images.FaceMetadata.CONTENT_URI, newValues,
                    where.toString(), null));

            ops.add(deleteTable(FaceRecognitionStore.Images.Clustering.CONTENT_URI, where
                    .toString(), null));

        }
        return ops;
    }

    /**
     * Every caller here passes null selectionArgs and writes the values directly into the
     * selection.
     */
    private ContentProviderOperation updateTable(
            Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        return ContentProviderOperation.newUpdate(uri)
                .withValues(values)
                .withSelection(selection.toString(), selectionArgs)
                .build();
    }

    private ContentProviderOperation deleteTable(
            Uri uri, String selection, String[] selectionArgs) {

        return ContentProviderOperation.newDelete(uri)
                .withSelection(selection.toString(), selectionArgs)
                .build();
    }
}
