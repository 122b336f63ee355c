package com.prirevik.jni;

/**
 * Interface for giving alternative library names and configuration
 * files.
 *
 */
public interface LibLoaderSettings {

	/**
	 * Returns the library name to use.
	 * @return the library name to use.
	 */
	public String libName();
	
	/**
	 * Returns the library path to use.
	 * @return the library path to use.
	 */
	public String libPath();
	
	/**
	 * Returns the configuration filename to use.
	 * @return the configuration filename to use.
	 */
	public String configurationFilename();
	
	/**
	 * Returns the configuration path keyword to use.
	 * @return the configuration path keyword to use.
	 */
	public String configurationPathKeyword();
}
