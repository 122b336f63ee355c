// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): reads one value from a Jackson parser.
package com.amazon.clouddrive.model.deserializer;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;

/**
 * Reads one value starting at the parser's current token.
 *
 * @param <T> the type read
 */
public interface JsonDeserializer<T> {

    /**
     * @param parser the parser, on the value's first token
     * @return the value read
     * @throws IOException when the input is malformed
     */
    T deserialize(JsonParser parser) throws IOException;
}
