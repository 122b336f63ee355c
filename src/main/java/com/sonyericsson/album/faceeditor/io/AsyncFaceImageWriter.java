package com.sonyericsson.album.faceeditor.io;

import android.content.ContentResolver;
import android.graphics.Bitmap;

import com.sonyericsson.album.common.io.FileUtils;
import com.sonyericsson.album.faceeditor.model.FaceInfoItem;
import com.sonyericsson.album.faceeditor.util.BlockingLifoQueue;
import com.sonyericsson.album.faceeditor.util.FaceDbUtils;
import com.sonyericsson.album.faceeditor.util.FaceUtils;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A image writer, which writes the face image to disk asynchronously.
 */
public class AsyncFaceImageWriter {

    private final ContentResolver mResolver;

    private final ThreadPoolExecutor mExecutor;

    /**
     * Creates an instance of AsyncFaceImageWriter.
     *
     * @param resolver ContentResolver of context.
     */
    public AsyncFaceImageWriter(ContentResolver resolver) {
        super();
        mResolver = resolver;
        // A single worker thread, so thumbnails are written one at a time.
        mExecutor = new ThreadPoolExecutor(1, 1, 1000L,
                TimeUnit.MILLISECONDS, new BlockingLifoQueue<Runnable>());
        mExecutor.allowCoreThreadTimeOut(true);
    }

    /**
     * Save the image of the face.
     *
     * @param bitmap       The Bitmap of the image.
     * @param faceInfoItem The face which you can also write an own thumbnail.
     */
    public void write(Bitmap bitmap, FaceInfoItem faceInfoItem) {
        try {
            // A rejected write is dropped without any notice to the caller.
            mExecutor
                    .execute(new Command(faceInfoItem, bitmap));
        } catch (RejectedExecutionException e) {
            // do this for not being thrown out
        }
    }

    /**
     * The command of writing the image.
     */
    private class Command implements Runnable {

        private final FaceInfoItem mFaceInfoItem;

        private final Bitmap mBitmap;

        /**
         * Creates an instance of Command.
         *
         * @param faceInfoItem The bean of the face.
         * @param bitmap       The Bitmap of the image.
         */
        public Command(FaceInfoItem faceInfoItem, Bitmap bitmap) {
            mFaceInfoItem = faceInfoItem;
            mBitmap = bitmap;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void run() {
            int faceId = mFaceInfoItem.getFaceId();
            String path = FaceDbUtils.getFaceThumbnailPath(mResolver, faceId);
            // Nothing is written when a file already exists at the thumbnail path recorded for
            // this face.
            if (!FileUtils.checkIfFileExist(path)) {
                // The bitmap may be recycled by its owner before this queued command runs. A
                // recycled bitmap cannot be saved, so the write is skipped.
                if (!mBitmap.isRecycled()) {
                    final String fileName = FaceUtils.generateThumbnailFileName(faceId);
                    final String directory = FaceUtils.getThumbnailDirectory();
                    int ret = FaceUtils.saveBitmap(mBitmap, directory, fileName);

                    // Only a return of 0 counts as success. On any other value the database and
                    // the item keep their old path.
                    if (ret == 0) {
                        // The path is the directory and the file name joined as they are; no
                        // separator is added here.
                        FaceDbUtils.updateFaceThumbnail(mResolver, faceId, directory
                                + fileName);
                        mFaceInfoItem.setThumbnailPath(directory
                                + fileName);
                    }
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode() {
            // Hash and equality depend on the face id alone, matching the loader's commands.
            return mFaceInfoItem.getFaceId();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals(Object object) {
            return object instanceof Command
                    && mFaceInfoItem.getFaceId() == ((Command) object).mFaceInfoItem
                    .getFaceId();
        }

    }

}
