/*
 * Creates MpoImage instances for items with the image/mpo MIME type or the sound-photo media type.
 * All images from one loader share a single HandlerThread, started the first time create is
 * called, so their loading and decoding messages run one at a time on that thread.
 */
package com.sonyericsson.album.animatedimage.mpo;

import android.os.HandlerThread;

import com.sonyericsson.album.animatedimage.AnimatedImage;
import com.sonyericsson.album.animatedimage.AnimatedImageLoader;
import com.sonyericsson.album.animatedimage.AnimationFileCache;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.util.SomcMediaType;
import com.velnenor.picnic.DecodedImage;

public class MpoImageLoader implements AnimatedImageLoader {

    private final HandlerThread mMpoLoaderThread;

    private final AnimationFileCache mFileCache;

    public MpoImageLoader(AnimationFileCache fileCache) {
        // Constructed here but not started until create is called.
        mMpoLoaderThread = new HandlerThread("MpoLoader");
        mFileCache = fileCache;
    }

    @Override
    public AnimatedImage create(DecodedImage previewImage) {
        // Synchronized so that two concurrent create calls cannot both start the thread; a second
        // start would throw IllegalThreadStateException.
        synchronized (this) {
            if (!mMpoLoaderThread.isAlive()) {
                mMpoLoaderThread.start();
            }
        }
        return new MpoImage(mMpoLoaderThread, mFileCache, previewImage);
    }

    @Override
    public boolean isSupportedMimeType(String mimeType) {
        return "image/mpo".equals(mimeType);
    }

    @Override
    public boolean isSupportedAlbumItem(AlbumItem albumItem) {
        // MPO files and sound photos, which are played as MPO, are accepted as album items.
        return isSupportedMimeType(albumItem.getMimeType())
                || albumItem.getSomcMediaType() == SomcMediaType.SOUND_PHOTO;
    }
}
