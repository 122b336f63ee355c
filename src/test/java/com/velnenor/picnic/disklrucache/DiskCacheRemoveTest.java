/*
 * Tests removal by key at two layers: an image domain added to a default cache provider built
 * without its memory index, and the metadata provider's thumbnail areas and image domains. In the
 * metadata test, removal goes through the unnamed area and domain and must reach rows written
 * through the named ones. Each test then checks that the entry is no longer found, and the domain
 * test also checks that the stored file was deleted.
 */
package com.velnenor.picnic.disklrucache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;

import com.velnenor.picnic.ImageCacheConfig;
import com.velnenor.picnic.datasource.DataWriteLock;
import com.velnenor.picnic.disklrucache.filestore.ImageAndThumbnailCache;
import com.velnenor.picnic.disklrucache.metadata.CacheMetadataProvider;
import com.velnenor.picnic.disklrucache.metadata.ImageMetadataDomain;
import com.velnenor.picnic.disklrucache.metadata.ThumbnailMetadataArea;
import com.velnenor.picnic.disklrucache.sqlite.DbCacheMetadataProviderFactory;
import com.velnenor.picnic.thumbnailcache.ImageCacheFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Removing cached images and thumbnails by key. */
@RunWith(RobolectricTestRunner.class)
public class DiskCacheRemoveTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void imageDomainWithoutMonitorsRemovesByKey() throws Exception {
        // Without the memory index the cache registers no monitor on its domains.
        ImageAndThumbnailCache index = new ImageCacheFactory(new ImageCacheConfig.Builder()
                .setDefaultConfig(1024 * 1024, 0, 0).create())
                .createDefaultCacheProvider(mContext, false, false);
        final File dir = new File(mContext.getCacheDir(), "domain");
        // The domain writes under the "domain" directory in the app cache dir, with a size limit
        // of 1 MB.
        ImageCacheDomain domain = index.addImageDomain("http", () -> dir, 1024 * 1024);
        // The domain is added before the index is opened.
        index.open();
        try {
            // The data is written through the lock and becomes visible to get only after commit.
            DataWriteLock lock = domain.write(new ImageWriteValue("k", "http://example/a.jpg"));
            lock.getOutput().write(new byte[] {1, 2, 3});
            lock.commit(null);
            // The file path is read before removal so that its deletion can be checked afterwards.
            File file = new File(domain.get("k").getFile());
            domain.remove("k");
            assertNull(domain.get("k"));
            assertFalse(file.exists());
        } finally {
            index.close();
        }
    }

    @Test
    public void metadataWithoutAreaOrDomainRemovesByKey() throws Exception {
        CacheMetadataProvider provider = new DbCacheMetadataProviderFactory()
                .create(new File(mContext.getCacheDir(), "remove.db"), false);
        ThumbnailMetadataArea area = provider.createThumbnailArea("small");
        ThumbnailMetadataArea allAreas = provider.createThumbnailArea(null);
        ImageMetadataDomain domain = provider.createImageDomain("http");
        ImageMetadataDomain allDomains = provider.createImageDomain(null);
        area.open();
        allAreas.open();
        domain.open();
        allDomains.open();
        try {
            area.put(new ThumbnailWriteValue("file:///a.jpg", "k", Bitmap.Config.ARGB_8888, 96,
                    96, null, 640, 480, "image/jpeg"), "/cache/small/a", 10, null);
            domain.put(new ImageWriteValue("k", "http://example/a.jpg"), "/cache/http/a", 10, null);
            // The null-named area and domain remove the key from the rows written through the
            // named ones.
            allAreas.remove("k");
            allDomains.remove("k");
            // The named area lists nothing, so its row was removed through the unnamed area.
            assertEquals(0, area.list().size());
            assertNull(domain.get("k"));
        } finally {
            // Closed in the reverse of the order of opening.
            allDomains.close();
            domain.close();
            allAreas.close();
            area.close();
        }
    }
}
