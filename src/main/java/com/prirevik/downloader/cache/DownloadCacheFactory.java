package com.prirevik.downloader.cache;

/**
 * Factory for creating cache entities.
 * 
 */
public final class DownloadCacheFactory {

	private DownloadCacheFactory() {
		
	}
	
	/**
	 * Creates a new {@code DownloadCache} object.
	 * @param baseLocation The path on to the device where the cache will store its files.
	 * @return A {@link DownloadCache} object.
	 */
	public static DownloadCache create(String baseLocation) {
		// Returns a new instance on each call. The cache is Closeable, and the caller owns closing
		// it.
		return new DownloadCacheImpl(baseLocation);
	}
}
