/*
 * Runs the album's menu actions: local and online delete, album unsubscribe, image rotation, and
 * tag, share and media-wave hand-off, each on a background AsyncTask. A caller picks an ACTION_
 * constant and passes either a list of items or an online album to startAction. The task's
 * doInBackground dispatches on that constant and records success or builds a SelectionData.
 * onPostExecute then reports to the optional ProgressListener and, for the three hand-off actions,
 * starts the matching activity. pause cancels the most recent task so that no listener callback is
 * delivered.
 */
package com.sonyericsson.album.camera;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.util.Log;
import android.widget.Toast;

import com.sonyericsson.album.R;
import com.sonyericsson.album.adapter.OnlineAlbum;
import com.sonyericsson.album.adapter.Storage;
import com.sonyericsson.album.adapter.StorageFactory;
import com.sonyericsson.album.dlna.DlnaUtils;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.mediaprovider.MediaStoreFilesWrapper;
import com.sonyericsson.album.online.OnlineMetadata;
import com.sonyericsson.album.online.SocialEngineUriBuilder;
import com.sonyericsson.album.online.provider.Albums;
import com.sonyericsson.album.online.provider.Media;
import com.sonyericsson.album.online.provider.Plugins;
import com.sonyericsson.album.util.IntentHelper;
import com.sonyericsson.album.util.SomcMediaType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Executes options menu actions.
 */
public class MenuExecutor {

    /**
     * Selection for deleting every row of one bucket; a burst is deleted this way when whole-burst
     * mode is on.
     */
    private static final String BUCKET_SELECTION = "bucket_id=?";

    /**
     * Selection matching a row by its file path; it is used for MPO images, which are deleted by
     * path instead of by content URI.
     */
    private static final String DATA_SELECTION = MediaStore.MediaColumns.DATA + "=?";

    /**
     * Degrees added to the stored rotation for ACTION_ROTATE_LEFT; rotate wraps the sum into
     * 0..359.
     */
    private static final int LEFT = -90;

    private static final int RIGHT = 90;

    public static final int ACTION_DELETE_LOCAL = 0;

    public static final int ACTION_TAG = 1;

    public static final int ACTION_SHARE = 2;

    public static final int ACTION_MEDIA_WAVE = 3;

    public static final int ACTION_DELETE_ONLINE_ALBUM = 4;

    public static final int ACTION_UNSUBSCRIBE_ONLINE_ALBUM = 5;

    public static final int ACTION_DELETE_ONLINE_ITEMS = 6;

    public static final int ACTION_ROTATE_LEFT = 7;

    public static final int ACTION_ROTATE_RIGHT = 8;

    /**
     * Holds only the last task started; each startAction overwrites it, so pause cancels only that
     * one.
     */
    private OperationExecutor mOperationExecutor;

    private Context mContext;

    private ProgressListener mProgressListener;

    /**
     * Volatile because it is set from the caller's thread and read on the AsyncTask's background
     * thread in executeDeleteLocalOperation.
     */
    private volatile boolean mDeleteEntireBurstsMode = false;

    /**
     * Creates the MenuExecutor.
     *
     * @param context The context.
     */
    public MenuExecutor(Context context) {
        // Rejected early because every action later reaches the content resolver, resources and
        // activity start through this context.
        if (context == null) {
            throw new IllegalArgumentException("Context is not allowed to be null");
        }
        mContext = context;
    }

    /**
     * Sets a ProgressListener that listens to progress.
     *
     * @param listener The ProgressListener.
     */
    public void setProgressListener(ProgressListener listener) {
        mProgressListener = listener;
    }

    /**
     * Stops the executor without notifying the listener.
     */
    public void pause() {
        if (mOperationExecutor != null) {
            // cancel(false) does not interrupt doInBackground, so the work still runs to its end,
            // but AsyncTask then calls onCancelled instead of onPostExecute. No success, failure
            // or intent callback follows.
            mOperationExecutor.cancel(false);
        }
    }

