/*
 * Reads any JSON value into plain Java values and containers, and writes arbitrary objects by
 * handing them to the adapter for their runtime class. FACTORY creates an adapter only when the
 * requested raw type is exactly Object. read calls itself for each array element and object
 * member, so nesting of any depth becomes nested lists and maps. write asks the shared Gson
 * instance for the adapter of value.getClass(), and falls back to an empty object when that lookup
 * leads back to this adapter.
 */
package com.google.gson.repackaged.internal.bind;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.repackaged.TypeAdapterFactory;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ObjectTypeAdapter extends TypeAdapter<Object> {
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @SuppressWarnings("unchecked")
		@Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Only the exact raw type Object matches, not its subtypes; returning null leaves the
            // type to other factories.
            return type.getRawType() == Object.class ? (TypeAdapter<T>) new ObjectTypeAdapter(gson) : null;
        }
    };

    private final Gson gson;

    private ObjectTypeAdapter(Gson gson) {
        this.gson = gson;
    }

    @Override
    public Object read(JsonReader in) throws IOException {
        switch (in.peek()) {
            case BEGIN_ARRAY:
                List<Object> list = new ArrayList<Object>();
                in.beginArray();
                while (in.hasNext()) {
                    list.add(read(in));
                }
                in.endArray();
                return list;

            case BEGIN_OBJECT:
                // LinkedTreeMap keeps members in the order they were read; a repeated name
                // overwrites the earlier value through put.
                Map<String, Object> map = new LinkedTreeMap<String, Object>();
                in.beginObject();
                while (in.hasNext()) {
                    map.put(in.nextName(), read(in));
                }
                in.endObject();
                return map;

            case STRING:
                return in.nextString();

            case NUMBER:
                // Every number becomes a Double, so 3 is read back as 3.0 and integers beyond 2^53
                // can lose precision.
                return in.nextDouble();

            case BOOLEAN:
                return in.nextBoolean();

            case NULL:
                in.nextNull();
                return null;

            // Reached for tokens that cannot start a value, such as END_ARRAY or END_DOCUMENT.
            default:
                throw new IllegalStateException();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void write(JsonWriter out, Object value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }

        // A bare new Object() resolves back to this adapter through FACTORY; writing {} here stops
        // write from calling itself without end.
        TypeAdapter<Object> typeAdapter = (TypeAdapter<Object>) gson.getAdapter(value.getClass());
        if (typeAdapter instanceof ObjectTypeAdapter) {
            out.beginObject();
            out.endObject();
            return;
        }

        typeAdapter.write(out, value);
    }
}
