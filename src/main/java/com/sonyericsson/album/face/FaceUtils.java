package com.sonyericsson.album.face;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.CancellationSignal;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import com.sonyericsson.album.R;
import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.faceeditor.util.PhotoAnalyzerUtils;
import com.sonyericsson.album.util.IntentHelper;
import com.sonyericsson.album.util.QueryWrapper;
import com.sonyericsson.album.util.Utils;
import com.sonyericsson.album.util.dependency.AlbumDependency;
import com.velnenor.photoanalyzer.provider.face.FaceRecognitionStore.Images.Clustering;
import com.velnenor.photoanalyzer.provider.face.FaceRecognitionStore.Images.FaceMetadata;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class specially for faces related method.
 */
public class FaceUtils {
    /**
     * Whether the first time use has not been reported yet in this process.
     */
    private static boolean sFirstTime = true;

    private static final String[] PROJECTION_IMAGE = {
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.DATE_MODIFIED,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT,
            MediaStore.Images.Media.ORIENTATION,
            MediaStore.Images.Media._ID
    };

    private static final String PHOTO_ANALYZER_PACKAGE_NAME = "com.velnenor.photoanalyzer";
    private static final String ONE_LIMIT_SQL_SYNTAX = "LIMIT 1";

    /**
     * Query the database for face metadata entries.
     *
     * @param contentResolver The {@code ContentResolver} used for querying the database.
     * @return true, only once, if the database does not contain any named faces or the flag
     * "first time analysis" in photo analyzer has been set to true, false otherwise.
     */
    public static boolean isFirstTimeUse(ContentResolver contentResolver) {
        // The static flag is cleared only when the condition holds, so this returns true at most
        // once per process and only on a call where the condition is met. When no named face
        // exists, the photo analyzer flag is not checked.
        boolean isFirstTimeUse = false;
        if (!existsNamedFace(contentResolver)
                || PhotoAnalyzerUtils.isPhotoAnalysisFirstTime()) {
            // The first matching call gets true and every later one gets false, whatever the
            // database holds then.
            isFirstTimeUse = sFirstTime;
            sFirstTime = false;
        }
        return isFirstTimeUse;
    }

