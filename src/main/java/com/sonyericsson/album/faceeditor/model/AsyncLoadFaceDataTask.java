package com.sonyericsson.album.faceeditor.model;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.sonyericsson.album.faceeditor.util.ProviderAccessor;
import com.sonyericsson.album.util.AsyncTaskWrapper;
import com.velnenor.photoanalyzer.provider.face.FaceRecognitionStore;

import java.util.ArrayList;

/**
 * Asynchronous thread class for loading the face data.
 */
public class AsyncLoadFaceDataTask  extends AsyncTaskWrapper<Object, Object, Object> {

    /** URI for accessing FaceMetaData */
    private static final Uri URI_FACE_METADATA
        = FaceRecognitionStore.Images.FaceMetadata.CONTENT_URI;

    /** Projection of FaceMetaData */
    private static final String[] FACE_META_PROJECTION = new String[] {
            "_id",
            "clustering_id",
            "pos_x",
            "pos_y",
            "width",
            "height",
            "image_id",
            "face_thumbnail_data",
            "is_identified"
    };

    private final ContentResolver mResolver;
    private final String mSelection;
    private final String[] mSelectionArgs;
    private final String mSortOrder;
    private final int mLoadMaxSize;
    private final LoadFaceDataListener mListener;
    private boolean mLoadDataCompleted;

    /**
     * Constructor.
     *
     * @param resolver ContentResolver
     * @param selection Selection string
     * @param selectionArgs Selection argument
     * @param sortOrder Sort order
     * @param loadMaxSize Maximum data size for each load
     * @param listener Data load listener
     */
    public AsyncLoadFaceDataTask(final ContentResolver resolver,
            final String selection,
            final String[] selectionArgs,
            final String sortOrder,
            final int loadMaxSize,
            final LoadFaceDataListener listener) {

        mResolver = resolver;
        mSelection = selection;
        // The array is cloned, so later changes the caller makes to its own array do not alter
        // this query's arguments.
        mSelectionArgs = selectionArgs != null ? selectionArgs.clone() : null;
        mSortOrder = sortOrder;
        mLoadMaxSize = loadMaxSize;
        mListener = listener;
        mLoadDataCompleted = false;
    }

    @Override
    protected FaceListItem doInBackground(Object... params) {
        // Rows are collected in batches of up to mLoadMaxSize. Each full batch is published
        // through onProgressUpdate. The final, possibly partial or empty, batch is returned as the
        // result.
        ArrayList<FaceInfoItem> list = new ArrayList<FaceInfoItem>();
        int dataIndex = 0;
        int loadCount = 0;
        int totalCount = 0;

        // A null cursor yields a null result, which onPostExecute reports through onError unless
        // the task was cancelled.
        Cursor cursor = ProviderAccessor.query(mResolver, URI_FACE_METADATA,
                FACE_META_PROJECTION, mSelection, mSelectionArgs, mSortOrder);
        if (cursor == null) {
            return null;
        }

        try {
            // A query with no rows also returns null here, so an empty result reaches the listener
            // as onError, not as onComplete with zero items.
            if (isCancelled() || !cursor.moveToFirst()) {
                return null;
            }

            // The total is the full row count of the cursor, taken before the loop. It stays the
            // same even if loading stops early on cancellation.
            totalCount = cursor.getCount();

            final int idIndex = cursor.getColumnIndex("_id");
            final int clusterIdIndex = cursor.getColumnIndex("clustering_id");
            final int imageIdIndex = cursor.getColumnIndex("image_id");
            final int posXIndex = cursor.getColumnIndex("pos_x");
            final int posYIndex = cursor.getColumnIndex("pos_y");
            final int widthIndex = cursor.getColumnIndex("width");
            final int heightIndex = cursor.getColumnIndex("height");
            final int faceThumbnailIndex = cursor.getColumnIndex("face_thumbnail_data");
            final int isIdentifiedIndex = cursor.getColumnIndex("is_identified");

            // Each row becomes a FaceInfoItem that also loads its image path and orientation from
            // the media provider.
            do {
                final int id = cursor.getInt(idIndex);
                int imageId = cursor.getInt(imageIdIndex);
                final int clusterId = cursor.getInt(clusterIdIndex);
                final String faceThumbnailData = cursor.getString(faceThumbnailIndex);
                int isIdentified = cursor.getInt(isIdentifiedIndex);
                int posX = cursor.getInt(posXIndex);
                int posY = cursor.getInt(posYIndex);
                int width = cursor.getInt(widthIndex);
                int height = cursor.getInt(heightIndex);

                FaceInfoItem faceItem = FaceInfoItemFactory.create(mResolver,
                        id, imageId, posX, posY, width, height,
                        clusterId, isIdentified, faceThumbnailData,
                        0, null, null);
                list.add(faceItem);

                // For example, with mLoadMaxSize 50 and 120 rows, updates come at index 0 with 50
                // items and at index 50 with 50 items. The result has index 100, 20 items and a
                // total of 120. If mLoadMaxSize is 0 or less, every row is published alone at
                // index 0.
                if (++loadCount >= mLoadMaxSize) {
                    FaceListItem faceListItem = new FaceListItem(dataIndex, list);
                    publishProgress(faceListItem);
                    // A new list is created rather than clearing the old one, because the
                    // published list is handed to the listener and must not change afterwards.
                    list = new ArrayList<FaceInfoItem>();
                    loadCount = 0;
                    dataIndex += mLoadMaxSize;
                }

                // Cancellation is checked after each row and after any batch publish. The partial
                // result built after the break is dropped, because onPostExecute returns early
                // when cancelled.
                if (isCancelled()) {
                    break;
                }
            } while (cursor.moveToNext());
        } finally {
            cursor.close();
        }

        // This item holds the rows after the last published batch, starting at dataIndex. It is
        // empty when the row count is an exact multiple of mLoadMaxSize.
        FaceListItem faceListItem = new FaceListItem(dataIndex, list);
        faceListItem.setTotalSize(totalCount);

        return faceListItem;
    }