    /**
     * Starts executing the action.
     *
     * @param action The action to execute.
     * @param selectedSet The selected items to execute the action on.
     */
    public void startAction(int action, List<AlbumItem> selectedSet) {
        // A new task is needed for every call because an AsyncTask instance can be executed only
        // once.
        mOperationExecutor = new OperationExecutor(action, selectedSet);
        mOperationExecutor.execute();
    }

    /**
     * Start executing the action.
     *
     * @param action The action to execute.
     * @param onlineAlbum The album to execute on.
     */
    public void startAction(int action, OnlineAlbum onlineAlbum) {
        mOperationExecutor = new OperationExecutor(action, onlineAlbum);
        mOperationExecutor.execute();
    }

    private void showTooManyItemsToast() {
        Toast.makeText(mContext,
                mContext.getResources().getString(R.string.album_toast_too_many_items_txt),
                Toast.LENGTH_SHORT).show();
    }

    public void setDeleteEntireBurstsMode(boolean enabled) {
        mDeleteEntireBurstsMode = enabled;
    }

    /**
     * ProgressListener that listens to delete progress.
     */
    public interface ProgressListener {

        /**
         * Triggered when the operation has succeeded.
         */
        void onSuccess();

        /**
         * Triggered when the operation has failed.
         */
        void onFailed();

        /**
         * Triggered when progress has been made.
         */
        void onProgressUpdate(int progress);
    }

    /**
     * AsyncTask that executes the menu actions.
     */
    private class OperationExecutor extends AsyncTask<Void, Integer, Void> {

        /**
         * Set by the list constructor; it stays null for album-based actions, which read
         * mOnlineAlbum instead.
         */
        private List<AlbumItem> mSelectedSet = null;

        private final int mOperation;

        /**
         * Starts true, so the hand-off and rotate actions, which never assign it, are reported as
         * successes.
         */
        private boolean mIsOperationSuccessful = true;

        private OnlineAlbum mOnlineAlbum = null;

        /**
         * Written in the background only for tag, share and media wave; its non-null value is what
         * makes onPostExecute fire an intent.
         */
        private SelectionData mSelectionData;

        /**
         * Creates the OperationExecutor.
         *
         * @param operation The operation.
         * @param onlineAlbum The album to execute on.
         */
        public OperationExecutor(int operation, OnlineAlbum onlineAlbum) {
            mOperation = operation;
            mOnlineAlbum = onlineAlbum;
        }

