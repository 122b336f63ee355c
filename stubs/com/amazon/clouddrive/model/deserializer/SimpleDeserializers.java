// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): readers of JSON scalars.
package com.amazon.clouddrive.model.deserializer;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Readers of JSON scalar values.
 */
public final class SimpleDeserializers {

    private SimpleDeserializers() {
    }

    /**
     * @param parser the parser, on a string or null token
     * @return the string, or null for JSON null
     * @throws IOException when the token is no string
     */
    public static String deserializeString(JsonParser parser) throws IOException {
        JsonToken token = parser.getCurrentToken();
        if (token == JsonToken.VALUE_NULL) {
            return null;
        }
        if (token != JsonToken.VALUE_STRING) {
            throw new JsonParseException("Expected string, got " + token, parser.getTokenLocation());
        }
        return parser.getText();
    }

    /**
     * @param parser the parser, on a number or null token
     * @return the number, or null for JSON null
     * @throws IOException when the token is no integer
     */
    public static Long deserializeLong(JsonParser parser) throws IOException {
        JsonToken token = parser.getCurrentToken();
        if (token == JsonToken.VALUE_NULL) {
            return null;
        }
        if (token != JsonToken.VALUE_NUMBER_INT) {
            throw new JsonParseException("Expected integer, got " + token, parser.getTokenLocation());
        }
        return parser.getLongValue();
    }
}
