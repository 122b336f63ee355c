/*
 * Looks up image rows in the platform media store through ProviderAccessor.query: a file path by
 * ID, an ID or orientation by path, a count of images in an ID list, and the cursor of images to
 * analyse. The analysis cursor is built from three WHERE fragments: a path filter that drops files
 * under the external USB path, an ORed ID list that lets back in the USB images FaceDbUtils
 * reports, and an ANDed NOT IN list of IDs that the vendor file table marks with a nonzero
 * somctype. Each lookup helper closes its own cursors; only getAnalysisTargetImagesCursor returns
 * an open cursor, which the caller must close.
 */
package com.sonyericsson.album.faceeditor.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.MediaStore;

import com.sonyericsson.album.common.mediaprovider.SomcMediaStoreHelper;
import com.sonyericsson.album.common.mediaprovider.SomcMediaStoreWrapper;
import com.sonyericsson.album.util.StoragePaths;

import java.util.ArrayList;
import java.util.List;

/**
 * ImageDbUtils Class.
 */
public class ImageDbUtils {
    private static final Uri URI_IMAGE_MEDIA = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    /**
     * Only the _ID column is needed, both for the analysis cursor and for the per-entry USB lookup
     * in the private getImageId.
     */
    private static final String[] PROJECTION_IMAGES = new String[] {
        MediaStore.Images.Media._ID
    };

    /**
     * Selection run against the vendor file table: rows with media_type 1 and a somctype other
     * than 0; their IDs are later excluded from the analysis cursor.
     */
    private static final String SELECTION_NOT_TYPE_NONE_IMAGE = "media_type = 1 AND somctype != 0";

    /**
     * Get Image File Path.
     * @param resolver ContentResolver
     * @param imageId Image ID
     * @return image File Path
     */
    public static String getImageFilePath(ContentResolver resolver, int imageId) {
        // Stays null unless exactly one row matches, so both zero and several matching rows give
        // null.
        String filePath = null;
        String[] imageWhere = new String[] {
                MediaStore.Images.Media.DATA
        };
        // The int ID is concatenated straight into the selection; no quoting is needed for a
        // number.
        String selection = MediaStore.Images.ImageColumns._ID + " = " + imageId;
        Cursor cursor = ProviderAccessor.query(resolver, URI_IMAGE_MEDIA, imageWhere, selection, null, null);
        if (cursor != null && cursor.getCount() == 1) {
            cursor.moveToFirst();
            int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            filePath = cursor.getString(index);
        }
        if (cursor != null) {
            cursor.close();
        }
        return filePath;
    }

    /**
     * Get Image index.
     * @param resolver ContentResolver
     * @param imagePath File path of image
     * @return imageId
     */
    public static int getImageId(ContentResolver resolver, String imagePath) {
        // Returned unchanged when the path matches no row or more than one row.
        int imageId = 0;
        String[] imageWhere = new String[] {
            MediaStore.Images.Media._ID
        };
        // sqlEscapeString quotes the path and doubles any inner single quote, so a path such as
        // a'b.jpg becomes 'a''b.jpg'.
        String selection = MediaStore.Images.ImageColumns.DATA + " = " + DatabaseUtils.sqlEscapeString(imagePath);
        Cursor cursor = ProviderAccessor.query(resolver, URI_IMAGE_MEDIA, imageWhere, selection, null, null);
        if (cursor != null && cursor.getCount() == 1) {
            cursor.moveToFirst();
            int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
            imageId = cursor.getInt(index);
        }
        if (cursor != null) {
            cursor.close();
        }
        return imageId;
    }

    /**
     * Get Image Orientation.
     * @param resolver ContentResolver
     * @param imagePath Image File path
     * @return the image orientation
     */
    public static float getImageOrientation(ContentResolver resolver, String imagePath) {
        // -1 is returned when no single row matches, keeping it apart from the stored orientation
        // values.
        float orientation = -1;
        String[] imageWhere = new String[] {
            MediaStore.Images.Media.ORIENTATION
        };
        String selection = MediaStore.Images.ImageColumns.DATA + " = " + DatabaseUtils.sqlEscapeString(imagePath);
        Cursor cursor = ProviderAccessor.query(resolver, URI_IMAGE_MEDIA, imageWhere, selection, null, null);
        if (cursor != null && cursor.getCount() == 1) {
            cursor.moveToFirst();
            int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
            orientation = cursor.getFloat(index);
        }
        if (cursor != null) {
            cursor.close();
        }

        return orientation;
    }

