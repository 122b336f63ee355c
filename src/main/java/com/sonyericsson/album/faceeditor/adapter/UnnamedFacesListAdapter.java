/*
 * Lists unnamed faces by id, creating a new FaceItemTask for each getView call and running it on a
 * fixed thread pool sized from a resource; the task fills the row's image, question text and
 * buttons. The image view's tag holds the face id as a string and shows when a recycled row now
 * belongs to another face. In that case the cached image from FaceItemTask's caches is shown if
 * there is one, and if either cache misses, all text and buttons are hidden until the task fills
 * them. All tasks share one FaceDecoder built in the constructor. clear() shuts the pool down, and
 * the next getView creates a new one.
 */
package com.sonyericsson.album.faceeditor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.faceeditor.FaceItemTask;
import com.sonyericsson.album.faceeditor.ImageChangedListener;
import com.sonyericsson.album.faceeditor.UnnamedFacesListActivity;
import com.sonyericsson.album.faceeditor.io.FaceDecoder;
import com.sonyericsson.album.faceeditor.view.FaceImageDrawable;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Adapter for listing the unnamed faces. Uses FaceItemTasks to load the face
 * content.
 *
 */
public class UnnamedFacesListAdapter extends ArrayAdapter<Integer> {

    /**
     * Passed to every FaceItemTask and told which position was last bound.
     */
    private final UnnamedFacesListActivity mActivity;
    private final Context mContext;
    private final List<Integer> mFaceIdList;
    private final LayoutInflater mInflater;
    private final int mLayoutResource;
    private ExecutorService mExecutor;
    /**
     * Shared by every task, so decoding settings are built once per adapter.
     */
    private final FaceDecoder mFaceDecorder;
    private ImageChangedListener mListener;

    private static class ViewHolder {
        public ImageView mImageView;
        public TextView mTextView;
        public TextView mNoButton;
        public TextView mYesButton;
        public TextView mWriteButton;
        public TextView mSkipButton;
        public TextView mRemoveButton;
        public LinearLayout mButtonLayout;

        public ViewHolder(final View view) {
            mImageView = (ImageView) view.findViewById(R.id.image);
            mTextView = (TextView) view.findViewById(R.id.text_question);
            mButtonLayout = (LinearLayout) view.findViewById(R.id.btn_layout);
            mNoButton = (TextView) view.findViewById(R.id.btn_no);
            mYesButton = (TextView) view.findViewById(R.id.btn_yes);
            mWriteButton = (TextView) view.findViewById(R.id.write_button);
            mSkipButton = (TextView) view.findViewById(R.id.btn_discard);
            mRemoveButton = (TextView) view.findViewById(R.id.btn_remove);

        }
    }

    /**
     * @param activityContext
     *            activity related to this adapter.
     * @param objects
     *            the face lists to show on the list.
     * @param resourceId
     *            the XML resource for the list view layout.
     */
    public UnnamedFacesListAdapter(final UnnamedFacesListActivity activityContext,
            final List<Integer> objects, final int resourceId) {
        // A resource id of 0 is passed because getView inflates the row layout itself.
        super(activityContext.getApplicationContext(), 0, objects);

        mContext = activityContext.getApplicationContext();
        mFaceIdList = objects;
        mInflater = (LayoutInflater) activityContext.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mActivity = activityContext;
        mLayoutResource = resourceId;
        // Together with the thumbnail size and zoom-out factor below, this configures the shared
        // decoder.
        int maxLen =
                (int) mContext.getResources().getDimension(R.dimen.face_common_base_image_scale_size);

        int size =
                (int) mContext.getResources().getDimension(R.dimen.face_common_thumnail_scale_size_m);

        TypedValue typedVal = new TypedValue();
        // The zoom-out value is read as a raw float through TypedValue, since getDimension would
        // convert it as a dimension.
        mContext.getResources().getValue(R.dimen.face_common_thumbnial_zoom_out, typedVal, false);
        mFaceDecorder = FaceDecoder.newInstance(mContext, maxLen,
                size, typedVal.getFloat());

    }

