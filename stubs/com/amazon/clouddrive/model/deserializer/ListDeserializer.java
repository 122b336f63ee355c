// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): reads a JSON array element by element.
package com.amazon.clouddrive.model.deserializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Reads a JSON array with an element reader; JSON null gives null.
 *
 * @param <T> the element type
 */
public class ListDeserializer<T> implements JsonDeserializer<List<T>> {

    private final JsonDeserializer<T> mElementDeserializer;

    /**
     * @param elementDeserializer reads each element
     */
    public ListDeserializer(JsonDeserializer<T> elementDeserializer) {
        mElementDeserializer = elementDeserializer;
    }

    @Override
    public List<T> deserialize(JsonParser parser) throws IOException {
        JsonToken token = parser.getCurrentToken();
        if (token == JsonToken.VALUE_NULL) {
            return null;
        }
        if (token != JsonToken.START_ARRAY) {
            throw new JsonParseException("Expected start of array, got " + token, parser.getTokenLocation());
        }
        List<T> result = new ArrayList<T>();
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            if (parser.isClosed()) {
                throw new JsonParseException("Unexpected end of input", parser.getTokenLocation());
            }
            result.add(mElementDeserializer.deserialize(parser));
        }
        return result;
    }
}
