package com.google.gson.repackaged;

import java.lang.reflect.Type;

/**
 * Handed to deserializers so nested elements can be converted to typeOfT.
 */
public interface JsonDeserializationContext {

	<T> T deserialize(JsonElement json, Type typeOfT) throws JsonParseException;

}
