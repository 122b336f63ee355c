/*
 * Reads a JSON array of sub-kind names into a list of strings. The parser must be on the opening
 * bracket; a null yields null and any other token throws.
 */
package com.amazon.clouddrive.model.deserializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class SubKindListDeserializer implements JsonDeserializer<List<String>> {
    public static final JsonDeserializer<List<String>> INSTANCE = new SubKindListDeserializer();

    private SubKindListDeserializer() {
    }

    @Override
    public List<String> deserialize(JsonParser parser) throws IOException {
        final JsonToken token = parser.getCurrentToken();

        if (token == JsonToken.VALUE_NULL) {
            return null;

        } else if (token != JsonToken.START_ARRAY) {
            throw new JsonParseException("Expected start of array, got " + token, parser.getTokenLocation());
        }

        final List<String> subkinds = new ArrayList<String>();

        // Each element is read with the shared string helper and added in array order. An empty
        // array gives an empty list, and the parser ends on the closing bracket.
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            if (parser.isClosed()) {
                throw new JsonParseException("Unexpected end of input", parser.getTokenLocation());
            }

            subkinds.add(SimpleDeserializers.deserializeString(parser));
        }

        return subkinds;
    }
}