    /**
     * Start the EditNameTag activity from com.velnenor.photoanalyzer.
     *
     * @param context The {@code Context} used for starting activity.
     * @param uri The current image {@code Uri} to edit nametag.
     * @param mimeType The current image {@code mimeType} to edit nametag.
     * @see #createIntentOfEditNameTag(android.content.Context, android.net.Uri, String)
     */
    public static void startEditNameTags(Context context, Uri uri, String mimeType) {
        // The intent is built before the availability check, so it is created even when only the
        // toast is shown.
        Intent intent = createIntentOfEditNameTag(context, uri, mimeType);
        if (!DependencyManager.isAvailable(context, AlbumDependency.PHOTO_ANALYZER_ENABLED)) {
            String photoAnalyzerName = Utils.getAppLabelFromPackageName(
                    context.getApplicationContext(), PHOTO_ANALYZER_PACKAGE_NAME);
            // With no label for the photo analyzer package nothing is shown, and the call returns
            // silently.
            if (photoAnalyzerName != null) {
                Toast.makeText(context, context.getString(
                        R.string.album_toast_enable_app_from_settings_txt, photoAnalyzerName),
                        Toast.LENGTH_LONG).show();
            }
        } else {
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Logger.e("startEditNameTags()", e);
            }
        }
    }

    /**
     * Launch the faces EditName activity, if possible.
     *
     * @param parent The {@code Activity} to use as parent.
     * @param clusterId The id of the cluster to edit the name of.
     * @see #createIntentOfEditName(android.content.Context, int)
     */
    public static void startEditName(Activity parent, int clusterId) {
        Intent intent = createIntentOfEditName(parent, clusterId);
        if (!DependencyManager.isAvailable(parent, AlbumDependency.PHOTO_ANALYZER_ENABLED)) {
            String photoAnalyzerName = Utils.getAppLabelFromPackageName(
                    parent.getApplicationContext(), PHOTO_ANALYZER_PACKAGE_NAME);
            if (photoAnalyzerName != null) {
                Toast.makeText(parent, parent.getString(
                        R.string.album_toast_enable_app_from_settings_txt, photoAnalyzerName),
                        Toast.LENGTH_LONG).show();
            }
        } else if (IntentHelper.isIntentAvailable(parent, intent)) {
            // Request code 555 is what the parent's onActivityResult must match to pick up the
            // edit result.
            parent.startActivityForResult(intent,
                    555);
        }
    }

    /**
     * Get the list of image id of a specified cluster.
     *
     * @param resolver ContentResolver.
     * @param clusterId The id of the cluster.
     * @param isNamed the flag means the specified cluster has been named(true) or not(false)
     * @return The list of image ids.
     */
    public static List<Integer> getImageIdListBySpecifiedClusterId(ContentResolver resolver,
                                                            int clusterId, boolean isNamed) {
        List<Integer> mediaIDs = new ArrayList<Integer>();

        Cursor query = null;
        String[] projections = {"image_id"};
        String selection = "clustering_id = ? AND is_identified = ?";
        String[] selectionArgs = new String[2];
        selectionArgs[0] = String.valueOf(clusterId);
        // is_identified is compared as text, with "1" for named and "0" for unnamed clusters.
        if (isNamed) {
            selectionArgs[1] = String.valueOf(1);
        } else {
            selectionArgs[1] = String.valueOf(0);
        }

        try {
            query = QueryWrapper.query(resolver, FaceMetadata.CONTENT_URI,
                    projections, selection, selectionArgs);
            if (query != null) {
                while (query.moveToNext()) {
                    mediaIDs.add(query.getInt(query
                            .getColumnIndex("image_id")));
                }
            }
        } catch (SQLiteException e) {
            Logger.e("Excception while quering for media id by cluster id", e);
        } finally {
            if (query != null) {
                query.close();
            }
        }
        // Never null; on a query failure or no matching rows the list is empty.
        return mediaIDs;
    }

    /**
     * Get the number of unnamed faces by given cluster id.
     *
     * @param contentResolver used for querying.
     * @param mClusteringId The cluster id of the face.
     * @return The number of unnamed faces.
     */
    public static int getUnnamedFacesNumBySpecifiedClusterId(ContentResolver contentResolver,
                                                             long mClusteringId) {
        Cursor cursor = null;
        int faceNum = 0;
        String fields[] = {"clustering_id"};
        String strings[] = new String[2];
        strings[0] = String.valueOf(mClusteringId);
        strings[1] = String.valueOf(0);
        try {
            cursor = QueryWrapper.query(contentResolver, FaceMetadata.CONTENT_URI, fields,
                    "clustering_id = ? AND is_identified = ?", strings);
            if (cursor != null) {
                // Counts matching rows without reading them; 0 when the query fails or returns no
                // cursor.
                faceNum = cursor.getCount();
            }

        } catch (SQLiteException e) {
            Logger.e("Excception while quering for unnamed faces by cluster id", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return faceNum;
    }

    /**
     * Return unnamed faces image id list.
     *
     * @param contentResolver used for querying.
     * @return IDs of images with unnamed faces
     */
    public static int[] getUnnamedFacesImageIdList(ContentResolver contentResolver) {
        Cursor cursor = null;
        int[] imageIds = null;

        String fields[] = {"image_id"};
        String strings[] = new String[2];
        strings[0] = String.valueOf(0);
        strings[1] = String.valueOf(0);

        try {
            //Query all unnamed face images
            cursor = QueryWrapper.query(contentResolver, FaceMetadata.CONTENT_URI, fields,
                    "clustering_id != ? AND is_identified = ?", strings);
            // Returns null rather than an empty array when nothing matches or the query fails, so
            // callers must check for null.
            if (cursor != null && cursor.moveToFirst()) {
                // The array is sized from getCount before iterating, so each row fills exactly one
                // slot.
                imageIds = new int[(cursor.getCount())];
                int idColumn = cursor.getColumnIndex("image_id");
                int i = 0;
                do {
                    imageIds[i] = cursor.getInt(idColumn);
                    i++;
                } while (cursor.moveToNext());
            }

        } catch (SQLiteException e) {
            Logger.e("Excception while quering for unnamed faces", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return imageIds;
    }

    /**
     * Return faces image IDs.
     *
     * @param contentResolver used for querying.
     * @return IDs of faces from analyzer.
     */
    public static int[] getOtherFacesImageIdList(ContentResolver contentResolver) {
        Cursor cursor = null;
        int[] imageIds = null;

        String fields[] = {"image_id"};

        //Here is generated not have name face ID list
        List<Integer> ids = new ArrayList<Integer>();
        // 0 is always in the list, so the NOT IN clause is never empty and unclustered faces are
        // always excluded.
        ids.add(0);
        //Add named face list
        List<Integer> list = getNamedFacesClusterIdList(contentResolver);
        if (list.size() > 0) {
            ids.addAll(list);
        }
        // 0: No clustering id
        String joinFormat = "clustering_id NOT IN (" + TextUtils.join(",", ids)
                + ")  AND is_identified = ?";

        String strings[] = new String[1];
        strings[0] = String.valueOf(0);
        try {
            //Query all unnamed face images
            cursor = QueryWrapper.query(contentResolver, FaceMetadata.CONTENT_URI, fields,
                    joinFormat, strings);
            // As with getUnnamedFacesImageIdList, the result is null when no rows match or the
            // query fails.
            if (cursor != null && cursor.moveToFirst()) {
                imageIds = new int[(cursor.getCount())];
                int idColumn = cursor.getColumnIndex("image_id");
                int i = 0;
                do {
                    imageIds[i] = cursor.getInt(idColumn);
                    i++;
                } while (cursor.moveToNext());
            }

        } catch (SQLiteException e) {
            Logger.e("Excception while quering for other faces", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return imageIds;
    }

    /**
     * Launch the photo analyzer FaceEditor activity (request initial setup) if possible.
     * @param parent The {@code Context} to use as parent activity.
     */
    public static void showFacesInitialSetup(Context parent) {
        Intent intent = new Intent("com.velnenor.faceeditor.intent.action.REQUEST_INITIAL_SETUP");
        // Setting the package limits resolution to this app's own package.
        intent.setPackage(parent.getPackageName());
        if (IntentHelper.isIntentAvailable(parent, intent)) {
            parent.startActivity(intent);
        }
    }

    /**
     * Launch the photo analyzer FaceEditor activity ( unnamed faces list) if possible.
     * @param parent The {@code Activity} to use as parent activity.
     */
    public static void showOtherFacesList(Context parent) {
        Intent intent = new Intent("com.velnenor.faceeditor.intent.action.REQUEST_EDIT_FACES_LIST");
        intent.setPackage(parent.getPackageName());
        intent.putExtra("edit_faces_list_type",
                "list_type_no_suggested_unnamed");
        if (IntentHelper.isIntentAvailable(parent, intent)) {
            parent.startActivity(intent);
            ((Activity)parent).
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    /**
     * Launch the photo analyzer FaceEditor activity (suggestion faces list) if possible.
     * @param parent The {@code Activity} to use as parent activity.
     * @param clusterId clusteringId of suggestion faces list.
     */
    public static void showSuggestionFacesList(Context parent, int clusterId) {
        Intent intent = new Intent("com.velnenor.faceeditor.intent.action.REQUEST_SIMILAR_FACES");
        intent.setPackage(parent.getPackageName());
        intent.putExtra("clustering_id", clusterId);
        if (IntentHelper.isIntentAvailable(parent, intent)) {
            parent.startActivity(intent);
            ((Activity)parent).
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    /**
     * Is the photo analyzer installed successfully. If any issue in photo analyzer, false will be
     * return to avoid crash caused by accessing the services.
     * @param context The {@code Context} used for getting status of photo analyzer app.
     * @return false means the photo analyzer cannot response user request.
     */
    public static boolean isFaceRecognitionInstalled(Context context) {
        // Both the API version dependency and the package dependency must be available; either one
        // missing reports not installed.
        return DependencyManager.isAvailable(context, AlbumDependency.PHOTO_ANALYZER_API_1_0)
                && DependencyManager.isAvailable(context, AlbumDependency.PHOTO_ANALYZER);
    }

    /**
     * Construct a intent openning the settings screen of photo analyzer
     * @return the intent for settings screen open.
     */
    public static Intent createSettingScreenIntent() {
        return new Intent("com.velnenor.photoanalyzer.intent.action.SHOW_CONFIGURATION_SETTING");
    }

    /**
     * Query the database for named faces entries.
     *
     * @param contentResolver The {@code ContentResolver} used for querying the database.
     * @return boolean true if the database contains named faces.
     */
    public static boolean existsNamedFace(ContentResolver contentResolver) {
        Cursor cr = null;
        String fields[] = {"clustering_id"};
        boolean exists = false;
        try {
            cr = QueryWrapper.query(contentResolver, Clustering.CONTENT_URI, fields);
            // Any row in the clustering table counts as a named face. A failed query reports
            // false.
            if (cr != null && cr.getCount() > 0) {
                exists = true;
            }
        } catch (SQLiteException e) {
            Logger.e("Excception while quering for exists named face", e);
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return exists;
    }

    /**
     * Creates and returns a Cursor for the media store database with the given images id list.
     *
     * @param contentResolver The {@code ContentResolver} used for querying the database.
     * @param id The list of image id of a specified cluster.
     * @return Cursor A Cursor for the media store.
     */
    public static Cursor createMediaStoreCursor(ContentResolver contentResolver, List<Integer> id) {
        String joinFormat = TextUtils.join(",", id);
        // The ids are integers joined into the selection, so no selection arguments are passed.
        String selection = MediaStore.Images.Media._ID + " IN(" + joinFormat
                + ") ";
        return QueryWrapper.query(contentResolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                PROJECTION_IMAGE,
                selection, null, MediaStore.Images.Media.DATE_TAKEN + " DESC,"
                        + MediaStore.Images.Media._ID + " DESC");
    }


    /**
     * Creates and returns a Cursor for the most recently taken image among the given image ids.
     *
     * @param contentResolver The {@code ContentResolver} used for querying the database.
     * @param imageIDList The list of image id of a specified cluster.
     * @param signal The CancellationSignal used for canceling the query
     * @return Cursor A Cursor for the media store.
     */
    public static Cursor createMediaStoreCursor(ContentResolver contentResolver,
                                                int[] imageIDList, CancellationSignal signal) {
        String selection = null;
        // A null array leaves the selection null, so the query covers every external image instead
        // of none.
        if (imageIDList != null) {
            selection = new StringBuilder()
                    .append(MediaStore.Images.Media._ID)
                    .append(" IN (")
                    .append(Utils.arrayToCommaSeparatedString(imageIDList))
                    .append(") ")
                    .toString();
        }

        // LIMIT 1 is appended to the sort order, e.g. "datetaken DESC LIMIT 1", so the cursor
        // holds at most one row: the most recently taken image.
        return QueryWrapper.query(contentResolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                PROJECTION_IMAGE,
                selection, null, MediaStore.Images.Media.DATE_TAKEN + " DESC " + ONE_LIMIT_SQL_SYNTAX, signal);
    }

    private static Intent createIntentOfEditName(Context parent, int clusterId) {
        Intent intent = new Intent("com.velnenor.faceeditor.intent.action.REQUEST_EDIT_NAME");
        intent.setPackage(parent.getPackageName());
        intent.putExtra("clustering_id", clusterId);
        return intent;
    }

    private static Intent createIntentOfEditNameTag(Context parent, Uri uri, String mimeType) {
        Intent intent = new Intent("com.velnenor.faceeditor.intent.action.REQUEST_EDIT_NAME_TAGS");
        intent.setPackage(parent.getPackageName());
        // The URI scheme and MIME type are normalized to lower case before being set, so intent
        // filters match regardless of the caller's casing.
        intent.setDataAndTypeAndNormalize(uri, mimeType);
        return intent;
    }

    private static List<Integer> getNamedFacesClusterIdList(ContentResolver contentResolver) {
        // Never null; empty when there are no clusters or the query fails.
        List<Integer> mFaceIds = new ArrayList<>();
        Cursor cr = null;
        String fields[] = {"clustering_id"};
        try {
            cr = QueryWrapper.query(contentResolver, Clustering.CONTENT_URI, fields);
            if (cr != null && cr.moveToFirst()) {
                int idColumn = cr.getColumnIndex("clustering_id");
                do {
                    mFaceIds.add(cr.getInt(idColumn));
                } while (cr.moveToNext());

            }
        } catch (SQLiteException e) {
            Logger.e("Excception while quering for cluster id for named faces", e);
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return mFaceIds;
    }
}
