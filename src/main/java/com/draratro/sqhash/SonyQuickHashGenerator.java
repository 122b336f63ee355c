/*
 * Java front for a native hashing library whose methods are all implemented in native code. They
 * take a stream with its size, a hash string, or an algorithm id. Most report failures as
 * SonyQuickHashException.
 */
package com.draratro.sqhash;

import java.io.InputStream;

public class SonyQuickHashGenerator {
	static final String libName = "SQHashGenerator";
	static {
		// Runs once, when the class is initialised, so the native methods below are bound before
		// any call. If the library cannot be found, loadLibrary throws UnsatisfiedLinkError.
		System.loadLibrary(libName);
	}
	public native String createHash(InputStream is, long filesize) throws SonyQuickHashException;
	public native int compareHash(InputStream is, long filesize, String target) throws SonyQuickHashException;
	public native int compareBetweenHash(String input, String target) throws SonyQuickHashException;
	public native String createQuickFileHash(InputStream is, long filesize)  throws SonyQuickHashException;
	public native int getAlgorithmId(InputStream is, long filesize)  throws SonyQuickHashException;
	public native int getAlgorithmMajorVersion(int algorithmId)  throws SonyQuickHashException;
	public native int getAlgorithmMinorVersion(int algorithmId)  throws SonyQuickHashException;
	public native int getAlgorithmMajorVersionFromHash(String hash)  throws SonyQuickHashException;
	public native int getAlgorithmMinorVersionFromHash(String hash)  throws SonyQuickHashException;
	public native int getAlgorithmIdFromHash(String hash)  throws SonyQuickHashException;
	
	public native int getLibraryMajorVersion();
	public native int getLibraryMinorVersion();
}