    @Override
    public void clear() {
        if (mExecutor != null) {
            if (!mExecutor.isShutdown()) {
                // shutdown lets running and queued tasks finish, unlike shutdownNow, but accepts
                // no new ones.
                mExecutor.shutdown();
            }
            // Set to null so the next getView creates a new pool instead of submitting to a
            // stopped one.
            mExecutor = null;
        }
        super.clear();
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        ViewHolder holder;
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(mLayoutResource, null);
            holder = new ViewHolder(view);
            holder.mImageView.setImageBitmap(null); 
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        final int faceId = mFaceIdList.get(position);

        // A freshly inflated view has no tag yet, so it only gets the face id; its image was
        // cleared at inflation.
        if (holder.mImageView.getTag() == null) {
            holder.mImageView.setTag(Integer.toString(faceId));
        } else {
            String key = holder.mImageView.getTag().toString();
            // Any reused view loses its old image here, even when it still shows the same face.
            holder.mImageView.setImageBitmap(null);
            if (!key.equals(Integer.toString(faceId))) {

                Bitmap bitmap = FaceItemTask.FaceImageCache.getImage(faceId);
                if (bitmap != null) {
                    holder.mImageView.setImageDrawable(new FaceImageDrawable(mContext.getResources(),
                            bitmap));
                }
                // When either the face item or its image is not cached, all controls are cleared
                // and hidden, so a recycled row shows no buttons or listeners left from the
                // previous face.
                if (FaceItemTask.FaceItemCache.getItem(faceId) == null || bitmap == null) {
                    holder.mTextView.setText(null);
                    holder.mTextView.setVisibility(View.GONE);
                    holder.mWriteButton.setOnClickListener(null);
                    holder.mWriteButton.setVisibility(View.GONE);
                    holder.mSkipButton.setOnClickListener(null);
                    holder.mSkipButton.setVisibility(View.GONE);
                    holder.mYesButton.setOnClickListener(null);
                    holder.mYesButton.setVisibility(View.GONE);
                    holder.mNoButton.setOnClickListener(null);
                    holder.mNoButton.setVisibility(View.GONE);
                    holder.mRemoveButton.setOnClickListener(null);
                    holder.mRemoveButton.setVisibility(View.GONE);
                    holder.mImageView.setOnClickListener(null);
                    // INVISIBLE rather than GONE keeps the button area's space, so the row height
                    // does not change when the task later shows it.
                    holder.mButtonLayout.setVisibility(View.INVISIBLE);
                }
                holder.mImageView.setTag(Integer.toString(faceId));
            }
        }
        // A new task is started on every bind, including rebinding the same row.
        final FaceItemTask task = new FaceItemTask(mActivity, mFaceIdList, mFaceDecorder);
        task.setViews(holder.mImageView, holder.mTextView,
                holder.mYesButton, holder.mNoButton, holder.mWriteButton,
                holder.mSkipButton, holder.mRemoveButton,
                    holder.mButtonLayout);

        task.setImageChangedListener(mListener);
        if (mExecutor == null) {
            mExecutor = Executors.newFixedThreadPool(mContext.getResources().getInteger(
                    R.integer.grid_view_face_item_thread_max));
        }
        // The task receives only the position and looks up the face id in the list it was given.
        task.executeOnExecutor(mExecutor, new Integer[] {position});

        // Equivalent to: every position except 0, plus position 0 only when the activity's first
        // visible position is 1.
        if (position != 0
                || (position == 0 && mActivity.getFirstVisiblePosition() == 1)) {
            mActivity.setPosition(position);
        }

        return view;
    }

    /**
     * Only tasks created after this call receive the new listener; tasks already running keep the
     * one they were given.
     */
    public void setFaceImageChangeListener(final ImageChangedListener listener) { 
        mListener = listener;
    }

}
