/*
 * Builds a QueryAndBlock from one JSON object, reading every field as a query filter. The parser
 * must sit on the opening brace, or on a null, which yields null. Each field goes to
 * QueryFilterDeserializer, and the filters, kept in field order, are set on the block once the
 * closing brace is reached, where the parser is left.
 */
package com.amazon.clouddrive.model.deserializer;

import com.amazon.clouddrive.model.QueryAndBlock;
import com.amazon.clouddrive.model.QueryFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class QueryAndBlockDeserializer implements JsonDeserializer<QueryAndBlock> {
    public static final JsonDeserializer<QueryAndBlock> INSTANCE = new QueryAndBlockDeserializer();

    private QueryAndBlockDeserializer() {
    }

    @Override
    public QueryAndBlock deserialize(JsonParser parser) throws IOException {
        final JsonToken token = parser.getCurrentToken();

        if (token == JsonToken.VALUE_NULL) {
            return null;

        } else if (token != JsonToken.START_OBJECT) {
            throw new JsonParseException("Expected start of object, got " + token, parser.getTokenLocation());
        }

        final QueryAndBlock queryAndBlock = new QueryAndBlock();
        final List<QueryFilter> queryFilters = new ArrayList<QueryFilter>();

        // Each step lands on a field name; an empty object gives a block with an empty filter list
        // rather than null.
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            if (parser.isClosed()) {
                throw new JsonParseException("Unexpected end of input", parser.getTokenLocation());
            }

            queryFilters.add(QueryFilterDeserializer.INSTANCE.deserialize(parser));
        }

        queryAndBlock.setFilters(queryFilters);

        return queryAndBlock;
    }
}
