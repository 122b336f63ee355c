package com.sonyericsson.album.online.playmemories.servercommunication.reader;

import com.sonyericsson.album.online.playmemories.provider.syncer.User;

import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reading operations available for {@link User}
 */
public interface ReadableUser {

    /**
     * Read json data from a {@link java.io.InputStream} and convert that into a {@link User}.
     *
     * @param reader Reader used to read the json data.
     * @return A User object of the parsed data.
     * @throws IOException is thrown if an IO malfunction occurs.
     */
    public User read(InputStreamReader reader) throws IOException;

}