        /**
         * Creates the OperationExecutor.
         *
         * @param operation The operation.
         * @param selectedSet The items to execute on.
         */
        public OperationExecutor(int operation, List<AlbumItem> selectedSet) {
            mOperation = operation;
            mSelectedSet = selectedSet;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Action values without a case here end in the default and throw AssertionError on the
            // background thread.
            switch (mOperation) {
                case ACTION_DELETE_LOCAL:
                    mIsOperationSuccessful = executeDeleteLocalOperation(mSelectedSet);
                    break;

                case ACTION_DELETE_ONLINE_ALBUM:
                    // Albums that support unsubscribing are unsubscribed from rather than deleted.
                    if (mOnlineAlbum.hasUnsubscribeSupport()) {
                        mIsOperationSuccessful = executeUnsubscribeFromAlbum(mOnlineAlbum);
                    } else {
                        mIsOperationSuccessful = executeOnlineAlbumDeleteOperation(mOnlineAlbum);
                    }
                    break;

                case ACTION_DELETE_ONLINE_ITEMS:
                    // The first item alone decides which delete path the whole set takes, so the
                    // list must be non-empty.
                    boolean supportsRemoveFromAlbum = mSelectedSet.get(0).getOnlineMetadata()
                            .getSupportsRemoveFromAlbum();
                    if (supportsRemoveFromAlbum) {
                        mIsOperationSuccessful = executeOnlineStandardDeleteOperation(mSelectedSet);
                    } else {
                        mIsOperationSuccessful = executeOnlineLibraryDeleteOperation(mSelectedSet);
                    }
                    break;
                case ACTION_TAG:
                case ACTION_SHARE:
                case ACTION_MEDIA_WAVE: {
                    mSelectionData = getSelectionData(mSelectedSet);
                }
                    break;
                case ACTION_ROTATE_LEFT: {
                    executeRotationLeft(mSelectedSet);
                }
                    break;
                case ACTION_ROTATE_RIGHT: {
                    executeRotationRight(mSelectedSet);
                }
                    break;
                default:
                    throw new AssertionError();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (mProgressListener != null) {
                mProgressListener.onProgressUpdate(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // A cancelled task reports nothing and starts no activity, but the references below
            // are still cleared.
            if (!isCancelled()) {
                if (mIsOperationSuccessful) {
                    if (mProgressListener != null) {
                        mProgressListener.onSuccess();
                    }
                    if (mSelectionData != null) {
                        fireIntent(mSelectionData, mOperation);
                    }
                } else if (mProgressListener != null) {
                    mProgressListener.onFailed();
                }
            }

            // Clean up
            mSelectionData = null;
            mSelectedSet = null;
            mOnlineAlbum = null;
        }

        private void executeRotationLeft(List<AlbumItem> selectedSet) {
            rotate(selectedSet, LEFT);
        }

        private void executeRotationRight(List<AlbumItem> selectedSet) {
            rotate(selectedSet, RIGHT);
        }

        /**
         * Extract Selection data into SelectionData class
         *
         * @param selectedSet List of album items
         * @return SelectionData instance
         */
        public SelectionData getSelectionData(List<AlbumItem> selectedSet) {
            // Burst covers are expanded here so that share, tag and media wave receive every frame
            // of the burst, not only the cover.
            List<AlbumItem> resultSet = new ArrayList<AlbumItem>();

            for (AlbumItem selectedItem : selectedSet) {

                if (selectedItem.getSomcMediaType() == SomcMediaType.BURST_COVER) {
                    // Opens storage over the files table limited to the cover's bucket; init and
                    // swapCursor come before getSize, and deinit releases it once every frame has
                    // been copied into resultSet.
                    Storage storage = StorageFactory.createStorage(mContext,
                            MediaStoreFilesWrapper.getContentUri(),
                            selectedItem.getBucketId());

                    storage.init();
                    storage.swapCursor();
                    int n = storage.getSize();
                    for (int i = 0; i < n; i++) {
                        AlbumItem burstImage = storage.createAlbumItem(i);
                        resultSet.add(burstImage);
                    }
                    storage.deinit();

                } else {
                    resultSet.add(selectedItem);
                }

            }
            return SelectionData.newInstance(resultSet);
        }

        private boolean executeOnlineAlbumDeleteOperation(OnlineAlbum onlineAlbum) {
            // Builds the remote album URI from the fixed plugin id and the album's online id.
            Uri albumUri = SocialEngineUriBuilder
                    .getOneAlbumForPlugin("com.velnenor.socialengine.plugins.playmemories",
                            onlineAlbum.getOnlineId());
            ContentResolver resolver = mContext.getContentResolver();
            int rowsDeleted = resolver.delete(albumUri, null, null);
            boolean success = true;
            // The local Albums row is removed only after the remote delete reports at least one
            // row, so a failed remote delete leaves the local copy in place.
            if (rowsDeleted > 0) {
                int deleteResult = resolver.delete(
                        Uri.withAppendedPath(Albums.URI, Long.toString(onlineAlbum.getAlbumId())),
                        null, null);
                if (deleteResult <= 0) {
                    success = false;
                }
            } else if (rowsDeleted <= 0) {
                success = false;
            }
            return success;
        }

        private boolean executeUnsubscribeFromAlbum(OnlineAlbum onlineAlbum) {
            Uri baseUri = SocialEngineUriBuilder.getAllSubscribersForAlbum(
                    "com.velnenor.socialengine.plugins.playmemories", onlineAlbum.getOnlineId());

            // Looks up the signed-in user of the same plugin. Only the first matching row is read.
            Cursor cursor = mContext.getContentResolver().query(Plugins.URI,
                    new String[] {
                        "user_id"
                    }, "online_id = ?", new String[] {
                        "com.velnenor.socialengine.plugins.playmemories"
                    }, null);

            String userId = null;
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        userId = cursor.getString(cursor.getColumnIndexOrThrow("user_id"));
                    }
                } catch (Exception e) {
                    // A failure while reading the cursor ends the unsubscribe with false; the
                    // finally block still closes the cursor.
                    return false;
                } finally {
                    cursor.close();
                }
            }

            if (userId != null) {
                Uri deleteUri = baseUri.buildUpon().appendQueryParameter("user_ids", userId)
                        .build();
                ContentResolver contentResolver = mContext.getContentResolver();
                // The plugin is asked to drop this user from the album's subscribers. If it
                // reports rows, the local album row is removed by _id and its result is not
                // checked.
                int deletedRows = contentResolver.delete(deleteUri, null, null);
                if (deletedRows > 0) {
                    contentResolver.delete(Albums.URI, "_id= " + onlineAlbum.getAlbumId(),
                            null);
                    return true;
                }
            }
            return false;
        }

