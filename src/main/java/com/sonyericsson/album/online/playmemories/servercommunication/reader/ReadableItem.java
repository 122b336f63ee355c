package com.sonyericsson.album.online.playmemories.servercommunication.reader;

import com.sonyericsson.album.online.playmemories.provider.syncer.Item;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

/**
 * The reading operations available for {@link Item}.
 */
public interface ReadableItem {
    /**
     * Read responses json data from a {@link java.io.InputStream} and convert that into a {@link java.util.List} of {@link Item}.
     *
     * @param reader Reader used to read the json data.
     * @return a list of items.
     * @throws IOException is thrown if an IO malfunction occurs.
     */
    public List<Item> read(InputStreamReader reader) throws IOException;
}
