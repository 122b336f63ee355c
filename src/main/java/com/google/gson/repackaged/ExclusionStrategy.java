package com.google.gson.repackaged;

import com.google.gson.FieldAttributes;

/**
 * A true result from either method excludes that class or field.
 */
public interface ExclusionStrategy {

	/**
	 * Hides the given class
	 * 
	 * @param clazz
	 * @return if the class can be hidden or not
	 */
	boolean shouldSkipClass(Class<?> clazz);

	/**
	 * Hides field if this strategy does so
	 * 
	 * @param f
	 *            field to hide
	 * @return true to hide the field, false to keep showing the field
	 */
	boolean shouldSkipField(FieldAttributes f);

}
