/*
 * Backs a list whose position 0 is a header row and whose later positions show unnamed faces from
 * an internal list, shifted by one. getView inflates or reuses rows through a view holder, tags
 * the buttons and image with the face id as a string, and starts an asynchronous thumbnail load.
 * The load result is posted through a Handler and applied only if the image view's tag still holds
 * that face id. Click and focus events turn the tagged id back into an item and forward it to the
 * listeners set from outside, while the update and remove methods change the list and notify the
 * view.
 */
package com.sonyericsson.album.faceeditor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.faceeditor.io.AsyncFaceImageLoader;
import com.sonyericsson.album.faceeditor.io.FaceDecoder;
import com.sonyericsson.album.faceeditor.model.FaceInfoItem;
import com.sonyericsson.album.faceeditor.model.FaceInfoItemFactory;
import com.sonyericsson.album.faceeditor.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implementation of {@link BaseAdapter} for Welcome page unnamed faces list.
 */
public class WelcomeUnnamedFacesListAdapter extends BaseAdapter {

    private final Context mContext;

    private final LayoutInflater mInfalter;

    private final AsyncFaceImageLoader mAsyncImageLoader;

    /**
     * The item at index i is shown at adapter position i + 1, because position 0 is the header.
     */
    private final CopyOnWriteArrayList<FaceInfoItem> mFaceNameEntryList = new CopyOnWriteArrayList<FaceInfoItem>();

    private final ViewListener mViewListener;

    private final FocusChangeListener mFocusChangeListener;

    private OnClickListener mOnClickListener;

    private OnFocusChangeListener mOnFocusChangeListener;

    /**
     * Created with no Looper argument, so it runs on the thread that built the adapter, and loader
     * callbacks reach the views through it.
     */
    private final ImageListenerHandler mHandler = new ImageListenerHandler();

    public WelcomeUnnamedFacesListAdapter(Context context) {
        mContext = context;
        mInfalter = LayoutInflater.from(context);
        // mContext must already be assigned here, because buildFaceDecoder reads resources through
        // it.
        mAsyncImageLoader = new AsyncFaceImageLoader(context, buildFaceDecoder());
        mViewListener = new ViewListener();
        mFocusChangeListener = new FocusChangeListener();
    }

    @Override
    public int getCount() {
        // The extra 1 is the header row, so an empty list still yields a count of 1.
        return mFaceNameEntryList.size() + 1;
    }

