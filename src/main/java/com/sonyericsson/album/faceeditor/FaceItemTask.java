/*
 * Loads one face-list row in the background and binds it to its views on the UI thread.
 * doInBackground takes a list position and drops rows far from the visible one. It then gets the
 * face item and its cropped image from two process-wide static caches, filling them on a miss.
 * onPostExecute checks that the image view still has the tag it had in setViews, shows the buttons
 * that fit the face, and then either sets the image or reports the face through the listener.
 * setViews must be called before the task runs, and FaceImageCache.setMaxSize must be called
 * before any image lookup.
 */
package com.sonyericsson.album.faceeditor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.faceeditor.io.FaceDecoder;
import com.sonyericsson.album.faceeditor.model.FaceInfoItem;
import com.sonyericsson.album.faceeditor.model.FaceInfoItemFactory;
import com.sonyericsson.album.faceeditor.model.FaceInfoItemHelper;
import com.sonyericsson.album.faceeditor.view.FaceImageDrawable;
import com.sonyericsson.album.util.AsyncTaskWrapper;

import java.util.HashMap;
import java.util.List;

public class FaceItemTask extends AsyncTaskWrapper<Integer, Void, FaceInfoItem> {
    private Context mContext = null;
    private final UnnamedFacesListActivity mActivity;
    private final List<Integer> mFaceIdList;
    private final FaceDecoder mFaceDecorder;
    private ImageView mImageView = null;
    private TextView mNoButton = null;
    private String mTag = null;
    private TextView mTextView = null;
    private LinearLayout mButtonLayout = null;
    private TextView mWriteButton = null;
    private TextView mSkipButton = null;
    private TextView mYesButton = null;
    private TextView mRemoveButton = null;
    private ImageChangedListener mListener = null;

    public FaceItemTask(UnnamedFacesListActivity activity, List<Integer> faceIdList, FaceDecoder faceDecorder) {
        mActivity = activity;
        mContext = mActivity.getApplicationContext();
        mFaceIdList = faceIdList;
        mFaceDecorder = faceDecorder;
    }

    /**
     * Needed whenever an image can fail to decode, because onPostExecute then calls onRemove on
     * it.
     */
    public void setImageChangedListener(ImageChangedListener listener) {
        mListener = listener;
    }

    public void setViews(ImageView imageView,
            TextView textView,
            TextView yesButton,
            TextView noButton,
            TextView writeButton,
            TextView skipButton,
            TextView removeButton,
            LinearLayout layout) {
        mImageView = imageView;
        // The tag is captured here so onPostExecute can tell whether the view has since been
        // reused for another row.
        mTag = mImageView.getTag().toString();

        mTextView = textView;

        mYesButton = yesButton;
        mNoButton = noButton;
        mWriteButton = writeButton;
        mSkipButton = skipButton;
        mRemoveButton = removeButton;

        mButtonLayout = layout;

    }

    @Override
    protected FaceInfoItem doInBackground(final Integer... params) {
        int position = params[0];
        int visiblePosition = mActivity.getCurrentPosition();
        // Calculate the number of rows
        int distance = Math.abs(visiblePosition - position);

        // Calculte the margin
        int viewMargin = mContext.getResources().getInteger(R.integer.grid_view_task_max);

        FaceInfoItem item = null;

        // Example: with visible position 10 and a margin of 3, position 14 has distance 4, which
        // is not above 4, so it loads; position 15 is cancelled. An activity status of 0 also
        // cancels.
        if (mActivity.getActivityStatus() == 0
                || distance > (viewMargin + 1)) {
            cancel(false);
            return null;
        }

        // A position at or past the end of the list is dropped in the same way as a far row.
        if (mFaceIdList == null || mFaceIdList.size() <= position) {
            cancel(false);
            return null;
        }

        int faceId = mFaceIdList.get(position);

        // update the position
        item = FaceItemCache.getItem(faceId);
        // On a cache miss the item is built through the content resolver and stored for later
        // rows.
        if (item == null) {
            item = FaceInfoItemFactory.create(mContext.getContentResolver(), faceId);
            FaceItemCache.removeItem(faceId);
            FaceItemCache.setItem(faceId, item);
        }
        // Set on every run, cached or not, so the shared item carries this row's position.
        item.setIndex(position);

        // update the image
        Bitmap image = FaceImageCache.getImage(faceId);
        // Decoding happens here off the UI thread; a null image is not cached.
        if (image == null) {
            image = mFaceDecorder.decode(item, FaceDecoder.CROP_TYPE_UNNAMED);
            FaceInfoItem cachedItem = item;
            FaceItemCache.removeItem(faceId);
            FaceItemCache.setItem(faceId, cachedItem);

            if (image != null) {
                FaceImageCache.putImage(faceId, image);
            }
        }

        return item;
    }

