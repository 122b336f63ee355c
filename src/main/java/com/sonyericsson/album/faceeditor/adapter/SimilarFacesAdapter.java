/*
 * Shows the faces supplied through SimilarItemAccessor, each row being either a progress spinner
 * or a face thumbnail that may carry a selection icon and frame. getView tags the image view with
 * the face id, asks the shared AsyncFaceImageLoader for the bitmap and shows whatever it returns
 * at once, possibly null. When a load completes, LoadImageListener writes the thumbnail through
 * AsyncFaceImageWriter if its file is missing. It then posts a MessageObj to ImageListenerHandler,
 * which sets the bitmap only if the view still carries the same face id. Confirmed faces get the
 * selected margin and a visible frame, and the frame's margin is always two thirds of the image
 * margin.
 */
package com.sonyericsson.album.faceeditor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.sonyericsson.album.R;
import com.sonyericsson.album.common.io.FileUtils;
import com.sonyericsson.album.faceeditor.io.AsyncFaceImageLoader;
import com.sonyericsson.album.faceeditor.io.AsyncFaceImageWriter;
import com.sonyericsson.album.faceeditor.model.FaceInfoItem;
import com.sonyericsson.album.faceeditor.model.SimilarInfoItem;

/**
 * Adapter for managing faces to be displayed as similar faces.

 *
 */
public class SimilarFacesAdapter extends BaseAdapter {
    private final Context mContext;
    private final AsyncFaceImageLoader mAsyncImageLoader;
    private final AsyncFaceImageWriter mImageWriter;
    private final LayoutInflater mInflater;
    private final ImageListenerHandler mHandler = new ImageListenerHandler();
    /**
     * Count and items are read through this accessor on every call, so the adapter holds no copy
     * of the list and reflects the owner's current data.
     */
    private final SimilarItemAccessor mSimilarItemAccessor;

    /**
     * Interface for accessing the similar items.
     */
    public interface SimilarItemAccessor {
        /**
         * Return the number of faces to list.
         * @return number of faces
         */
        int getSimilarItemSize();
        /**
         * Gets the similar face at the given index.
         * @param index index of the item in the list
         * @return item object
         */
        SimilarInfoItem getSimilarItem(int index);
    }

    private static class ViewHolder {
        public ProgressBar mProgress;
        public ImageView mImageView;
        public ImageView mSelectedIcon;
        public ImageView mSelectedFrame;
    }

    /**
     * Not static, because loadCompleted uses the outer adapter's mImageWriter.
     */
    private class LoadImageListener implements AsyncFaceImageLoader.Listener {

        private final ImageView mImageView;
        private final ImageListenerHandler mHandler;
        private final FaceInfoItem mFaceInfoItem;

        /**
         * @param imageView
         *            face image view
         * @param handler
         */
        public LoadImageListener(final ImageView imageView,
                final ImageListenerHandler handler, final FaceInfoItem faceInfoItem) {
            mImageView = imageView;
            mHandler = handler;
            mFaceInfoItem = faceInfoItem;
        }

        @Override
        public void loadCompleted(final Bitmap bitmap) {
            if (bitmap != null) {
                // The thumbnail is written only when its file is missing, so a face that already
                // has a thumbnail file is not written again.
                if (!FileUtils.checkIfFileExist(mFaceInfoItem.getFaceThumbnailFilePath())) {
                    mImageWriter.write(bitmap, mFaceInfoItem);
                }
            }

            // The view is updated only through the handler, never directly from this callback.
            if (mImageView != null && bitmap != null) {
                MessageObj obj = new MessageObj(mImageView, bitmap, mFaceInfoItem
                        .getFaceId());
                Message msg = mHandler.obtainMessage(0, obj);
                mHandler.sendMessage(msg);
            }
        }

    }

    private static class ImageListenerHandler extends Handler {

        @Override
        public void handleMessage(final Message msg) {
            MessageObj messageObj = (MessageObj) msg.obj;
            // The face id is turned back into the same string form that getView stores as the view
            // tag, so the two compare with equals.
            String key = Integer.toString(messageObj.getFaceId());
            if (messageObj.getImageView().getTag().equals(key)) {
                // Unlike the candidate adapter, no color filter is cleared here, because this
                // adapter never sets one.
                messageObj.getImageView().setImageBitmap(messageObj.getImageBitmap());
            }
        }

    }

    private static class MessageObj {

        private final ImageView mImageView;
        private final Bitmap mImageBitmap;
        private final int mFaceId;

        /**
         * @param imageView
         *            imag View
         * @param imageBitmap
         *            image itself
         * @param faceId
         *            key for it
         */
        public MessageObj(final ImageView imageView, final Bitmap imageBitmap, final int faceId) {
            mImageView = imageView;
            mImageBitmap = imageBitmap;
            mFaceId = faceId;
        }

