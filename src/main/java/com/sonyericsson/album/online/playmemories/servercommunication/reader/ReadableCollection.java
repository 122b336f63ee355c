package com.sonyericsson.album.online.playmemories.servercommunication.reader;

import com.sonyericsson.album.online.playmemories.provider.syncer.Collection;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Available operations for a reader of {@link Collection}.
 */
public interface ReadableCollection {
    /**
     * Read json data from a {@link java.io.InputStream} and convert that into a {@link java.util.List}.
     *
     * @param reader Reader used to read the json data.
     * @return A list of collections of the parsed data.
     * @throws IOException is thrown if an IO malfunction occurs.
     */
    public List<Collection> read(InputStreamReader reader) throws IOException;
}
