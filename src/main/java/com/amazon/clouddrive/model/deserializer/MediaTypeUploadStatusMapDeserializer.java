/*
 * Reads a JSON object whose values are upload-status objects into a map keyed by the object's
 * field names, handing each value to MediaTypeUploadStatusDeserializer.INSTANCE. deserialize must
 * be called with the parser on the object's opening token or on a JSON null. On return the parser
 * sits on the matching END_OBJECT, so a caller reading an enclosing object can carry on with its
 * own nextToken.
 */
package com.amazon.clouddrive.model.deserializer;

import com.amazon.clouddrive.model.MediaTypeUploadStatus;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class MediaTypeUploadStatusMapDeserializer implements JsonDeserializer<Map<String, MediaTypeUploadStatus>>
{
	public static final JsonDeserializer<Map<String, MediaTypeUploadStatus>> INSTANCE = new MediaTypeUploadStatusMapDeserializer();

	private MediaTypeUploadStatusMapDeserializer()
	{
	}

	@Override
	public Map<String, MediaTypeUploadStatus> deserialize(JsonParser jp) throws IOException
	{
		JsonToken token = jp.getCurrentToken();
		if (token == JsonToken.VALUE_NULL)
		{
			return null;
		}
		if (token != JsonToken.START_OBJECT)
		{
			throw new JsonParseException("Expected start of map, got " + token, jp.getTokenLocation());
		}
		Map<String, MediaTypeUploadStatus> result = new HashMap<String, MediaTypeUploadStatus>();
		String nodeId;
		MediaTypeUploadStatus status;
		// Each pass consumes one name/value pair; the delegate must leave the parser on the
		// value's last token so the next nextToken lands on another name or the closing brace.
		while (jp.nextToken() != JsonToken.END_OBJECT)
		{
			if (jp.getCurrentToken() != JsonToken.FIELD_NAME)
			{
				throw new JsonParseException("Expected field name, got " + token, jp.getTokenLocation());
			}
			nodeId = jp.getCurrentName();
			// Moves from the name to its value, which the delegate reads starting at the current
			// token.
			if (jp.nextToken() == null)
			{
				throw new JsonParseException("Unexpected end of input", jp.getTokenLocation());
			}
			status = MediaTypeUploadStatusDeserializer.INSTANCE.deserialize(jp);
			// A repeated key overwrites the earlier entry, so the last occurrence wins.
			result.put(nodeId, status);
		}
		return result;
	}

}
