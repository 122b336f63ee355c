/*
 * Lets a serializer turn nested objects into JSON elements, with or without an explicit type.
 */
package com.google.gson.repackaged;

import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public interface JsonSerializationContext {

	JsonElement serialize(Object src);

	JsonElement serialize(Object src, Type typeOfSrc);

}
