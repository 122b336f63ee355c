package com.google.gson.repackaged;

import java.lang.reflect.Field;

/**
 * Returns the JSON member name used for the given field.
 */
public interface FieldNamingStrategy {

	/**
	 * Formats original field name in something else, translateName might be
	 * identity function if user doesn't want to translate
	 * 
	 * @param f
	 * @return translated field name, field name that's formatted somehow to suit serializing/deserializing
	 */
	String translateName(Field f);

}
