/*
 * Supplies a type adapter for a requested type; the factory shown in ObjectTypeAdapter returns
 * null for types it does not handle.
 */
package com.google.gson.repackaged;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

public interface TypeAdapterFactory {

	<T> TypeAdapter<T> create(Gson gson, TypeToken<T> type);

}