        private boolean executeOnlineLibraryDeleteOperation(List<AlbumItem> selectedSet) {
            boolean success = false;
            ContentResolver resolver = mContext.getContentResolver();
            StringBuilder deleteParamIds = new StringBuilder();
            int selectedSize = selectedSet.size();
            StringBuilder sbLibraryWhereArgs = new StringBuilder();
            sbLibraryWhereArgs.append("online_id in (?");

            for (int i = 0; i < selectedSize; i++) {
                AlbumItem item = selectedSet.get(i);
                OnlineMetadata onlineMetaData = item.getOnlineMetadata();
                // Online ids are joined with commas into one query parameter. For ids a and b the
                // buffer is "a,b," before the trailing comma is cut.
                deleteParamIds.append(onlineMetaData.getOnlineId()).append(',');
                sbLibraryWhereArgs.append(",?");
            }
            Uri baseUri = SocialEngineUriBuilder.getLibraryPhotosForPlugin(
                    "com.velnenor.socialengine.plugins.playmemories", null);
            // Removing the final comma assumes at least one item; with an empty list the length
            // becomes -1 and setLength throws.
            deleteParamIds.setLength(deleteParamIds.length() - 1);
            Uri deleteUri = baseUri.buildUpon()
                    .appendQueryParameter("media_item_ids", deleteParamIds.toString()).build();

            int deletedRows = resolver.delete(deleteUri, null, null);
            // The local Media rows are deleted only after the remote delete succeeds, using the
            // same ids split back out of the comma string.
            if (deletedRows > 0) {
                sbLibraryWhereArgs.append(")");
                String[] deleteArgs = deleteParamIds.toString().split(",");
                resolver.delete(Media.URI, sbLibraryWhereArgs.toString(), deleteArgs);
                success = true;

            }
            return success;
        }

        private boolean executeOnlineStandardDeleteOperation(List<AlbumItem> selectedSet) {
            boolean success = false;
            ContentResolver resolver = mContext.getContentResolver();
            StringBuilder sbDeleteParamIds = new StringBuilder();

            int selectedSize = selectedSet.size();
            // Two arguments per item, album database id then online id, to match each
            // "(ref_album=? AND online_id=?)" group that buildWhereString makes.
            String[] deleteArgs = new String[selectedSize * 2];

            for (int i = 0; i < selectedSize; i++) {
                AlbumItem item = selectedSet.get(i);
                OnlineMetadata onlineMetaData = item.getOnlineMetadata();
                sbDeleteParamIds.append(onlineMetaData.getOnlineId()).append(',');
                deleteArgs[i * 2] = Long.toString(onlineMetaData.getAlbumDatabaseId());
                deleteArgs[i * 2 + 1] = onlineMetaData.getOnlineId();
            }

            // The album is taken from the first item, which assumes all selected items belong to
            // one album.
            String albumOnlineId = selectedSet.get(0).getOnlineMetadata().getAlbumOnlineId();
            Uri baseUri = SocialEngineUriBuilder.getAllPhotosForAlbum(
                    "com.velnenor.socialengine.plugins.playmemories", albumOnlineId);

            sbDeleteParamIds.setLength(sbDeleteParamIds.length() - 1); // Chop of the end ','

            Uri deleteUri = baseUri.buildUpon()
                    .appendQueryParameter("media_item_ids", sbDeleteParamIds.toString()).build();

            int deletedRows = resolver.delete(deleteUri, null, null);
            if (deletedRows > 0) {
                String where = buildWhereString(selectedSize);
                resolver.delete(Media.URI, where, deleteArgs);
                success = true;
            }
            return success;
        }

