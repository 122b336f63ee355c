package com.prirevik.downloader;

/**
 * Factory for creating Downloader objects. 
 *
 */
public final class DownloaderFactory {
	
	private DownloaderFactory() {
		
	}
	
	/**
	 * Creates a new instance of a Downloader object.
	 * @return A new Downloader object.
	 */
	public static Downloader create() {
		// Each call builds a separate Downloader, so no instance is shared between callers.
		return new DownloaderImpl();
	}
}
