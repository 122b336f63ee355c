/*
 * Lets a deserializer hand a nested JSON element back for conversion into a given type.
 */
package com.google.gson.repackaged;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public interface JsonDeserializationContext {

	<T> T deserialize(JsonElement json, Type typeOfT) throws JsonParseException;

}