    /**
     * get Image count.
     * @param resolver ContentResolver
     * @param imageIdList List of Image ID
     * @return int The count of Images
     */
    public static int getImageCount(ContentResolver resolver, List<Integer> imageIdList) {
        // Stays 0 when the query returns a null cursor.
        int count = 0;

        // get cursor
        String[] projection = new String[] {
            MediaStore.Images.ImageColumns._ID
        };

        // With a null list the where text stays empty, so no ID restriction is added to the count
        // query.
        StringBuilder where = new StringBuilder();

        // restrict to the given image IDs
        if (imageIdList != null) {
            where.append(MediaStore.Images.ImageColumns._ID);
            where.append(" IN (");
            where.append(Utils.listToCommaSeparatedString(imageIdList));
            where.append(") ");
        }

        final Cursor cursor = ProviderAccessor.query(resolver, URI_IMAGE_MEDIA, projection, where.toString(), null,
                null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * Get Cursor for analysis target image. Also Filter usb disk photo
     *
     * @param context the context
     * @return the cursor
     */
    public static Cursor getAnalysisTargetImagesCursor(Context context) {
        final ContentResolver resolver = context.getContentResolver();

        // Newest photos first, by date taken.
        final String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";
        String selection;
        // buildUsbdiskFilterSelection always returns non-empty text, so this base filter is
        // present in every case.
        selection = buildUsbdiskFilterSelection(context);
        String needToSupportImageId = buildNeedtoSupportUsbdiskImageIdSelection(context);
        // USB images listed by FaceDbUtils are ORed back in by ID, so they pass even though the
        // path filter drops their folder.
        if (needToSupportImageId.trim().length() > 0) {
            if (selection.trim().length() > 0) {
                selection += " OR " + needToSupportImageId;
            } else {
                selection = needToSupportImageId;
            }
        }

        String typeNoneWhere = buildTypeNoneSelection(resolver);
        // The OR part is wrapped in brackets before the AND is added; since AND binds tighter than
        // OR, without them the NOT IN exclusion would cover only the USB ID list and not the
        // path-filtered rows.
        if (typeNoneWhere.trim().length() > 0) {
            if (selection.trim().length() > 0) {
                selection = " ( " + selection + " ) ";
                selection += " AND " + typeNoneWhere;
            } else {
                selection = typeNoneWhere;
            }
        }
        // The returned cursor is left open for the caller, who owns it and must close it.
        return getImagesCursor(resolver, PROJECTION_IMAGES, selection, null, sortOrder);
    }

    private static Cursor getImagesCursor(final ContentResolver resolver, final String[] projection,
            final String selection, final String[] selectionArgs,
            final String sortOrder) {
        return ProviderAccessor.query(resolver,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Gives " ( _id NOT IN (...) ) " for the vendor-marked IDs, or an empty string when there are
     * none, which the caller checks with trim().
     */
    private static String buildTypeNoneSelection(final ContentResolver resolver) {
        StringBuffer selection = new StringBuffer();
        List<Integer> idList = getNotTypeNoneFileIdList(resolver);
        if (idList.size() > 0) {
            selection.append(" ( ");
            selection.append(MediaStore.Images.ImageColumns._ID);
            selection.append(" NOT IN (");
            selection.append(Utils.listToCommaSeparatedString(idList));
            selection.append(" ) ) ");
        }
        return selection.toString();
    }

    private static List<Integer> getNotTypeNoneFileIdList(final ContentResolver resolver) {
        final List<Integer> list = new ArrayList<Integer>();

        // When the vendor file type is not available the list stays empty, so nothing is excluded.
        if (SomcMediaStoreWrapper.isFileTypeAvailable()) {
            final Cursor cursor = ProviderAccessor.query(resolver,
                    SomcMediaStoreHelper.getContentUri(),
                    SomcMediaStoreHelper.getProjection(),
                    SELECTION_NOT_TYPE_NONE_IMAGE, null, null);

            if (cursor != null) {
                try {
                    // The column index is looked up once before the loop; the finally block closes
                    // the cursor even if reading a row throws.
                    final int columnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
                    while (cursor.moveToNext()) {
                        final int id = cursor.getInt(columnIndex);
                        list.add(id);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return list;
    }

    /**
     * Builds the same bracketed form as buildTypeNoneSelection but with IN, so the caller can OR
     * it onto the path filter; empty text when there are no USB IDs.
     */
    private static String buildNeedtoSupportUsbdiskImageIdSelection(final Context context) {
        StringBuffer selection = new StringBuffer();
        List<Integer> idList = getUsbdiskImageIdList(context);
        if (idList.size() > 0) {
            selection.append(" ( ");
            selection.append(MediaStore.Images.ImageColumns._ID);
            selection.append(" IN (");
            selection.append(Utils.listToCommaSeparatedString(idList));
            selection.append(" ) ) ");
        }
        return selection.toString();
    }

    /**
     * Each USB entry is turned into a media-store ID by matching both path and orientation;
     * entries with no match come back as -1 and are skipped.
     */
    private static List<Integer> getUsbdiskImageIdList(final Context context) {
        final List<Integer> list = new ArrayList<Integer>();
        final ContentResolver resolver = context.getContentResolver();

        final List<FaceDbUtils.ImageInfo> imageInfos
                = FaceDbUtils.getMediaStatusUsbdiskList(context);

        if (imageInfos != null && imageInfos.size() > 0) {
            for (FaceDbUtils.ImageInfo info : imageInfos) {
                // Calls the private ImageInfo overload, not the public path-only getImageId.
                int id = getImageId(resolver, info);
                if (id != -1) {
                    list.add(id);
                }
            }
        }
        return list;
    }

    /**
     * Here -1 means not found, unlike the public getImageId, which uses 0.
     */
    private static int getImageId(ContentResolver resolver, FaceDbUtils.ImageInfo imageInfo) {
        int id = -1;
        if (imageInfo != null) {
            // The path is passed as a bound argument for the ? placeholder, while the orientation
            // is concatenated as a value; if several rows match, the first one wins.
            final Cursor cursor = getImagesCursor(resolver,
                    PROJECTION_IMAGES,
                    MediaStore.Images.ImageColumns.ORIENTATION + " = " + imageInfo.orientation
                            + " AND " + MediaStore.Images.ImageColumns.DATA + " =? ",
                    new String[] {
                        imageInfo.path
                    }, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID));
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return id;
    }

    private static String buildUsbdiskFilterSelection(final Context context) {
        // For a USB path P, the LIKE pattern drops every row whose data starts with P and has at
        // least one more slash after it.
        final String extUsbPath = StoragePaths.getInstance(context).getExtUsbPath();
        return " ( " + MediaStore.Images.Media.DATA + " not like '" + extUsbPath + "%/%' )"; // Filter USB disk photo
    }
}
