/*
 * Adapts Gson to Deserializable. Each call parses the whole reader into the requested class and
 * turns Gson syntax or IO failures, and a null result, into DeserializeException. It closes the
 * reader whatever happens.
 */
package com.sonyericsson.album.online.playmemories.servercommunication.reader;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Adapter for json deserialization library.
 */
public class JsonDeserializer implements Deserializable {

    @Override
    public <T> T fromJson(InputStreamReader reader, Class<T> classOfT) throws DeserializeException {
        T result;
        try {
            Gson gson = new Gson();
            result = gson.fromJson(reader, classOfT);
            // Gson returns null for an empty stream. Rejecting it lets callers use the result
            // without a null check.
            if (result == null) {
                throw new DeserializeException("Result from gson was null!");
            }
        } catch (JsonSyntaxException ex) {
            throw new DeserializeException(ex);
        } catch (JsonIOException ex) {
            throw new DeserializeException(ex);
        } finally {
            // Closing here means the caller gives up the reader. A failure while closing is
            // ignored, so it cannot replace the parse result or error.
            try { reader.close(); } catch (IOException ignored) { };
        }
        return result;
    }
}
