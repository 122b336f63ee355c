/*
 * Holds shared list readers for simple element types; its one reader pairs the generic list reader
 * with a per-element string reader.
 */
package com.amazon.clouddrive.model.deserializer;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.JsonParser;

public class SimpleListDeserializers {
    public static final JsonDeserializer<List<String>> STRING_LIST_DESERIALIZER =
            new ListDeserializer<String>(new StringDeserializer());

    private SimpleListDeserializers() {
    }

    private static class StringDeserializer implements JsonDeserializer<String> {
        StringDeserializer() {
        }

        @Override
        public String deserialize(JsonParser parser) throws IOException {
            // Hands each element to the shared string-reading helper.
            return SimpleDeserializers.deserializeString(parser);
        }

    }
}
