/*
 * Reads a JSON object mapping content types to usage objects into a map keyed by content type,
 * passing each value to MediaTypeUsageDeserializer.INSTANCE. The parser must be on the object's
 * opening token or on a JSON null when deserialize is called, and it is left on the matching
 * END_OBJECT.
 */
package com.amazon.clouddrive.model.deserializer;

import com.amazon.clouddrive.model.MediaTypeUsage;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class MediaTypeUsageMapDeserializer implements JsonDeserializer<Map<String, MediaTypeUsage>>
{
	public static final JsonDeserializer<Map<String, MediaTypeUsage>> INSTANCE = new MediaTypeUsageMapDeserializer();

	private MediaTypeUsageMapDeserializer()
	{
	}

	@Override
	public Map<String, MediaTypeUsage> deserialize(JsonParser jp) throws IOException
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
		Map<String, MediaTypeUsage> result = new HashMap<String, MediaTypeUsage>();
		String contentType;
		MediaTypeUsage usage;
		// Each pass reads one name/value pair; an empty object gives an empty map, not null.
		while (jp.nextToken() != JsonToken.END_OBJECT)
		{
			if (jp.getCurrentToken() != JsonToken.FIELD_NAME)
			{
				throw new JsonParseException("Expected field name, got " + token, jp.getTokenLocation());
			}
			contentType = jp.getCurrentName();
			if (jp.nextToken() == null)
			{
				throw new JsonParseException("Unexpected end of input", jp.getTokenLocation());
			}
			// The delegate starts on the value token and returns null for a JSON null value, which
			// is stored as a null entry.
			usage = MediaTypeUsageDeserializer.INSTANCE.deserialize(jp);
			// If a content type repeats, the later usage replaces the earlier one.
			result.put(contentType, usage);
		}
		return result;
	}

}
