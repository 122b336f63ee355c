/*
 * Supplies the thumbnail source that ThumbnailCache calls on its worker thread. By default each
 * call builds a new engine that asks MediaStore for the MICRO_KIND thumbnail of a video id. Once
 * setThumbnailEngine has stored an engine, that single instance is returned on every call and the
 * resolver is ignored.
 */
package com.sonyericsson.album.video.picker;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.provider.MediaStore;

/**
 * Factory class to return IThumbnailEngine.
 */
public class ThumbnailEngineFactory {

    private static IThumbnailEngine mEngine;

    public interface IThumbnailEngine {
        Bitmap getThumbnail(long id);
    }

    private static class MediaStoreEngineMicro implements IThumbnailEngine {
        private final ContentResolver mContentResolver;

        public MediaStoreEngineMicro(ContentResolver contentResolver) {
            mContentResolver = contentResolver;
        }

        @Override
        public Bitmap getThumbnail(long id) {
            // The result may be null when MediaStore has no thumbnail; ThumbnailCache then shows
            // the default image and skips caching.
            return MediaStore.Video.Thumbnails.getThumbnail(mContentResolver, id,
                    MediaStore.Video.Thumbnails.MICRO_KIND, null);
        }
    }

    public static IThumbnailEngine createNewEngine(ContentResolver contentResolver) {
        if (mEngine == null) {
            return new MediaStoreEngineMicro(contentResolver);
        } else {
            return mEngine;
        }
    }

    public static void setThumbnailEngine(IThumbnailEngine engine) {
        mEngine = engine;
    }
}
