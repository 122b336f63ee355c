package com.google.gson.repackaged.internal;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

/**
 * Exposes a reader operation through a static hook. INSTANCE stays null until something assigns
 * it.
 */
public abstract class JsonReaderInternalAccess {

    public static JsonReaderInternalAccess INSTANCE;

    /**
     * Changes the type of the top of the stack from NAME to STRING.
     */
    public abstract void promoteNameToValue(JsonReader reader) throws IOException;
}
