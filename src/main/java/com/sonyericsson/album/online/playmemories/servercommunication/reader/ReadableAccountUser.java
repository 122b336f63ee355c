package com.sonyericsson.album.online.playmemories.servercommunication.reader;

import com.sonyericsson.album.online.playmemories.provider.syncer.AccountUser;

import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The reading operations available for {@link AccountUser}.
 */
public interface ReadableAccountUser {

    /**
     * Read json data from a {@link java.io.InputStream} and convert that into a {@link AccountUser}.
     *
     * @param reader Reader used to read the json data.
     * @return A {@link AccountUser} object of the parsed data.
     * @throws IOException is thrown if an IO malfunction occurs.
     */
    public AccountUser read(InputStreamReader reader) throws IOException;
}
