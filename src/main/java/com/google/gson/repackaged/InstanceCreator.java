package com.google.gson.repackaged;

import java.lang.reflect.Type;

/**
 * Supplies an instance of T for the given type; it must never return null.
 */
public interface InstanceCreator<T> {

	/**
	 * @param type
	 * @return non-null instance of appropriate type
	 */
	T createInstance(Type type);

}
