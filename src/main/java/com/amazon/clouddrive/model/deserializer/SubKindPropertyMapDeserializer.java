/*
 * Reads a JSON object of property ids and string values into a map. The parser must be on the
 * opening brace, or on a null, which yields null; any other starting token throws.
 */
package com.amazon.clouddrive.model.deserializer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class SubKindPropertyMapDeserializer implements JsonDeserializer<Map<String, String>> {
    public static final JsonDeserializer<Map<String, String>> INSTANCE = new SubKindPropertyMapDeserializer();

    private SubKindPropertyMapDeserializer() {
    }

    @Override
    public Map<String, String> deserialize(JsonParser parser) throws IOException {
        final JsonToken token = parser.getCurrentToken();

        if (token == JsonToken.VALUE_NULL) {
            return null;

        } else if (token != JsonToken.START_OBJECT) {
            throw new JsonParseException("Expected start of map, got " + token, parser.getTokenLocation());
        }

        final Map<String, String> subkindProperties = new HashMap<String, String>();

        // Each pass expects a field name. The next token then becomes current and is read with the
        // shared string helper.
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            if(parser.getCurrentToken() != JsonToken.FIELD_NAME){
                throw new JsonParseException("Expected field name, got " + token, parser.getTokenLocation());
            }

            final String subKindPropertyId = parser.getCurrentName();

            if (parser.nextToken() == null) {
                throw new JsonParseException("Unexpected end of input", parser.getTokenLocation());
            }

            // The HashMap keeps the last value for a repeated property id and does not keep field
            // order; on return the parser rests on the closing brace.
            subkindProperties.put(subKindPropertyId, SimpleDeserializers.deserializeString(parser));
        }

        return subkindProperties;
    }
}
