/*
 * Backs a list of candidate faces (contacts, existing tags and an add-new-person entry) with rows
 * that each show an icon and a name. getView tags each row's ImageView with a key built from the
 * item's type and id, then asks AsyncImageLoader for a stored bitmap. On a miss it shows a tinted
 * default icon and queues a background decode on a four-thread FifoExecutorService. When a decode
 * finishes, LoadImageListener posts a MessageObj to ImageListenerHandler, which swaps the bitmap
 * in only if the view's tag still equals the key, so a recycled row never shows a picture meant
 * for another item. clear() empties the bitmap store and stops the executor, and a later load
 * creates a new executor.
 */
package com.sonyericsson.album.faceeditor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.faceeditor.io.ImageDataStore;
import com.sonyericsson.album.faceeditor.model.CandidateFaceItem;
import com.sonyericsson.album.faceeditor.model.CandidateItemType;
import com.sonyericsson.album.faceeditor.util.FaceDbUtils;
import com.sonyericsson.album.faceeditor.util.FifoExecutorService;
import com.sonyericsson.album.util.ContactsAccessor;
import com.sonyericsson.album.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Adapter for the face editor candidate faces.

 */
public class CandidateFaceItemListAdapter extends BaseAdapter {

    /**
     * Prefixes for the per-row image keys built in createViewTag, which also serve as cache keys:
     * contact id 12 gives "contact_12" and cluster id 5 gives "cluster_5", so contacts and
     * clusters with the same number never collide.
     */
    private static final String VIEW_TAG_CONTACT = "contact_";
    private static final String VIEW_TAG_EXISTING_TAG = "cluster_";
    private static final String VIEW_TAG_NEW_PERSON = "newPerson";
    /**
     * Not final, because setCandidateItems replaces the whole list reference.
     */
    private List<CandidateFaceItem> mItems;
    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
     * that constructs the adapter, and handleMessage runs there.
     */
    private final ImageListenerHandler mHandler = new ImageListenerHandler();
    private final AsyncImageLoader mImageLoader;
    private final Bitmap mDefaultContactIcon;
    private final Bitmap mDefaultExistingTagIcon;

    /**
     * Stored as the row view's tag, so a recycled row can reuse its child views without calling
     * findViewById again.
     */
    private static class ViewHolder {
        public ImageView mCandidateImage;
        public TextView mCandidateName;
    }

    /**
     * Carries a decoded bitmap, its target view and the key it was loaded for from the loader
     * thread to the handler thread.
     */
    private static class MessageObj {

        private final ImageView mImageView;
        private final Bitmap mImageBitmap;
        private final String mKey;

        /**
         * @param imageView
         *            imag View
         * @param imageBitmap
         *            image itself
         * @param key
         *            key for it
         */
        public MessageObj(final ImageView imageView, final Bitmap imageBitmap, final String key) {
            mImageView = imageView;
            mImageBitmap = imageBitmap;
            mKey = key;
        }

        public ImageView getImageView() {
            return mImageView;
        }

        public Bitmap getImageBitmap() {
            return mImageBitmap;
        }

        public String getKey() {
            return mKey;
        }
    }

    private static class ImageListenerHandler extends Handler {

        @Override
        public void handleMessage(final Message msg) {
            MessageObj messageObj = (MessageObj) msg.obj;
            String key = messageObj.getKey();
            // getView can reassign a recycled view to another item while a load is still running;
            // the tag check drops a result whose key no longer matches that view.
            if (messageObj.getImageView().getTag().equals(key)) {
                messageObj.getImageView().setImageBitmap(messageObj.getImageBitmap());
                // Removes the tint that setColorFilter applied while the placeholder icon was
                // shown.
                messageObj.getImageView().clearColorFilter();
            }
        }

    }

