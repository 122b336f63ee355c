/*
 * Creates GifImage decoders for content whose MIME type is exactly "image/gif". Every image it
 * creates shares one loader thread, which is started on the first create, and one file cache for
 * temporary files.
 */
package com.sonyericsson.album.animatedimage.gif;

import android.os.HandlerThread;

import com.sonyericsson.album.animatedimage.AnimatedImage;
import com.sonyericsson.album.animatedimage.AnimatedImageLoader;
import com.sonyericsson.album.animatedimage.AnimationFileCache;
import com.sonyericsson.album.list.AlbumItem;
import com.velnenor.picnic.DecodedImage;

public class GifImageLoader implements AnimatedImageLoader {

    private final HandlerThread mGifLoaderThread = new HandlerThread("GifLoader");

    private final AnimationFileCache mFileCache;

    /**
     * Constructor.
     * @param fileCache Cache for temporary animated image files.
     */
    public GifImageLoader(AnimationFileCache fileCache) {
        mFileCache = fileCache;
    }

    @Override
    public AnimatedImage create(DecodedImage info) {
        // The lock ensures concurrent creates start the thread only once; calling start on a
        // running thread throws IllegalThreadStateException.
        synchronized (this) {
            if (mGifLoaderThread.getState() == Thread.State.NEW) {
                mGifLoaderThread.start();
            }
        }
        return new GifImage(mGifLoaderThread, mFileCache);
    }

    @Override
    public boolean isSupportedMimeType(String mimeType) {
        // Case-sensitive exact match; a null type yields false.
        return "image/gif".equals(mimeType);
    }

    @Override
    public boolean isSupportedAlbumItem(AlbumItem item) {
        return isSupportedMimeType(item.getMimeType());
    }
}