    @Override
    public FaceInfoItem getItem(int position) {

        // Position 0 and out-of-range positions give null. With 3 items, position 3 maps to index
        // 2 and position 4 gives null.
        if ((position - 1) >= 0 && (position - 1) < mFaceNameEntryList.size()) {
            return mFaceNameEntryList.get(position - 1);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * @param faceInfoItem {@link FaceInfoItem}.
     * @return position of the {@link FaceInfoItem}.
     */
    public int getPosition(FaceInfoItem faceInfoItem) {
        // An absent item gives indexOf -1, so this returns 0, the same value as the header
        // position.
        return null != mFaceNameEntryList ? mFaceNameEntryList.indexOf(faceInfoItem) + 1 : -1;
    }

    @Override
    public boolean isEnabled(int position) {
        // The header row is disabled so it cannot be selected or clicked as an item.
        return 0 == position ? false : true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        FaceGridViewHolder faceGridViewHolder = null;

        if (view == null) {
            view = mInfalter.inflate(R.layout.faces_list_item_w_header_text, null);
            faceGridViewHolder = new FaceGridViewHolder();
            faceGridViewHolder.mFaceImage = (ImageView)view
                    .findViewById(R.id.image);
            faceGridViewHolder.mDiscard = (Button)view
                    .findViewById(R.id.btn_discard);
            faceGridViewHolder.mAddName = (Button)view
                    .findViewById(R.id.write_button);
            faceGridViewHolder.mHeader = view
                    .findViewById(R.id.item_text);
            faceGridViewHolder.mFaceItemLayout = view
                    .findViewById(R.id.item_image);
            faceGridViewHolder.mButtonLayout = view.findViewById(R.id.btn_layout);
            view.setTag(faceGridViewHolder);
        } else {
            faceGridViewHolder = (FaceGridViewHolder)view.getTag();
        }

        // The header row shows only its text and hides the face part.
        if (0 == position) {
            faceGridViewHolder.mHeader.setVisibility(View.VISIBLE);
            setMinimumHeight(faceGridViewHolder.mHeader);
            faceGridViewHolder.mFaceItemLayout.setVisibility(View.GONE);
        } else {
            FaceInfoItem faceInfoItem = getItem(position);

            // Items without a positive face id and image id hide both parts and leave an empty
            // row.
            if (null == faceInfoItem || faceInfoItem.getFaceId() <= 0 || faceInfoItem.getImageId() <= 0) {
                faceGridViewHolder.mHeader.setVisibility(View.GONE);
                faceGridViewHolder.mFaceItemLayout.setVisibility(View.GONE);
            } else {
                // The id is kept as a String tag on each button, and ViewListener and
                // FocusChangeListener parse it back to find the item.
                String sFaceId = Integer.toString(faceInfoItem.getFaceId());
                faceGridViewHolder.mFaceItemLayout.setVisibility(View.VISIBLE);
                faceGridViewHolder.mHeader.setVisibility(View.GONE);

                faceGridViewHolder.mAddName.setTag(sFaceId);
                faceGridViewHolder.mAddName.setOnClickListener(mViewListener);
                faceGridViewHolder.mAddName.setVisibility(View.VISIBLE);
                faceGridViewHolder.mAddName.setOnFocusChangeListener(mFocusChangeListener);

                faceGridViewHolder.mDiscard.setTag(sFaceId);
                faceGridViewHolder.mDiscard.setOnClickListener(mViewListener);
                faceGridViewHolder.mDiscard.setVisibility(View.VISIBLE);
                faceGridViewHolder.mDiscard.setOnFocusChangeListener(mFocusChangeListener);


                // The image tag records which face this possibly recycled view last requested. A
                // reload starts only when that differs, for example a row that showed face 12 now
                // binding face 7, so rebinding the same face keeps its bitmap.
                if (Utils.parseInt((String)faceGridViewHolder.mFaceImage.getTag()) != faceInfoItem
                        .getFaceId()) {
                    // Buttons are hidden and the old thumbnail cleared until a bitmap for the new
                    // face arrives.
                    faceGridViewHolder.mButtonLayout.setVisibility(View.INVISIBLE);
                    faceGridViewHolder.mFaceImage.setImageBitmap(null);
                    faceGridViewHolder.mFaceImage.setTag(sFaceId);
                    // A non-null return is applied at once below; otherwise the listener delivers
                    // the bitmap later through mHandler.
                    Bitmap bitmap = mAsyncImageLoader.loadBitmap(faceInfoItem,
                            new LoadImageListener(faceGridViewHolder.mFaceImage, mHandler, faceInfoItem
                                    .getFaceId(), faceGridViewHolder.mButtonLayout));

                    if (bitmap != null) {
                        faceGridViewHolder.mButtonLayout.setVisibility(View.VISIBLE);
                        faceGridViewHolder.mFaceImage.setImageBitmap(bitmap);
                    }
                }
                // Image clicks also go through ViewListener, which resolves the item from the
                // image tag set above.
                faceGridViewHolder.mFaceImage.setOnClickListener(mViewListener);
            }
        }

        return view;
    }

    /**
     * Remove FaceInfoItem from the local list.
     * @param faceId integer indicates faceId.
     */
    public void removeFaceNameEntry(int faceId) {
        // Removal matches list entries by FaceInfoItem.equals against an item built from the id.
        // An id that is not present leaves the list unchanged, but observers are still notified.
        FaceInfoItem faceInfoItem = FaceInfoItemFactory.create(faceId);
        mFaceNameEntryList.remove(faceInfoItem);
        notifyDataSetChanged();
    }

    /**
     * Remove FaceInfoItems from the local list.
     * @param faceIds list of faceIds.
     */
    public void removeFaceNameEntry(ArrayList<Integer> faceIds) {
        // All ids are removed first so that observers are notified once, after the loop.
        for (Integer id : faceIds) {
            FaceInfoItem faceInfoItem = FaceInfoItemFactory.create(id.intValue());
            mFaceNameEntryList.remove(faceInfoItem);
        }
        notifyDataSetChanged();
    }

    /**
     * Update the adapter data.
     *
     * @param start the item position start
     * @param list the item list
     * @param needRemove the removal flag
     */
    public void updateFaceNameEntry(int start, List<FaceInfoItem> list, boolean needRemove) {
        int count = list.size();
        int total = mFaceNameEntryList.size();
        boolean doNotify = false;
        // An empty page also takes this branch when start ≥ total, and it still notifies.
        if (start >= total) {
            mFaceNameEntryList.addAll(list);
            doNotify = true;
        } else {
            int end = start + count;
            if (end <= total) {
                for (int i = start; i < end; ++i) {
                    FaceInfoItem oldItem = mFaceNameEntryList.get(i);
                    FaceInfoItem newItem = list.get(i - start);

                    // Only entries that differ are replaced, so an unchanged page causes no
                    // notification.
                    if (!oldItem.equals(newItem)) {
                        mFaceNameEntryList.set(i, newItem);
                        doNotify = true;
                    }
                }
                if (needRemove) {
                    // Removing from the tail backward keeps the lower indices valid while the loop
                    // shrinks the list.
                    for (int i = total - 1; i >= end; --i) {
                        FaceInfoItem oldItem = mFaceNameEntryList.get(i);
                        mFaceNameEntryList.remove(i);
                        doNotify = true;
                    }
                }
            } else {
                for (int i = start; i < total; ++i) {
                    FaceInfoItem oldItem = mFaceNameEntryList.get(i);
                    FaceInfoItem newItem = list.get(i - start);

                    if (!oldItem.equals(newItem)) {
                        mFaceNameEntryList.set(i, newItem);
                    }
                }
                // The part of the page beyond the old end is appended. Notification always happens
                // here, even if the overwritten entries were equal.
                mFaceNameEntryList.addAll(total, list.subList(total - start, count));
                doNotify = true;
            }
        }
        if (doNotify) {
            notifyDataSetChanged();
        }
    }

    /**
     * Call back for ViewOnClickListener.
     */
    public static interface OnClickListener {
        /**
         * Call back for FaceInfo.
         *
         * @param viewID the id of the view
         * @param faceInfoItem the data item associated with the view.
         */
        void onClick(int viewID, FaceInfoItem faceInfoItem);
    }

    private class ViewListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // The click is dropped if no listener is set or the face has left the list since the
            // row was bound. The listener gets the list's own instance, not the item built from
            // the id.
            FaceInfoItem f = FaceInfoItemFactory.create(Utils.parseInt((String)view.getTag()));
            int index = mFaceNameEntryList.indexOf(f);
            if (null != mOnClickListener && index >= 0) {
                mOnClickListener.onClick(view.getId(),mFaceNameEntryList.get(index));
            }
        }
    };

