package com.sonyericsson.album.amazon.picnic;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Pair;

import com.sonyericsson.album.amazon.picnic.downloader.AmazonDriveDownloader;
import com.velnenor.picnic.CacheDirectorySelectorFactory;
import com.velnenor.picnic.ImageCacheConfig;
import com.velnenor.picnic.datasource.SourceDataReader;
import com.velnenor.picnic.disklrucache.ImageCacheDomain;
import com.velnenor.picnic.disklrucache.filestore.ImageAndThumbnailCache;

import java.util.List;
import java.util.Objects;

/**
 * Encapsulates the installation of the support for the Amazon Drive into an image engine (Picnic).
 */
public class AmazonDrivePicnicInstaller {
    /**
     * Used both as the image domain name and as the directory name given to the selector, so the
     * two stay the same.
     */
    private static final String CACHE_NAME = "AmazonDriveCache";

    private final Context mContext;
    private AmazonDriveCacheConfig mAmazonDriveCacheConfig;
    private ImageCacheConfig mImageCacheConfig;
    private CacheDirectorySelectorFactory mCacheDirectorySelectorFactory;

    /**
     * Instances come only from create(); the properties are then set through the chained setters.
     */
    private AmazonDrivePicnicInstaller(@NonNull Context context) {
        mContext = context;
    }

    /** Creates a Amazon Drive picnic installer. */
    public static AmazonDrivePicnicInstaller create(Context context) {
        return new AmazonDrivePicnicInstaller(context);
    }

    /**
     * Installs the support for the Amazon Drive to the given Picnic source list.
     * <pre>
     * The following properties has to be set on the installer.
     * * amazon drive cache config
     * * image cache config
     * * cache directory selector factory
     * </pre>
     * @param cache the cache in use
     * @param sources a list which the created source data reader and the domain for the domain will be added to
     */
    public void install(ImageAndThumbnailCache cache, List<Pair<SourceDataReader, ImageCacheDomain>> sources) {
        // Fails early with a named message when a required config was never set, before anything
        // is added to the cache.
        Objects.requireNonNull(mAmazonDriveCacheConfig, "No AmazonDriveCacheConfig");
        Objects.requireNonNull(mImageCacheConfig, "No ImageCacheConfig");

        // Img
        ImageCacheDomain imageCacheDomain = cache.addImageDomain(
                CACHE_NAME //$NON-NLS-1$
                , mCacheDirectorySelectorFactory.createDirectorySelector(mContext
                                , mImageCacheConfig.getCacheDirectory()
                                , null
                                , CACHE_NAME //$NON-NLS-1$
                )
                , mAmazonDriveCacheConfig.getMaximumCacheSize()
        );

        // AmazonDrive
        SourceDataReader amazonDriveReader = new AmazonDriveSourceDataReader(new AmazonDriveDownloader(mContext,
                    imageCacheDomain, mAmazonDriveCacheConfig));
        // The reader and the domain are registered as one pair, so entries the reader downloads
        // land in the same domain that the pair names.
        sources.add(new Pair<SourceDataReader, ImageCacheDomain>(amazonDriveReader, imageCacheDomain));
    }

    /**
     * Sets the {@link AmazonDriveCacheConfig}.
     * @param config the Amazon Drive cache configuration
     * @return the installer for a consuming pattern
     */
    public AmazonDrivePicnicInstaller setAmazonDriveCacheConfig(@NonNull AmazonDriveCacheConfig config) {
        // Read only in install(), so the setters may be called in any order before it; a later
        // call replaces the earlier value.
        mAmazonDriveCacheConfig = config;
        return this;
    }

    /**
     * sets factory for creating directory selectors.
     *
     * @param factory factory for creating directory selectors
     * @return the {@link AmazonDrivePicnicInstaller}
     */
    public AmazonDrivePicnicInstaller setCacheDirectorySelectorFactory(CacheDirectorySelectorFactory factory) {
        mCacheDirectorySelectorFactory = factory;
        return this;
    }

    /**
     * sets image cache configuration to be used.
     * <p>
     * The cache directory of this configuration is used for the Amazon Drive cache domain.
     *
     * @param config Configuration to be used
     * @return installer to support consuming pattern
     */
    public AmazonDrivePicnicInstaller setImageCacheConfig(@NonNull ImageCacheConfig config) {
        mImageCacheConfig = config;
        return this;
    }
}
