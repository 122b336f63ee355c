package com.prirevik.jni;

/**
 * Base class of the classes whose work is done by native methods of the album framework
 * library. Loading this class loads the library with the {@link JniLibLoaderSettings}, so the
 * subclasses' native methods can be bound when they are loaded; if the library can't be loaded,
 * loading the class fails.
 */
public abstract class JniPeer {

	private static final JniLibLoader sLoader = new JniLibLoader();

	static {
		sLoader.loadFromSettings(new JniLibLoaderSettings());
	}
}
