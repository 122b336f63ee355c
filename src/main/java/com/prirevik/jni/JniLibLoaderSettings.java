package com.prirevik.jni;

/**
 * Implementation of LibLoaderSettings to be able to load the correct library from a native application.  
 * Specify a name, path, configuration file or any combinations here to load the correct library.
 * 
 *
 */
public class JniLibLoaderSettings implements LibLoaderSettings {

	@Override
	public String libName() {
		return "albumframework";
	}

	@Override
	public String libPath() {
		// A null path makes the loader skip both path-based attempts and rely on the name.
		return null;
	}

	@Override
	public String configurationFilename() {
		// The configuration file is consulted only when both this value and the keyword are
		// non-null.
		return "test.cfg";
	}

	@Override
	public String configurationPathKeyword() {
		return "DllPath";
	}
}
