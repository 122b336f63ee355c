/*
 * Reads a JSON array of ID strings into a list in array order, or returns null for a JSON null;
 * any other starting token fails.
 */
package com.amazon.clouddrive.model.deserializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class ObjectIdListDeserializer implements JsonDeserializer<List<String>>
{
	public static final JsonDeserializer<List<String>> INSTANCE = new ObjectIdListDeserializer();

	private ObjectIdListDeserializer()
	{
	}

	@Override
	public List<String> deserialize(JsonParser jp) throws IOException
	{
		JsonToken token = jp.getCurrentToken();
		if (token == JsonToken.VALUE_NULL)
		{
			return null;
		}
		if (token != JsonToken.START_ARRAY)
		{
			throw new JsonParseException("Expected start of array, got " + token, jp.getTokenLocation());
		}
		List<String> result = new ArrayList<String>();
		// Leaves the parser on END_ARRAY; an empty array gives an empty list.
		while (jp.nextToken() != JsonToken.END_ARRAY)
		{
			// Once the input runs out, nextToken returns null and the parser is closed, so this
			// stops the loop with an error.
			if (jp.isClosed())
			{
				throw new JsonParseException("Unexpected end of input", jp.getTokenLocation());
			}
			else
			{
				// SimpleDeserializers.deserializeString decides what a null or non-string element
				// becomes in the list.
				result.add(SimpleDeserializers.deserializeString(jp));
			}
		}
		return result;
	}

}
