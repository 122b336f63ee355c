/*
 * Turns a JSON string into a NodeAction constant, returning null for a JSON null and failing on
 * any other token.
 */
package com.amazon.clouddrive.model.deserializer;

import com.amazon.clouddrive.model.NodeAction;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class NodeActionDeserializer implements JsonDeserializer<NodeAction>
{
	public static NodeActionDeserializer INSTANCE = new NodeActionDeserializer();

	private NodeActionDeserializer()
	{
	}

	@Override
	public NodeAction deserialize(JsonParser jp) throws IOException
	{
		JsonToken token = jp.getCurrentToken();
		if (token == JsonToken.VALUE_NULL)
		{
			return null;
		}
		if (token != JsonToken.VALUE_STRING)
		{
			throw new JsonParseException("Expected string, got " + token, jp.getTokenLocation());
		}
		// valueOf needs an exact, case-sensitive constant name; an unknown string throws
		// IllegalArgumentException, not JsonParseException.
		return NodeAction.valueOf(jp.getText());
	}
}