        private boolean executeDeleteLocalOperation(List<AlbumItem> selectedSet) {
            ContentResolver resolver = mContext.getContentResolver();
            int rowsDeleted = 0;
            // Progress is published after each item, whatever its delete result, so a listener
            // sees indexes 0 through files-1.
            int files = selectedSet.size();

            for (int i = 0; i < files; i++) {
                AlbumItem item = selectedSet.get(i);
                Uri uri = item.getContentUri();
                // A burst cover removes its whole bucket only in whole-burst mode; otherwise it
                // falls to the last branch and only the cover's own URI is deleted.
                if (item.getSomcMediaType() == SomcMediaType.BURST_COVER && mDeleteEntireBurstsMode) {
                    rowsDeleted = resolver.delete(MediaStoreFilesWrapper.getContentUri(),
                            BUCKET_SELECTION, new String[] {
                                String.valueOf(item.getBucketId())
                            });
                } else if (item.getSomcMediaType() == SomcMediaType.MPO_IMAGE) {
                    String mpoPath = item.getFileLinkPath();
                    String[] selectionArgs = new String[] {
                        mpoPath
                    };
                    rowsDeleted = resolver.delete(MediaStoreFilesWrapper.getContentUri(),
                            DATA_SELECTION, selectionArgs);
                    if (rowsDeleted == 0) {
                        Log.w("Album", "Could not delete file: " + mpoPath);
                    }
                } else {
                    rowsDeleted = resolver.delete(uri, null, null);
                    if (rowsDeleted == 0) {
                        Log.w("Album", "Could not delete file: " + uri);
                    }
                }
                // Reported through publishProgress, so the listener receives the 0-based item
                // index on the main thread.
                publishProgress(i);
            }
            // Only the count from the final item decides the reported result.
            return rowsDeleted > 0;
        }

        /**
         * For argCount 2 it yields "(ref_album=? AND online_id=?) OR (ref_album=? AND
         * online_id=?)"; the loop adds a trailing " OR ", which is four characters. A count of
         * zero gives an empty string.
         */
        private String buildWhereString(int argCount) {
            StringBuilder sb = new StringBuilder();
            if (argCount > 0) {
                for (int i = 0; i < argCount; i++) {
                    sb.append("(")
                            .append("ref_album").append("=? AND ")
                            .append("online_id").append("=?")
                            .append(") OR ");
                }
                sb.setLength(sb.length() - 4); // Cut of the ending OR
            }
            return sb.toString();
        }