    public CandidateFaceItemListAdapter(final Context context, final List<CandidateFaceItem> items) {
        mContext = context;
        mItems = items;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mImageLoader = new AsyncImageLoader();
        // Both placeholder bitmaps are decoded once here and shared by every row, instead of being
        // decoded on each getView call.
        mDefaultContactIcon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.contact_address_book);
        mDefaultExistingTagIcon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.contact_album);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public CandidateFaceItem getItem(final int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // The row id is simply the position, so ids do not stay stable when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        if (view == null) {
            view = mInflater.inflate(R.layout.candidate_face_item, null);
            holder = new ViewHolder();
            holder.mCandidateImage = (ImageView) view.findViewById(R.id.icon);
            holder.mCandidateName = (TextView) view.findViewById(R.id.name);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // With an empty list the row is blanked rather than calling get(position), which would
        // throw.
        if (mItems.size() != 0) {
            final CandidateFaceItem faceItem = mItems.get(position);

            String viewTag = createViewTag(faceItem);
            // The tag must be set before loadBitmap, so a load that completes quickly is compared
            // against this item's key and not the key of the view's previous item.
            holder.mCandidateImage.setTag(viewTag);
            if (faceItem.getItemType() == CandidateItemType.ADD_NEW_PERSON) {
                holder.mCandidateImage.setImageResource(R.drawable.contact_add_new);
                setColorFilter(mContext, holder.mCandidateImage);
            } else {
                // The ImageView's hashCode becomes the command id, so commands queued for the same
                // view compare equal under AbstractCommand.equals.
                Bitmap image = mImageLoader.loadBitmap(viewTag, holder.mCandidateImage.hashCode(),
                        faceItem, new LoadImageListener(holder.mCandidateImage, mHandler));
                // A null result means the bitmap was not stored yet and a load was queued; the
                // tinted default icon stays until the handler delivers the real image.
                if (image == null) {
                    if (faceItem.getItemType() == CandidateItemType.CONTACTS) {
                        holder.mCandidateImage.setImageBitmap(mDefaultContactIcon);
                    } else {
                        holder.mCandidateImage.setImageBitmap(mDefaultExistingTagIcon);
                    }
                    setColorFilter(mContext, holder.mCandidateImage);
                } else {
                    holder.mCandidateImage.setImageBitmap(image);
                    holder.mCandidateImage.clearColorFilter();
                }
            }
            holder.mCandidateName.setText(faceItem.getFaceName());
        } else {
            holder.mCandidateImage.setImageBitmap(null);
            holder.mCandidateName.setText("");
        }
        return view;
    }

    /**
     * Sets new items for this adapter.
     * @param items new items
     */
    public void setCandidateItems(final List<CandidateFaceItem> items) {
        // Only swaps the list reference; the caller must call notifyDataSetChanged for visible
        // rows to redraw.
        mItems = items;
    }

    /**
     * Clears the resources of this adapter.
     */
    public void clear() {
        mImageLoader.dispose();
    }

    private void setColorFilter(final Context context, final ImageView imageView) {
        final int color = Utils.getAttrColor(context, R.attr.iconFilterColor);
        // SRC_IN keeps the icon's alpha shape and paints every visible pixel with the theme's icon
        // filter color.
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Items that are neither CONTACTS nor EXISTING_TAG all share the single "newPerson" key.
     */
    private String createViewTag(final CandidateFaceItem faceItem) {
        if (faceItem.getItemType() == CandidateItemType.CONTACTS) {
            return VIEW_TAG_CONTACT + faceItem.getContactId();
        } else if (faceItem.getItemType() == CandidateItemType.EXISTING_TAG) {
            return VIEW_TAG_EXISTING_TAG + faceItem.getClusterId();
        } else {
            return VIEW_TAG_NEW_PERSON;
        }
    }

    /**
     * Static and holding only the view and handler, so the loader thread never touches the view
     * itself; it only posts a message.
     */
    private static class LoadImageListener implements LoadListener {

        private final ImageView mImageView;
        private final ImageListenerHandler mHandler;

        /**
         * @param imageView
         *            face image view
         */
        public LoadImageListener(final ImageView imageView,
                final ImageListenerHandler handler) {
            mImageView = imageView;
            mHandler = handler;
        }

        @Override
        public void loadCompleted(final Bitmap bitmap, final String key) {

            // A failed decode delivers no message, so the placeholder icon stays in place.
            if (mImageView != null && bitmap != null) {
                MessageObj obj = new MessageObj(mImageView, bitmap, key);
                Message msg = mHandler.obtainMessage(0, obj);
                mHandler.sendMessage(msg);
            }
        }
    }

    private interface LoadListener {
        /**
         * @param bitmap
         *            bitmapImage
         */
        void loadCompleted(Bitmap bitmap, String tag);
    }

    /**
     * Commands are compared and hashed by id alone, so two commands for the same id count as equal
     * no matter which item they load.
     */
    private abstract static class AbstractCommand implements Runnable {
        private final int mCommandId;

        /**
         * @param id
         *            command id
         */
        public AbstractCommand(final int id) {
            mCommandId = id;
        }

        @Override
        public abstract void run();

        @Override
        public String toString() {
            return new StringBuffer().append("\n" + this.getClass().getName() + "\n")
                    .append("mId=[" + mCommandId + "]\n").toString();
        }

        @Override
        public int hashCode() {
            return mCommandId;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == null) {
                return false;
            }
            if (obj instanceof AbstractCommand) {
                return mCommandId == ((AbstractCommand) obj).mCommandId;
            }
            return false;
        }
    }

    /**
     * Inner (non-static) class, because it needs mContext to read contact photos and cluster
     * thumbnail paths.
     */
    private class AsyncImageLoader {

        /**
         * Not final, because dispose sets it to null and loadBitmap recreates it on demand.
         */
        private FifoExecutorService mExecutor = createExecutor();
        private final ImageDataStore mImageDataStore = new ImageDataStore();

        /**
         * @param key
         *            key for cached bitmap
         * @param id
         *            command id
         * @param candidateItem
         *            the item
         * @param imageLoadListener
         *            listener
         * @return
         */
        public Bitmap loadBitmap(
                final String key, final int id, final CandidateFaceItem candidateItem,
                final LoadImageListener imageLoadListener) {
            // A stored bitmap is returned at once and no background work is queued.
            Bitmap bitmap = mImageDataStore.getCopy(key);

            if (bitmap != null) {
                return bitmap;
            }

            // Recreates the executor after dispose, so the adapter keeps working when it is used
            // again after clear().
            if (mExecutor == null) {
                mExecutor = createExecutor();
            }
            mExecutor.execute(
                    new AbstractCommand(id) {
                        @Override
                        public void run() {
                            Bitmap resourceBitmap = null;
                            if (candidateItem.getItemType() == CandidateItemType.CONTACTS) {
                                InputStream in =
                                        getContactPhotoImage(candidateItem.getContactId());
                                try {
                                    // The stream is closed in the finally block whether or not
                                    // decoding succeeds; a close failure is ignored.
                                    resourceBitmap = loadImageFromInputStream(in);
                                } finally {
                                    if (in != null) {
                                        try {
                                            in.close();
                                        } catch (IOException e) {
                                            // Nothing more to do with the stream.
                                        }
                                    }
                                }
                            } else {
                                String path =
                                        getClusterThumbnailPath(candidateItem.getClusterId());
                                // A null thumbnail path yields a null bitmap, so nothing is
                                // reported or stored.
                                resourceBitmap = loadImageFromUrl(path);
                            }

                            // Only successful decodes are stored, so a failed item is retried the
                            // next time its row is bound.
                            if (resourceBitmap != null) {
                                if (imageLoadListener != null) {
                                    // The listener is notified before the bitmap is stored; a
                                    // getView call in between can miss the store and queue a
                                    // second load for the same key.
                                    imageLoadListener.loadCompleted(resourceBitmap, key);
                                }
                                mImageDataStore.addCopy(key, resourceBitmap);
                            }
                        }
                    });

            return null;
        }

        /**
         * Clears stored bitmaps and stop current work.
         */
        public void dispose() {
            mImageDataStore.removeAll();
            if (mExecutor != null && !mExecutor.isShutdown()) {
                // shutdownNow interrupts running decodes and drops queued ones, and setting the
                // field to null lets loadBitmap start a new executor.
                mExecutor.shutdownNow();
                mExecutor = null;
            }
        }

        private FifoExecutorService createExecutor() {
            return new FifoExecutorService(4);
        }

        private Bitmap loadImageFromUrl(final String path) {
            Bitmap resourceBitmap = null;

            if (path != null) {
                final BitmapFactory.Options opt = new BitmapFactory.Options();
                // RGB_565 uses two bytes per pixel instead of the four of ARGB_8888, but it drops
                // alpha.
                opt.inPreferredConfig = Bitmap.Config.RGB_565;
                resourceBitmap = BitmapFactory.decodeFile(path, opt);
            }
            return resourceBitmap;
        }

        private Bitmap loadImageFromInputStream(final InputStream in) {
            Bitmap resourceBitmap = null;
            if (in != null) {
                final BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inPreferredConfig = Bitmap.Config.RGB_565;
                resourceBitmap = BitmapFactory.decodeStream(in, null, opt);
            }
            return resourceBitmap;
        }

        private InputStream getContactPhotoImage(final int contactId) {
            return ContactsAccessor.retrievePhoto(mContext, contactId);
        }

        private String getClusterThumbnailPath(final int clusterId) {
            return FaceDbUtils.getClusterThumbnailPath(mContext, clusterId);
        }

    }

}
