package com.sonyericsson.album.faceeditor.io;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sonyericsson.album.faceeditor.model.FaceInfoItem;
import com.sonyericsson.album.faceeditor.util.LifoExecutorService;

/**
 * A simple async image loader, which loads async face images.
 */
public class AsyncFaceImageLoader {

    /**
     * Fallback decoder, used only when the face's thumbnail file is missing or cannot be decoded.
     */
    private final FaceDecoder mFaceDecorder;

    private final ImageDataStore mDataStore = new ImageDataStore();

    private LifoExecutorService mExecutor;

    /**
     * Creates an instance of AsyncFaceImageLoader.
     *
     * @param context      The context of the activity.
     * @param faceDecorder The decoder used for this loader.
     */
    public AsyncFaceImageLoader(Context context, FaceDecoder faceDecorder) {
        mFaceDecorder = faceDecorder;
        mExecutor = createExecutor();
    }

    /**
     * Gets the Bitmap of the image.
     *
     * @param faceInfoItem The bean of the face.
     * @param listener     Listener for the load complete.
     * @return A cached copy of the Bitmap, or null if it is loaded asynchronously.
     */
    public Bitmap loadBitmap(final FaceInfoItem faceInfoItem,
            final Listener listener) {
        // The cache is keyed by the face id as a decimal string. A hit returns a copy, so the
        // caller may recycle it without affecting the cached bitmap.
        final Bitmap cache = mDataStore.getCopy(String.valueOf
                (faceInfoItem.getFaceId()));
        if (cache != null) {
            return cache;
        }

        // dispose() clears the executor, so a load after dispose creates a new one instead of
        // failing.
        if (mExecutor == null) {
            mExecutor = createExecutor();
        }
        // On a miss the load is queued and null is returned; the bitmap reaches the caller only
        // through the listener.
        mExecutor.execute(new Command(faceInfoItem, listener));

        return null;
    }

    /**
     * Disposes the loader.
     */
    public void dispose() {
        mDataStore.removeAll();
        if (mExecutor != null && !mExecutor.isShutdown()) {
            mExecutor.shutdownNow();
            mExecutor = null;
        }
    }

    /**
     * Creates an executor. A Private helper method.
     *
     * @return Executor instance.
     */
    private LifoExecutorService createExecutor() {
        return new LifoExecutorService(2);
    }

    /**
     * Loads image from url. A Private helper method.
     *
     * @param faceImageFileName The path of the image.
     * @return The Bitmap of the image.
     */
    private static Bitmap loadImageFromUrl(String faceImageFileName) {
        Bitmap bitmap = null;
        // A null path skips the file decode and yields null, which makes the command fall back to
        // the face decoder.
        if (faceImageFileName != null) {
            final BitmapFactory.Options options
                    = new BitmapFactory.Options();
            // RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha channel.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            bitmap = BitmapFactory.decodeFile(faceImageFileName, options);
        }
        return bitmap;
    }

    /**
     * Listener for the load complete.
     */
    public interface Listener {

        /**
         * When load complete, this will be called.
         *
         * @param bitmap The Bitmap of the image.
         */
        void loadCompleted(Bitmap bitmap);

    }

    /**
     * The command for load the image.
     */
    private class Command implements Runnable {

        protected final FaceInfoItem mFaceInfoItem;

        protected final Listener mListener;

        /**
         * Creates an instance of Command.
         *
         * @param faceInfoItem The bean of the face.
         * @param listener     Listener for the load complete.
         */
        public Command(FaceInfoItem faceInfoItem,
                Listener listener) {
            super();
            mFaceInfoItem = faceInfoItem;
            mListener = listener;
        }

        @Override
        public void run() {
            // The stored thumbnail is preferred; the face is cropped from the full image only when
            // that file gives no bitmap.
            Bitmap bitmap = loadImageFromUrl(mFaceInfoItem.getFaceThumbnailFilePath());
            if (bitmap == null) {
                bitmap = mFaceDecorder.decode(mFaceInfoItem);
            }
            // The listener is called before caching, and receives null if both decodes failed.
            if (mListener != null) {
                mListener.loadCompleted(bitmap);
            }

            if (bitmap != null) {
                final int key = mFaceInfoItem.getFaceId();
                // The store keeps its own copy, so the listener may keep or recycle the bitmap it
                // was given.
                mDataStore.addCopy(String.valueOf(key), bitmap);
            }
        }

        /* (non-Javadoc)
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            // Hash and equality depend on the face id alone, so two commands for the same face
            // compare equal.
            return mFaceInfoItem.getFaceId();
        }

        /* (non-Javadoc)
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object object) {
            return object != null && object instanceof Command
                    && mFaceInfoItem.getFaceId() == ((Command) object).mFaceInfoItem
                    .getFaceId();
        }

    }

}
