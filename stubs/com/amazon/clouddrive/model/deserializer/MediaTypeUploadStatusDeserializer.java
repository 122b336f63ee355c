// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): reads one upload state object.
package com.amazon.clouddrive.model.deserializer;

import com.amazon.clouddrive.model.MediaTypeUploadStatus;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Reads {"status": ..., "contentType": ...}; other fields are skipped.
 */
public class MediaTypeUploadStatusDeserializer implements JsonDeserializer<MediaTypeUploadStatus> {

    /** The shared reader. */
    public static final JsonDeserializer<MediaTypeUploadStatus> INSTANCE = new MediaTypeUploadStatusDeserializer();

    private MediaTypeUploadStatusDeserializer() {
    }

    @Override
    public MediaTypeUploadStatus deserialize(JsonParser jp) throws IOException {
        JsonToken token = jp.getCurrentToken();
        if (token == JsonToken.VALUE_NULL) {
            return null;
        }
        if (token != JsonToken.START_OBJECT) {
            throw new JsonParseException("Expected start of object, got " + token, jp.getTokenLocation());
        }
        MediaTypeUploadStatus status = new MediaTypeUploadStatus();
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String field = jp.getCurrentName();
            if (jp.nextToken() == null) {
                throw new JsonParseException("Unexpected end of input", jp.getTokenLocation());
            }
            if ("status".equals(field)) {
                status.setStatus(SimpleDeserializers.deserializeString(jp));
            } else if ("contentType".equals(field)) {
                status.setContentType(SimpleDeserializers.deserializeString(jp));
            } else {
                jp.skipChildren();
            }
        }
        return status;
    }
}
