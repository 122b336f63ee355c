/*
 * Reads a JSON array of query blocks into a list, one QueryAndBlock per element. The parser must
 * start on the opening bracket; a null yields null and any other token throws. On success the
 * parser is left on the closing bracket.
 */
package com.amazon.clouddrive.model.deserializer;

import com.amazon.clouddrive.model.QueryAndBlock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class QueryAndBlockListDeserializer implements JsonDeserializer<List<QueryAndBlock>> {
    public static final JsonDeserializer<List<QueryAndBlock>> INSTANCE = new QueryAndBlockListDeserializer();

    private QueryAndBlockListDeserializer() {
    }

    @Override
    public List<QueryAndBlock> deserialize(JsonParser parser) throws IOException {
        final JsonToken token = parser.getCurrentToken();

        if (token == JsonToken.VALUE_NULL) {
            return null;

        } else if (token != JsonToken.START_ARRAY) {
            throw new JsonParseException("Expected start of array, got " + token, parser.getTokenLocation());
        }

        final List<QueryAndBlock> queryAndBlocks = new ArrayList<QueryAndBlock>();

        // Each element must be an object or null, since QueryAndBlockDeserializer rejects other
        // tokens; an empty array gives an empty list rather than null.
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            if (parser.isClosed()) {
                throw new JsonParseException("Unexpected end of input", parser.getTokenLocation());
            }

            queryAndBlocks.add(QueryAndBlockDeserializer.INSTANCE.deserialize(parser));
        }

        return queryAndBlocks;
    }
}
