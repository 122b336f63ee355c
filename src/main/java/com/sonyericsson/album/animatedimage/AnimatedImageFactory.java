package com.sonyericsson.album.animatedimage;

import android.content.Context;

import com.sonyericsson.album.animatedimage.gif.GifImageLoader;
import com.sonyericsson.album.animatedimage.mpo.MpoImageLoader;
import com.sonyericsson.album.list.AlbumItem;
import com.velnenor.picnic.DecodedImage;

/**
 * Factory class for creating {@link AnimatedImage} instances, and holds references to loaders for different file
 * formats.
 *
 * @see AnimatedImage
 */
public class AnimatedImageFactory {

    private static final String CACHE_DIR_NAME = "animation_cache";

    private final AnimatedImageLoader mGifImageLoader;
    private final AnimatedImageLoader mMpoImageLoader;
    private final AnimationFileCache mFileCache;

    public AnimatedImageFactory(Context context) {
        // Both loaders share one file cache, so the cache's one-time cleanup runs once for both
        // formats.
        mFileCache = new AnimationFileCache(context, CACHE_DIR_NAME);
        mGifImageLoader = new GifImageLoader(mFileCache);
        mMpoImageLoader = new MpoImageLoader(mFileCache);
    }

    /**
     * Creates an instance of {@link AnimatedImage} from given {@link DecodedImage}
     * @param item the AlbumItem to identify what kind of an animated image should be created
     * @param image the already decoded image in picnic format
     * @return an instance of an object extending {@link AnimatedImage}
     */
    public AnimatedImage create(AlbumItem item, DecodedImage image) {
        // GIF is checked first, so an item that both loaders accept becomes a GIF image.
        if (mGifImageLoader.isSupportedAlbumItem(item)) {
            return mGifImageLoader.create(image);
        } else if (mMpoImageLoader.isSupportedAlbumItem(item)) {
            return mMpoImageLoader.create(image);
        }

        // Items that neither loader accepts give null, and callers must check for it.
        return null;
    }

    public boolean isAnimatedMimeType(String mimetype) {
        return mGifImageLoader.isSupportedMimeType(mimetype) || mMpoImageLoader.isSupportedMimeType(mimetype);
    }
}