    /**
     * Caches a row's child views in the row's tag, so reused rows skip findViewById.
     */
    private static class FaceGridViewHolder {
        public ImageView mFaceImage;

        public Button mDiscard;

        public Button mAddName;

        public View mHeader;

        public View mFaceItemLayout;

        public View mButtonLayout;
    }

    /**
     * Set value which is clicked.
     * @param listener {@link OnClickListener}.
     */
    public void setOnClickListener(OnClickListener listener) {
        mOnClickListener = listener;
    }

    /**
     * Carries the target views, the bitmap and the requested face id from the loader callback to
     * the handler.
     */
    private static class MessageObj {

        private final ImageView mImageView;

        private final Bitmap mImageBitmap;

        private final int mFaceId;

        private final View mButtonLayout;

        public MessageObj(View buttonLayout, ImageView imageView, Bitmap imageBitmap, int faceId) {
            mButtonLayout = buttonLayout;
            mImageView = imageView;
            mImageBitmap = imageBitmap;
            mFaceId = faceId;
        }

        /**
         * @return the buttonLayout
         */
        public View getButtonLayout() {
            return mButtonLayout;
        }

        /**
         * @return the imageView
         */
        public ImageView getImageView() {
            return mImageView;
        }

        /**
         * @return the imageBitmap
         */
        public Bitmap getImageBitmap() {
            return mImageBitmap;
        }