    @Override
    protected void onPostExecute(final FaceInfoItem item) {

        // Results for a view that now shows another row are dropped.
        if (!mTag.equals(mImageView.getTag())) {
            return;
        }

        if (item == null) {
            return;
        }

        mButtonLayout.setVisibility(View.VISIBLE);

        // Faces with a candidate name get the yes/no prompt and faces without one get the write
        // button; if neither helper matches, these views keep their earlier visibility.
        if (FaceInfoItemHelper.hasCandidateName(item)) {
            String message = mContext.getString(
                    R.string.face_strings_faceitem_title_similar_untagged_face_txt,
                    item.getName());
            mTextView.setText(message);
            mTextView.setVisibility(View.VISIBLE);
            mNoButton.setVisibility(View.VISIBLE);
            mYesButton.setVisibility(View.VISIBLE);
            mWriteButton.setVisibility(View.GONE);

        } else if (FaceInfoItemHelper.hasNoCandidateName(item)) {
            mTextView.setVisibility(View.GONE);
            mNoButton.setVisibility(View.GONE);
            mYesButton.setVisibility(View.GONE);
            mWriteButton.setVisibility(View.VISIBLE);

        }

        // Cluster 0 means the face is in no cluster, so Remove is shown in place of Skip.
        if (item.getClusterId() == 0) {
            mSkipButton.setVisibility(View.GONE);
            mRemoveButton.setVisibility(View.VISIBLE);
        } else {
            mSkipButton.setVisibility(View.VISIBLE);
            mRemoveButton.setVisibility(View.GONE);
        }

        mActivity.setButtonsListener(
                item, mNoButton, mYesButton, mWriteButton, mSkipButton, mRemoveButton);

        // Looked up again because the LRU cache may have evicted the image since doInBackground; a
        // miss decodes on the UI thread.
        Bitmap image = FaceImageCache.getImage(item.getFaceId());
        if (image == null) {
            image = mFaceDecorder.decode(item, FaceDecoder.CROP_TYPE_UNNAMED);
            if (image != null) {
                FaceImageCache.putImage(item.getFaceId(), image);
            }
        }

        if (image != null) {
            mActivity.setImageAction(item, mImageView);
            mImageView.setImageDrawable(new FaceImageDrawable(mContext.getResources(), image));
        } else {
            // A face with no decodable image is reported through onRemove instead of being shown.
            mListener.onRemove(item.getFaceId());
        }

    }

    /**
     * Process-wide LRU of face bitmaps keyed by face id and bounded by total bitmap bytes; every
     * access is synchronized on the class.
     */
    public static class FaceImageCache {
        private static final int MBYTE = 1048576;
        private static int mMaxSize;
        private static ImageCache sCache;

        public static synchronized void clear() {
            if (sCache != null) {
                // evictAll recycles each bitmap through entryRemoved, then a fresh cache of the
                // same size takes its place; nothing happens if setMaxSize was never called.
                sCache.evictAll();
                sCache = new ImageCache(mMaxSize);
            }

        }

        public static synchronized Bitmap getImage(final Integer position) {
            return sCache.get(position);
        }

        public static synchronized void setMaxSize(final int size) {
            // size is in megabytes, so 8 gives 8388608 bytes; it must stay below 2048 for the byte
            // count to fit in an int.
            mMaxSize = size * MBYTE;
            sCache = new ImageCache(mMaxSize);
        }

        private static synchronized void putImage(final Integer position, final Bitmap image) {
            sCache.put(position, image);
        }

    }

    private static class ImageCache extends LruCache<Integer, Bitmap> {

        public ImageCache(final int maxSize) {
            super(maxSize);
        }

        @Override
        protected void entryRemoved(final boolean evicted, final Integer key,
                final Bitmap oldValue,
                final Bitmap newValue) {
            Logger.d("The entry is removed  Key:" + key + " Image" + oldValue);

            super.entryRemoved(evicted, key, oldValue, newValue);
            // Every removal, including replacement by put and evictAll, recycles the old bitmap,
            // so a bitmap must not be used after it leaves the cache.
            oldValue.recycle();
        }

        @Override
        protected int sizeOf(final Integer key, final Bitmap value) {
            // Counts bytes; for example, a 200-pixel-wide ARGB_8888 bitmap has 800 row bytes, and
            // 200 rows gives 160000.
            return value.getRowBytes() * value.getHeight();
        }

    }

    /**
     * Unbounded map from face id to item; entries leave only through removeItem or clear.
     */
    public static class FaceItemCache {
        @SuppressLint("UseSparseArrays")
        private static HashMap<Integer, FaceInfoItem> cache = new HashMap<Integer, FaceInfoItem>();

        public synchronized static void clear() {
            cache.clear();
        }

        public synchronized static FaceInfoItem getItem(int faceId) {
            if (cache.containsKey(faceId)) {
                return cache.get(faceId);
            } else {
                return null;
            }
        }

        public synchronized static void removeItem(int faceId) {
            if (cache.containsKey(faceId)) {
                cache.remove(faceId);
            }
        }

        public synchronized static void setItem(int faceId, FaceInfoItem item) {
            cache.put(faceId, item);
        }

    }

}
