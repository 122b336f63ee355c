/*
 * Converts a JSON element into a T, given the target type and a context for converting nested
 * elements.
 */
package com.google.gson.repackaged;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public interface JsonDeserializer<T> {

	T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException;
}