        private void fireIntent(SelectionData selectionData, int operation) {
            switch (operation) {
                case ACTION_TAG:
                    ArrayList<Uri> uris = selectionData.getUris();
                    if (uris.size() > 0) {
                        // SelectionData caps the list at 1000 URIs; the toast warns of this, but
                        // the action still starts with the shortened list.
                        if (selectionData.isOverMaxIntentSize()) {
                            showTooManyItemsToast();
                        }
                        IntentHelper.startEditLocation(mContext, selectionData.getMimeType(), uris);
                    }
                    break;
                case ACTION_MEDIA_WAVE: {
                    uris = selectionData.getUris();
                    if (uris.size() > 0) {
                        if (selectionData.isOverMaxIntentSize()) {
                            showTooManyItemsToast();
                        }

                        String mimeType = selectionData.getMimeType();
                        // If no activity can handle the media request, only a warning is logged
                        // and nothing is shown to the user.
                        if (DlnaUtils.isDlnaIntentAvailable(mContext, uris, mimeType)) {
                            DlnaUtils.startDlnaMedia(mContext, uris,
                                    mimeType,
                                    0,
                                    0);
                        } else {
                            Log.w("Album", "No activity found to handle DLNA intent");
                        }

                    }
                    break;
                }
                case ACTION_SHARE: {
                    uris = selectionData.getUris();
                    if (uris.size() > 0) {
                        if (selectionData.isOverMaxIntentSize()) {
                            showTooManyItemsToast();
                        }
                        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        shareIntent.setType(selectionData.getMimeType());
                        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                        // Grants the receiving app read access to the content URIs in
                        // EXTRA_STREAM.
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Intent chooser = Intent.createChooser(shareIntent, null);
                        // Needed because mContext need not be an Activity, and starting an
                        // activity from a non-Activity context requires a new task.
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(chooser);
                    }
                    break;
                }
                default:
                    throw new AssertionError("Trying to fire intent for operation not supported."
                            + " Operation: " + operation);
            }
        }

        /**
         * Rotate the first item by the given angle.
         *
         * @param selectedSet The items to rotate.
         * @param direction The angle in degrees to rotate by, negative for left.
         */
        private void rotate(List<AlbumItem> selectedSet, int direction) {
            // Only the first selected item is rotated, even when several are selected.
            AlbumItem item = selectedSet.get(0);
            Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            ContentValues values = new ContentValues();
            // Java's % keeps the sign, so a negative result is wrapped: a rotation of 0 turned
            // left gives -90, then 270; a rotation of 270 turned right gives 360 % 360, which is
            // 0.
            int rotation = (item.getRotation() + direction) % 360;
            if (rotation < 0) {
                rotation += 360;
            }

            // Only JPEG files get their Exif orientation rewritten; other types change only the
            // MediaStore orientation column.
            if (item.getMimeType().equalsIgnoreCase("image/jpeg")) {
                try {
                    // The orientation of a JPEG is stored in Exif
                    ExifInterface exif = new ExifInterface(item.getFileUri());
                    exif.setAttribute(ExifInterface.TAG_ORIENTATION,
                            getExifOrientation(rotation));
                    // An IOException from reading or saving the Exif data is only logged, and the
                    // MediaStore update below still runs.
                    exif.saveAttributes();
                } catch (IOException e) {
                    Log.w("Album", "cannot set exif data: " + item.getFileUri());
                }

                // The size is changed since the Exif changed
                values.put(ImageColumns.SIZE, Long.valueOf(new File(item.getFileUri()).length()));
            }

            // The actual rotation saved in ContentValues
            values.put(ImageColumns.ORIENTATION, rotation);

            // The row id is the last path segment of the item's content URI, and the update goes
            // to the external images table.
            String id = item.getContentUri().getLastPathSegment();

            mContext.getContentResolver().update(baseUri, values,
                    ImageColumns._ID + "=?", new String[] {
                            id
                    });
        }

        private String getExifOrientation(int degrees) {
            String orientation = null;
            // Accepts only 0, 90, 180 and 270; any stored rotation that is not a multiple of 90
            // makes rotate throw here.
            switch (degrees) {
                case 0:
                    orientation = String.valueOf(ExifInterface.ORIENTATION_NORMAL);
                    break;
                case 90:
                    orientation = String.valueOf(ExifInterface.ORIENTATION_ROTATE_90);
                    break;
                case 180:
                    orientation = String.valueOf(ExifInterface.ORIENTATION_ROTATE_180);
                    break;
                case 270:
                    orientation = String.valueOf(ExifInterface.ORIENTATION_ROTATE_270);
                    break;
                default:
                    throw new AssertionError("invalid: " + degrees);
            }
            return orientation;
        }
    }
}
