/*
 * Reads one object field as a query filter: the field name becomes the filter's name, and the
 * value is read as a list of strings. The parser must sit on the field name, which is where the
 * loop in QueryAndBlockDeserializer leaves it.
 */
package com.amazon.clouddrive.model.deserializer;

import com.amazon.clouddrive.model.QueryFilter;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class QueryFilterDeserializer implements JsonDeserializer<QueryFilter> {
    public static final JsonDeserializer<QueryFilter> INSTANCE = new QueryFilterDeserializer();

    private QueryFilterDeserializer() {
    }

    @Override
    public QueryFilter deserialize(JsonParser parser) throws IOException {
        final JsonToken token = parser.getCurrentToken();

        if (token == JsonToken.VALUE_NULL) {
            return null;

        } else if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
            throw new JsonParseException("Expected field name, got " + token, parser.getTokenLocation());
        }

        final QueryFilter queryFilter = new QueryFilter(parser.getCurrentName());

        // Moves from the name onto the value, because the string list reader starts from whatever
        // token is current.
        parser.nextToken();
        if (parser.isClosed()) {
            throw new JsonParseException("Unexpected end of input", parser.getTokenLocation());
        }

        queryFilter.setValues(SimpleListDeserializers.STRING_LIST_DESERIALIZER.deserialize(parser));

        return queryFilter;
    }
}
