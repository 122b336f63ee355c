/*
 * Feeds a list of scene thumbnails from a SceneInfo, one row per scene after its skip interval.
 * init must run before the list asks for views, since getView throws otherwise. For video scenes,
 * init creates a VideoFrameLoader on the URI of index 0, and BitmapManager uses it to decode the
 * frame at each scene's play position; destroy releases it. A marked position gets its own frame
 * drawable chosen by the thumbnail aspect ratio. Focus on a row's frame image is reported by
 * position to an optional listener.
 */
package com.sonyericsson.album.video.scenesearch;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.bitmapmanager.BitmapLoadOption;
import com.sonyericsson.album.video.bitmapmanager.BitmapManager;
import com.sonyericsson.album.video.bitmapmanager.ImageViewController;
import com.sonyericsson.album.video.media.VideoFrameLoader;

/* package */ class SceneSearchAdapter extends BaseAdapter {
    private static final int ASPECT_RATIO_16_9_WIDTH = 16;
    private static final int ASPECT_RATIO_16_9_HEIGHT = 9;
    public static final int INVALID_INDEX = -1;
    private static final int ONE_MILLI_IN_MICRO = 1000;
    /**
     * Every position divisible by this is loaded at the front of the BitmapManager queue.
     */
    private static final int TOP_PRIORITY_LOAD_POSITION = 3;

    private final SceneInfo mSceneSearchInfo;
    private final int mLayoutId;
    private final LayoutInflater mInflater;
    /**
     * Set only between init and destroy, and only for video scenes; it stays null for image
     * scenes.
     */
    private VideoFrameLoader mFrameLoader;
    private final Context mContext;
    private final BitmapLoadOption mLoadOption;
    private OnFocusChangeListener mOnFocusChangeListener;

    private boolean mIsInitialized;
    /**
     * INVALID_INDEX matches no position, so no row gets the marked drawable until one is set.
     */
    private int mMarkedPosition = INVALID_INDEX;

    /**
     * Creates {@link BaseAdapter}.
     *
     * @param context Context. must not be null.
     * @param layoutId ID of resource item.
     * @param sceneSearchInfo {@link SceneInfo} type.
     */
    public SceneSearchAdapter(Context context, int layoutId, SceneInfo sceneSearchInfo) {
        if (context == null) {
            throw new IllegalArgumentException("Context not allowed to be null.");
        }
        if (sceneSearchInfo == null) {
            throw new IllegalArgumentException("SceneSearchInfo not allowed to be null.");
        }
        mContext = context;
        mLayoutId = layoutId;
        mSceneSearchInfo = sceneSearchInfo;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // One load option, sized to the SceneInfo thumbnail, is shared by every bitmap request.
        mLoadOption = new BitmapLoadOption.Builder(mSceneSearchInfo.getWidth(),
                mSceneSearchInfo.getHeight()).build();
    }

    /**
     * Inits this instance.
     */
    public void init() {
        mIsInitialized = true;
        if (SceneInfo.Type.Video.equals(mSceneSearchInfo.getType())) {
            // All scenes of a video share the URI of index 0, so one loader serves every row.
            mFrameLoader = VideoFrameLoader.create(mContext, mSceneSearchInfo.getUri(0));
        }

    }

    /**
     * Destroys this instance.
     */
    public void destroy() {
        if (mFrameLoader != null) {
            mFrameLoader.destroy(BitmapManager.getInstance());
            mFrameLoader = null;
        }
        mIsInitialized = false;
    }

    @Override
    public int getCount() {
        return mSceneSearchInfo.getCount(false);
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (!mIsInitialized) {
            throw new IllegalStateException(
                    "SceneSearchAdapter sets to ListView without initialize.");
        }

        if (convertView == null) {
            convertView = mInflater.inflate(mLayoutId, parent, false);
            // Focus is requested only on a newly inflated view; a recycled view at the marked
            // position is not refocused here.
            if (position == mMarkedPosition) {
                convertView.requestFocus();
            }
        }

        // Cross-multiplying tests for 16:9 without division: 240x135 gives 240 * 9 = 2160 and 135
        // * 16 = 2160, so the 16:9 selector is used, while any other ratio gets the 4:3 one.
        int widthAspectProduct = mSceneSearchInfo.getWidth() * ASPECT_RATIO_16_9_HEIGHT;
        int heightAspectProduct = mSceneSearchInfo.getHeight() * ASPECT_RATIO_16_9_WIDTH;

        // Only the marked row gets an aspect-specific selector; every other row uses the default.
        int resId = (position != mMarkedPosition) ? R.drawable.scene_search_default_selector
                : widthAspectProduct == heightAspectProduct ? R.drawable.scene_search_16_9_selector
                        : R.drawable.scene_search_4_3_selector;

        ImageView item = (ImageView) convertView.findViewById(R.id.scene_search_frame);
        if (item != null) {
            item.setImageResource(resId);
        }
        if (mOnFocusChangeListener != null) {
            // A new listener is built on each call so it captures this call's position, which
            // keeps a recycled view reporting its current row. The inner null check covers a
            // listener that is cleared after the view was bound.
            View.OnFocusChangeListener onFocusChangeListener =
                    new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus && mOnFocusChangeListener != null) {
                                mOnFocusChangeListener.onFocusChange(position);
                            }
                        }
                    };
            if (item != null) {
                item.setOnFocusChangeListener(onFocusChangeListener);
            }
        }

        Uri imageUri = mSceneSearchInfo.getUri(position);

        item = (ImageView) convertView.findViewById(R.id.scene_search_image);

        if (item == null || imageUri == null || TextUtils.isEmpty(imageUri.toString())) {
            // this does not happen in normal case.
            return convertView;
        }
        BitmapManager bitmapManager = BitmapManager.getInstance();
        // Clearing the bitmap first keeps a recycled view from showing the previous scene while
        // the new load runs.
        item.setImageBitmap(null);
        if (SceneInfo.Type.Image.equals(mSceneSearchInfo.getType())) {
            bitmapManager.loadBitmap(imageUri, "image/jpeg", mLoadOption,
                    new ImageViewController(mContext.getResources(), item), null, null, true);
        } else if (SceneInfo.Type.Video.equals(mSceneSearchInfo.getType())) {
            // The cast to long happens before the multiply so large positions don't overflow int:
            // 3,000,000 ms (50 minutes) becomes 3,000,000,000 microseconds, which is beyond
            // Integer.MAX_VALUE.
            long playPositionInMicro =
                    (long) mSceneSearchInfo.getPlayPosition(position) * ONE_MILLI_IN_MICRO;
            Uri frameUri = VideoFrameLoader.createVideoFrameUri(imageUri, playPositionInMicro);

            requestBitmapFromFrame(frameUri, position, item, bitmapManager);
        }

        return convertView;
    }

    private void requestBitmapFromFrame(Uri frameUri, int position, ImageView item,
            BitmapManager bitmapManager) {
        // Positions 0, 3, 6 and so on jump the queue; the rest are queued normally.
        if ((position % TOP_PRIORITY_LOAD_POSITION) == 0) {
            bitmapManager.loadBitmapAtFrontOfQueue(frameUri, "image/jpeg", mLoadOption,
                    new ImageViewController(mContext.getResources(), item), mFrameLoader, null);
        } else {
            bitmapManager.loadBitmap(frameUri, "image/jpeg", mLoadOption,
                    new ImageViewController(mContext.getResources(), item), mFrameLoader,
                    null, true);
        }
    }

    /**
     * Sets marked position.
     *
     * @param position The position to set the mark.
     */
    public void setMarkedPosition(int position) {
        // The range is the filtered count, which depends on the SceneInfo's current skip interval.
        if (position < 0 || position >= getCount()) {
            throw new IllegalArgumentException("Invalid position.");
        }
        // This only stores the index; rows pick up the change the next time getView binds them.
        mMarkedPosition = position;
    }

    /**
     * Gets marked position.
     *
     * @return The position set the mark. If no marked position, returns a
     *         invalid value.
     */
    public int getMarkedPosition() {
        return mMarkedPosition;
    }

    /**
     * Clears the mark position.
     */
    public void clearMarkedPosition() {
        mMarkedPosition = INVALID_INDEX;
    }

    /**
     * OnFocusChangeListener. Called when View's focus is changed.
     */
    interface OnFocusChangeListener {
        /**
         * @param position of View
         */
        void onFocusChange(int position);

    }

    /**
     * Set OnFocusChangeListener.
     *
     * @param listener OnFocusChangeListener.
     */
    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        mOnFocusChangeListener = listener;
    }


}
