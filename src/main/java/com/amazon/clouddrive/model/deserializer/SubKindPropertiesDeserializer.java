/*
 * Reads a JSON object that maps sub-kind ids to property maps into a map of maps. The parser must
 * be on the opening brace. Each field name becomes a key, and its value is read by
 * SubKindPropertyMapDeserializer, so a null value stores a null map under that id.
 */
package com.amazon.clouddrive.model.deserializer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class SubKindPropertiesDeserializer implements JsonDeserializer<Map<String, Map<String, String>>> {
    public static final JsonDeserializer<Map<String, Map<String, String>>> INSTANCE =
            new SubKindPropertiesDeserializer();

    private SubKindPropertiesDeserializer() {
    }

    @Override
    public Map<String, Map<String, String>> deserialize(JsonParser parser) throws IOException {
        final JsonToken token = parser.getCurrentToken();

        if (token == JsonToken.VALUE_NULL) {
            return null;

        } else if (token != JsonToken.START_OBJECT) {
            throw new JsonParseException("Expected start of map, got " + token, parser.getTokenLocation());
        }

        final Map<String, Map<String, String>> subKindProperties = new HashMap<String, Map<String, String>>();

        while (parser.nextToken() != JsonToken.END_OBJECT) {
            if(parser.getCurrentToken() != JsonToken.FIELD_NAME){
                throw new JsonParseException("Expected field name, got " + token, parser.getTokenLocation());
            }

            final String subKindId = parser.getCurrentName();

            // A null from nextToken means the input ended right after the field name.
            if (parser.nextToken() == null) {
                throw new JsonParseException("Unexpected end of input", parser.getTokenLocation());
            }

            // Because this is a HashMap, a repeated id keeps only its last value, and field order
            // is not kept.
            subKindProperties.put(subKindId, SubKindPropertyMapDeserializer.INSTANCE.deserialize(parser));
        }

        return subKindProperties;
    }
}
