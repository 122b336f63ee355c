/*
 * Builds the image cache that AsyncLoaderImpl opens: a config with a 10 MiB file cache size,
 * placed in a video subdirectory of the app cache directory when one is available. The stream
 * factory handed over is a stub that supplies no stream and no mime type and reports no uri as
 * DRM. When a cache directory exists, the factory also gets a default cache provider backed by a
 * picnic file inside that subdirectory; without one, neither the directory nor the provider is
 * set.
 */
package com.sonyericsson.album.video.bitmapmanager.picnic;

import android.content.Context;

import com.velnenor.picnic.DrmStreamFactory;
import com.velnenor.picnic.ImageCache;
import com.velnenor.picnic.ImageCacheConfig;
import com.velnenor.picnic.thumbnailcache.ImageCacheFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Provide ImageCache instance.
 */
class ImageCacheFactoryWrapper {

    /**
     * Both fragments start with a slash because they are appended to absolute paths, giving
     * <cacheDir>/video and <cacheDir>/video/picnic.
     */
    private static final String CACHE_SUB_DIR = "/video";
    private static final String CACHE_FILE = "/picnic";
    /**
     * 10 * 1024 * 1024 = 10485760 bytes, passed as the first argument of setDefaultConfig.
     */
    public static final int FILE_CACHE_SIZE = 10485760; // 10MiB


    private ImageCacheFactoryWrapper() {
        // not allowed to create instance.
    }

    /**
     * Creates ImageCache instance.
     *
     * @param context Context. Must not be null.
     * @return a new instance of {@link ImageCache}
     * @throws IOException if an I/O error has occured.
     */
    static ImageCache createImageCache(Context context) throws IOException {
        if (context == null) {
            throw new IllegalArgumentException("Context not allowed to be null.");
        }
        ImageCacheConfig.Builder cacheBuilder = new ImageCacheConfig.Builder();
        cacheBuilder.setDefaultConfig(FILE_CACHE_SIZE, 0, 0);
        File picnicCache = null;
        File cacheDir = context.getCacheDir();
        // With no cache directory, picnicCache stays null, which later picks the create call
        // without a cache provider.
        if (cacheDir != null) {
            File videoCacheDir = new File(cacheDir.getAbsolutePath() + CACHE_SUB_DIR);
            cacheBuilder.setCacheDirectory(videoCacheDir);
            picnicCache = new File(videoCacheDir.getAbsolutePath() + CACHE_FILE);
        }

        ImageCacheFactory factory = new ImageCacheFactory(cacheBuilder.create());
        // Returns null, null and false for every uri.
        DrmStreamFactory streamFactory = new DrmStreamFactory() {
            @Override
            public InputStream acquireStream(String requestUri)
                    throws IOException {
                return null;
            }

            @Override
            public String getMimeType(String requestUri) {
                return null;
            }

            @Override
            public boolean isDrm(String requestUri) {
                return false;
            }
        };
        // The overload with a cache provider is used only when the file path was built above.
        if (picnicCache != null) {
            return factory.create(context, null, null, streamFactory,
                    factory.createDefaultCacheProvider(picnicCache, context));
        } else {
            return factory.create(context, null, null,
                    streamFactory);
        }
    }
}
