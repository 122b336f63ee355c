/*
 * Builds a MoveChildResponse from a JSON object one field at a time. Each name/value pair goes
 * first to the shared node field handling inherited from NodeDeserializer.NodeFieldDeserializer,
 * then to the response's own location field. Any field that neither handles is skipped whole. A
 * JSON null yields null, and any other token that does not open an object fails.
 */
package com.amazon.clouddrive.model.deserializer;

import com.amazon.clouddrive.model.IEditableNode;
import com.amazon.clouddrive.model.MoveChildResponse;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Deserializes {@link MoveChildResponse}
 */
public class MoveChildResponseDeserializer implements JsonDeserializer<MoveChildResponse>
{
	public static final JsonDeserializer<MoveChildResponse> INSTANCE = new MoveChildResponseDeserializer();
	/**
	 * Holds no state of its own, so the single shared INSTANCE can reuse it for every call.
	 */
	private final MoveChildResponseFieldDeserializer mFieldHandler = new MoveChildResponseFieldDeserializer();

	private MoveChildResponseDeserializer()
	{
	}

	@Override
	public MoveChildResponse deserialize(JsonParser jp) throws IOException
	{
		JsonToken token = jp.getCurrentToken();
		if (token == JsonToken.VALUE_NULL)
		{
			return null;
		}
		if (token != JsonToken.START_OBJECT)
		{
			throw new JsonParseException("Expected start of object, got " + token, jp.getTokenLocation());
		}

		MoveChildResponse node = new MoveChildResponse();
		String fieldName;
		while (jp.nextToken() != JsonToken.END_OBJECT)
		{
			if (jp.getCurrentToken() != JsonToken.FIELD_NAME)
			{
				throw new JsonParseException("Expected field name, got " + token, jp.getTokenLocation());
			}
			fieldName = jp.getCurrentName();
			if (jp.nextToken() == null)
			{
				throw new JsonParseException("Unexpected end of input", jp.getTokenLocation());
			}
			// handleField returns false only when it has not consumed the value, so skipping is
			// left to this loop.
			if (!mFieldHandler.handleField(jp, fieldName, node))
			{
				// skipChildren passes over a nested object or array so that the loop resumes on
				// the next field name; on a scalar value the parser stays where it is.
				jp.skipChildren();
			}
		}
		return node;
	}

	static class MoveChildResponseFieldDeserializer extends NodeDeserializer.NodeFieldDeserializer
	{
		@Override
		public <U extends IEditableNode> boolean handleField(JsonParser jp, String fieldName, U toFill)
				throws IOException
		{
			// Inherited node fields take precedence, so a name the base handler accepts never
			// reaches the location check.
			if (super.handleField(jp, fieldName, toFill))
			{
				return true;
			}

			// The type check lets this handler be called with any editable node while filling
			// location only on a MoveChildResponse.
			if (toFill instanceof MoveChildResponse)
			{
				return handleMoveChildResponseFields(jp, fieldName, (MoveChildResponse) toFill);
			}

			return false;
		}

		private boolean handleMoveChildResponseFields(JsonParser jp, String fieldName, MoveChildResponse obj)
				throws IOException
		{
			if ("location".equals(fieldName))
			{
				obj.setLocation(SimpleDeserializers.deserializeString(jp));
				return true;
			}
			return false;
		}
	}

}
