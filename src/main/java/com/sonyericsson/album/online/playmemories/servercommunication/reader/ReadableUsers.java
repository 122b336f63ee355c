package com.sonyericsson.album.online.playmemories.servercommunication.reader;

import com.sonyericsson.album.online.playmemories.provider.syncer.User;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Reading an array of {@link User} operations available for {@link User}
 */
public interface ReadableUsers {

    /**
     * Read json data from a {@link java.io.InputStream} and convert that into a {@link java.util.List} of {@link User}.
     *
     * @param reader Reader used to read the json data.
     * @return A List of users
     * @throws IOException is thrown if an IO malfunction occurs.
     */
    public List<User> read(InputStreamReader reader) throws IOException;
}
