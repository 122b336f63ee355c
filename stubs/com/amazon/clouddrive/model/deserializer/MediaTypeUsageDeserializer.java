// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): reads one usage object.
package com.amazon.clouddrive.model.deserializer;

import com.amazon.clouddrive.model.MediaTypeUsage;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Reads {"bytes": n, "count": n}; other fields are skipped.
 */
public class MediaTypeUsageDeserializer implements JsonDeserializer<MediaTypeUsage> {

    /** The shared reader. */
    public static final JsonDeserializer<MediaTypeUsage> INSTANCE = new MediaTypeUsageDeserializer();

    private MediaTypeUsageDeserializer() {
    }

    @Override
    public MediaTypeUsage deserialize(JsonParser jp) throws IOException {
        JsonToken token = jp.getCurrentToken();
        if (token == JsonToken.VALUE_NULL) {
            return null;
        }
        if (token != JsonToken.START_OBJECT) {
            throw new JsonParseException("Expected start of object, got " + token, jp.getTokenLocation());
        }
        MediaTypeUsage usage = new MediaTypeUsage();
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String field = jp.getCurrentName();
            if (jp.nextToken() == null) {
                throw new JsonParseException("Unexpected end of input", jp.getTokenLocation());
            }
            if ("bytes".equals(field)) {
                usage.setBytes(jp.getLongValue());
            } else if ("count".equals(field)) {
                usage.setCount(jp.getLongValue());
            } else {
                jp.skipChildren();
            }
        }
        return usage;
    }
}
