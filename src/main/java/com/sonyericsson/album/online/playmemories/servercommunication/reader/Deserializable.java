package com.sonyericsson.album.online.playmemories.servercommunication.reader;

import java.io.InputStreamReader;

/**
 * Interface for serialization library.
 */
public interface Deserializable {

    /**
     * Construct object of type <code>classOfT</code> from <code>reader</code> contents.
     *
     * @param reader  reader with json object.
     * @param classOfT object of this type
     * @param <T>      type of object
     * @return Deserialized object.
     * @throws DeserializeException thrown if deserialization failed.
     */
    <T> T fromJson(InputStreamReader reader, Class<T> classOfT)
            throws DeserializeException;
}
