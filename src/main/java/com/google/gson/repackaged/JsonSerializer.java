/*
 * Converts a T into a JSON element, using a context for nested values.
 */
package com.google.gson.repackaged;

import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public interface JsonSerializer<T> {

	JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context);

}