        public ImageView getImageView() {
            return mImageView;
        }

        public Bitmap getImageBitmap() {
            return mImageBitmap;
        }

        public int getFaceId() {
            return mFaceId;
        }
    }

    /**
     * @param context
     *            activity context
     * @param similarItemAccessor
     *            the accessor of the similar items. This adapter will access the items
     *            via this interface.
     * @param asyncImageLoader
     *            the image loader for opening images.
     */
    public SimilarFacesAdapter(final Context context,
            final SimilarItemAccessor similarItemAccessor,
            final AsyncFaceImageLoader asyncImageLoader) {
        mContext = context;
        mAsyncImageLoader = asyncImageLoader;
        // The writer gets the content resolver, not the context.
        mImageWriter = new AsyncFaceImageWriter(mContext.getContentResolver());
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSimilarItemAccessor = similarItemAccessor;
    }

    @Override
    public int getCount() {
        return mSimilarItemAccessor.getSimilarItemSize();
    }

    @Override
    public SimilarInfoItem getItem(final int position) {
        return mSimilarItemAccessor.getSimilarItem(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        if (view == null) {
            view = mInflater.inflate(R.layout.similar_faces_row, null);
            holder = new ViewHolder();
            holder.mImageView = (ImageView) view.findViewById(R.id.face_image);
            holder.mSelectedIcon = (ImageView) view.findViewById(R.id.selected_image);
            holder.mSelectedFrame = (ImageView) view.findViewById(R.id.selected_frame);
            holder.mProgress = (ProgressBar) view.findViewById(R.id.search_progress);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        final SimilarInfoItem similarInfoItem = getItem(position);
        // A null item leaves the row as it is, so a recycled view keeps showing its previous
        // content.
        if (similarInfoItem != null) {
            // A row in progress hides the image, the selection icon and the frame and shows only
            // the spinner.
            if (similarInfoItem.mState == SimilarInfoItem.State.PROGRESS) {
                holder.mProgress.setVisibility(View.VISIBLE);
                holder.mImageView.setVisibility(View.GONE);
                holder.mSelectedIcon.setVisibility(View.GONE);
                holder.mSelectedFrame.setVisibility(View.GONE);
            } else {
                holder.mProgress.setVisibility(View.GONE);
                holder.mImageView.setVisibility(View.VISIBLE);
                // The selection icon is made visible here, but the confirmation check below sets
                // its final visibility.
                holder.mSelectedIcon.setVisibility(View.VISIBLE);
                FaceInfoItem faceInfoItem = similarInfoItem.mFaceInfoItem;
                // Tagged before loadBitmap, so a result that arrives at once is matched against
                // the current face.
                holder.mImageView.setTag(Integer.toString(faceInfoItem.getFaceId()));
                Bitmap bitmap = mAsyncImageLoader.loadBitmap(faceInfoItem,
                    new LoadImageListener(holder.mImageView, mHandler, faceInfoItem));

                // A null result clears any image left from a recycled row until the handler
                // delivers the loaded one.
                holder.mImageView.setImageBitmap(bitmap);

                RelativeLayout.LayoutParams lp =
                        (RelativeLayout.LayoutParams) holder.mImageView.getLayoutParams();
                RelativeLayout.LayoutParams lpFrame =
                        (RelativeLayout.LayoutParams) holder.mSelectedFrame.getLayoutParams();
                int margin;
                // Confirmed faces use the selected margin with the icon and frame shown; every
                // other state uses the plain margin with both hidden.
                if (similarInfoItem.mState == SimilarInfoItem.State.CONFIRMED) {
                    holder.mSelectedIcon.setVisibility(View.VISIBLE);
                    holder.mSelectedFrame.setVisibility(View.VISIBLE);
                    margin = mContext.getResources()
                            .getDimensionPixelSize(R.dimen.
                                    face_similar_faces_selected_image_view_margin);
                } else {
                    holder.mSelectedIcon.setVisibility(View.GONE);
                    holder.mSelectedFrame.setVisibility(View.GONE);
                    margin = mContext.getResources()
                            .getDimensionPixelSize(R.dimen.face_similar_faces_image_view_margin);
                }

                lp.setMargins(margin, margin, margin, margin);
                holder.mImageView.setLayoutParams(lp);

                int scaleDiff = 2;
                // Integer math: a 30 px margin gives 30 * 2 / 3 = 20 px for the frame, and a 10 px
                // margin gives 20 / 3 = 6 px after truncation.
                margin = margin * scaleDiff / (scaleDiff + 1);
                lpFrame.setMargins(margin, margin, margin, margin);
                holder.mSelectedFrame.setLayoutParams(lpFrame);
            }
        }
        return view;
    }
}
