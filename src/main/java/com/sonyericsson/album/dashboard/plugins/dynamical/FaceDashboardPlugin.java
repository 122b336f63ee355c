/*
 * Builds exactly one faces dashboard item on each sync. It first collects the distinct ids of
 * images whose face metadata has a non-zero clustering id. It then queries the media files table
 * for those ids, newest taken first, and takes the thumbnail path, date, rotation and MIME type
 * from the first row, with the number of ids as subtitle. With no such ids or no matching media
 * rows, it returns a placeholder with an empty subtitle and a local-media file URI. Both the
 * images media URI and the face metadata URI are observed for resyncs.
 */
package com.sonyericsson.album.dashboard.plugins.dynamical;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.LinkedHashSet;
import java.util.Set;

import com.sonyericsson.album.R;
import com.sonyericsson.album.dashboard.plugins.AbstractDashboardItem;
import com.sonyericsson.album.dashboard.plugins.AbstractDashboardPlugin;
import com.sonyericsson.album.mediaprovider.MediaStoreFilesWrapper;
import com.sonyericsson.album.util.UriData;
import com.sonyericsson.album.util.Utils;
import com.velnenor.photoanalyzer.provider.face.FaceRecognitionStore;

/**
 * The plugin that displays face detection icons.
 *
 */
public class FaceDashboardPlugin extends AbstractDashboardPlugin  {

    /**
     * Columns requested for the first media row in sync; their indexes are looked up by name.
     */
    private static final String[] PROJECTION_MEDIA = new String[] {
        "_data",
        "mime_type",
        "date_modified",
        "orientation",
        "is_drm"
    };

    /**
     * Creates a new faces dashboard plugin.
     */
    public FaceDashboardPlugin() {
        super(6);
        mUriDatas.add(new UriData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        mUriDatas.add(new UriData(FaceRecognitionStore.Images.FaceMetadata.CONTENT_URI, true));
    }

    @Override
    public AbstractDashboardItem[] sync(Context context) {
        // Starts empty so the placeholder block below runs whenever no media row was read,
        // including when the id list is null.
        AbstractDashboardItem[] facesAlbums = new AbstractDashboardItem[0];
        int[] faceImageIds = getFaceImageIds(context);

        if (faceImageIds != null && faceImageIds.length > 0) {
            // The ids are written into the selection as literals rather than bound arguments.
            // Ordering by datetaken DESC puts the most recently taken of those images first.
            Cursor cursor = context.getContentResolver().query(
                    MediaStoreFilesWrapper.getContentUri(), PROJECTION_MEDIA,
                    getSelectionInIds(faceImageIds), null, "datetaken DESC");

            if (cursor != null) {
                try {
                    // Only the first row is used. If the ids match no media rows, the array stays
                    // empty and the placeholder is built below.
                    if (cursor.moveToFirst()) {
                        facesAlbums = new FaceDashboardItem[] {
                                new FaceDashboardItem(
                                        getFacesTitle(context),
                                        FaceDashboardItem.TYPE_CHILD_ID_FACES)
                        };
                        final int faceRotationColIdx =
                                cursor.getColumnIndex("orientation");
                        final int faceDateColIdx =
                                cursor.getColumnIndex("date_modified");
                        final int faceMimeTypeColIdx =
                                cursor.getColumnIndex("mime_type");
                        final int faceUriCol = cursor.getColumnIndex("_data");
                        facesAlbums[0].setFileUri(cursor.getString(faceUriCol));
                        facesAlbums[0].setFileDate(cursor.getInt(faceDateColIdx));
                        facesAlbums[0].setFileRotation(cursor.getInt(faceRotationColIdx));
                        facesAlbums[0].setFileMimeType(cursor.getString(faceMimeTypeColIdx));
                        facesAlbums[0].setDashboardIconUri("android.resource://"
                                + context.getPackageName() + "/" + R.drawable.ic_options_faces);
                        // The count is the length of the id array, one entry per image.
                        facesAlbums[0].setCountSubtitle(faceImageIds.length);
                        // Both paths use position 300, so the faces tile keeps its place whether
                        // or not it has content.
                        facesAlbums[0].setPosition(300);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        // Reached for null or empty ids, a null cursor, or a cursor with no rows.
        if (facesAlbums.length == 0) {
            facesAlbums = new FaceDashboardItem[] {new FaceDashboardItem(
                            getFacesTitle(context),
                            FaceDashboardItem.TYPE_CHILD_ID_FACES)
            };
            // A count of -1 makes setCountSubtitle store an empty string instead of a number.
            facesAlbums[0].setCountSubtitle(-1);
            facesAlbums[0].setFileUri("android.resource://" + context.getPackageName()
                            + "/" + R.drawable.ic_list_localmedia);
            facesAlbums[0].setDashboardIconUri("android.resource://"
                            + context.getPackageName() + "/" + R.drawable.ic_options_faces);
            facesAlbums[0].setPosition(300);

        }
        return facesAlbums;
    }

    /**
     * Builds a selection matching the given image ids.
     *
     * @param containingFaceIds the image ids to select.
     * @return the selection, or null if no ids were given
     *
     */
    private String getSelectionInIds(int[] containingFaceIds) {
        String selection = null;
        // sync calls this only after checking that the array is non-empty.
        if (containingFaceIds != null) {
            selection = "_id IN ("
                    + Utils.arrayToCommaSeparatedString(containingFaceIds)
                    + ") ";
        }
        return selection;
    }

    /**
     * Gets the ids of images containing clustered faces.
     *
     * @param context Application context to use.
     * @return The array of image ids, null if nothing.
     */
    private int[] getFaceImageIds(Context context) {
        int[] ids = null;
        // Selects face rows whose clustering_id is not 0, so only clustered faces count. One image
        // with several such faces yields several rows.
        Cursor cursor = context.getContentResolver().query(
                FaceRecognitionStore.Images.FaceMetadata.CONTENT_URI,
                new String[] {
                    "image_id"
                },
                "clustering_id != ?", new String[]
                        { String.valueOf(0) },
                null);
        try {
            // Leaves ids null rather than empty when nothing matches, which sync checks before
            // querying media.
            if (cursor != null && cursor.getCount() > 0) {
                // LinkedHashSet drops repeated image ids but keeps cursor order: rows with image
                // ids 7, 7, 3 become [7, 3], a count of 2.
                Set<Integer> uniqueIds = new LinkedHashSet<Integer>();
                while (cursor.moveToNext()) {
                    uniqueIds.add(cursor.getInt(cursor.getColumnIndex("image_id")));
                }
                ids = new int[uniqueIds.size()];
                int i = 0;
                for (int id : uniqueIds) {
                    ids[i] = id;
                    i++;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ids;
    }

    /**
     * Same localized title for the content item and the placeholder item.
     */
    private String getFacesTitle(Context context) {
        return context.getResources().getString(R.string.album_dashboard_tile_faces_txt);
    }
}