        /**
         * @return the faceId
         */
        public int getFaceId() {
            return mFaceId;
        }
    }

    /**
     * Captures the image view and face id at request time, so the handler can tell whether the row
     * has been rebound since.
     */
    private static class LoadImageListener implements AsyncFaceImageLoader.Listener {

        private final ImageView mImageView;

        private final View mButtonLayout;

        private final ImageListenerHandler mHandler;

        private final int mFaceId;

        public LoadImageListener(ImageView imageView, ImageListenerHandler handler, int faceId, View buttonLayout) {
            mButtonLayout = buttonLayout;
            mImageView = imageView;
            mHandler = handler;
            mFaceId = faceId;
        }

        @Override
        public void loadCompleted(Bitmap bitmap) {
            // A null bitmap is ignored, so the buttons stay invisible and the image stays cleared.
            if (null != mImageView && null != bitmap) {
                MessageObj messageObj = new MessageObj(mButtonLayout, mImageView, bitmap, mFaceId);
                Message msg = mHandler.obtainMessage(0, messageObj);
                mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Applies a loaded bitmap only if the view still wants it. If a request for face 7 finishes
     * after the row was rebound to face 12, the tag "12" does not match 7 and the bitmap is
     * dropped.
     */
    private static class ImageListenerHandler extends Handler {

        public void handleMessage(Message msg) {
            MessageObj obj = (MessageObj)msg.obj;

            if (Utils.parseInt((String)obj.getImageView().getTag()) == obj.getFaceId()) {
                obj.getImageView().setImageBitmap(obj.getImageBitmap());
                obj.getButtonLayout().setVisibility(View.VISIBLE);
            }
        };
    }

    /**
     * Call back for OnFocusChangeListener.
     */
    public static interface OnFocusChangeListener {
        /**
         * Call back for FaceInfo when the focus is changed.
         *
         * @param v the focused view
         * @param faceInfoItem the data item associated with the view.
         */
        void onFocusChange(View v, FaceInfoItem faceInfoItem);
    }

    /**
     * Set the OnFocusChangeListener.
     *
     * @param listener {@link OnFocusChangeListener}.
     */
    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        mOnFocusChangeListener = listener;
    }

    private class FocusChangeListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                // Only gaining focus is reported. Unlike the click path, the listener gets an item
                // built from the id rather than the list entry.
                FaceInfoItem f = FaceInfoItemFactory.create(Utils.parseInt((String)v.getTag()));
                if (null != mOnFocusChangeListener) {
                    mOnFocusChangeListener.onFocusChange(v, f);
                }
            }
        }
    }

    /**
     * @return a FaceDecoder
     */
    private FaceDecoder buildFaceDecoder() {

        // getDimension returns pixels as a float, which is truncated to an int here.
        int baseSize = (int)mContext.getResources().getDimension(
                R.dimen.face_common_base_image_scale_size);
        int thumbnailSize = (int)mContext.getResources().getDimension(
                R.dimen.face_common_thumnail_scale_size_m);

        // The zoom-out factor is read as a raw float value, without resolving references because
        // the last argument is false.
        TypedValue outValue = new TypedValue();
        mContext.getResources().getValue(R.dimen.face_common_thumbnial_zoom_out, outValue, false);
        float zoomOutFactor = outValue.getFloat();

        return FaceDecoder
                .newInstance(mContext, baseSize, thumbnailSize, zoomOutFactor);
    }

    /**
     * Set minimumHeight of the view.
     * @param view minimumHeight will be set for
     */
    private void setMinimumHeight(View view) {
        // With a single column the header has no minimum height. Otherwise its minimum height is
        // the face image dimension.
        int num = mContext.getResources().getInteger(
            R.integer.welcome_unnamed_list_columns_num);
        if (num == 1) {
            view.setMinimumHeight(0);
        } else {
            view.setMinimumHeight((int)mContext.getResources().getDimension(
            R.dimen.face_new_unnamed_faces_face_image));
        }
    }
}