    @Override
    protected void onPostExecute(Object result) {

        // A cancelled task leaves isLoadCompleted() false and calls no listener method.
        if (isCancelled()) {
            return;
        }

        // The flag is set before the listener runs, and it is also set on the error path. After
        // onError, isLoadCompleted() returns true.
        mLoadDataCompleted = true;

        if (mListener != null) {
            final FaceListItem item = ((FaceListItem)result);
            if (item != null) {
                mListener.onComplete(item.getIndex(), item.getFaceInfoItemList(), item.getTotalSize());
            } else {
                mListener.onError();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Object... result) {

        if (isCancelled()) {
            return;
        }

        // doInBackground publishes exactly one FaceListItem per call, so only the first element is
        // read.
        FaceListItem item = (FaceListItem)result[0];
        if (mListener != null) {
            mListener.onUpdate(item.getIndex(), item.getFaceInfoItemList());
        }
    }

    /**
     * Check if the data load is completed or not.
     *
     * @return TRUE if the data load is completed
     */
    public boolean isLoadCompleted() {
        return mLoadDataCompleted;
    }

    /**
     * Data Load Listener.
     */
    public interface LoadFaceDataListener {
        /**
         * Called when each data load len is completed.
         *
         * @param index Current index
         * @param list List of face data
         */
        public void onUpdate(int index, ArrayList<FaceInfoItem> list);

        /**
         * Called when all data load is completed.
         *
         * @param index Current index
         * @param list List of face data
         * @param totalCount Total number of data
         */
        public void onComplete(int index, ArrayList<FaceInfoItem> list, int totalCount);

        /**
         * Called when data load is error.
         */
        public void onError();
    }

    /**
     * Face list item class.
     */
    private static class FaceListItem {

        /**
         * Load data index.
         */
        private final int mIndex;

        /**
         * Face info item list.
         */
        private final ArrayList<FaceInfoItem> mFaceInfoItemList;

        /**
         * Total data count.
         */
        private int mTotalSize;

        /**
         * Constructor.
         *
         * @param index Load data index
         * @param list Face info item list
         */
        public FaceListItem(final int index, final ArrayList<FaceInfoItem> list) {
            mIndex = index;
            mFaceInfoItemList = list;
            mTotalSize = 0;
        }

        /**
         * @return the faceInfoItemList
         */
        public ArrayList<FaceInfoItem> getFaceInfoItemList() {
            return mFaceInfoItemList;
        }

        /**
         * @return the index
         */
        public int getIndex() {
            return mIndex;
        }

        /**
         * @return the totalSize
         */
        public int getTotalSize() {
            return mTotalSize;
        }

        /**
         * @param totalSize the totalSize to set
         */
        public void setTotalSize(int totalSize) {
            this.mTotalSize = totalSize;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("\nFaceListItem:[\n");
            builder.append(" index:").append(mIndex).append("\n");
            builder.append(" FaceInfoItemList.size():").append(mFaceInfoItemList.size()).append("\n");
            builder.append("]");
            return builder.toString();
        }
    }

}
