package com.sonyericsson.album.online.playmemories.servercommunication.reader;

import com.sonyericsson.album.online.playmemories.provider.syncer.UpdatedItems;

import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reading operations for the updated items.
 */
public interface ReadableUpdatedItem {
    /**
     * Read responses json data from a {@link java.io.InputStream} and convert that into a {@link UpdatedItems}.
     *
     * @param responseReader The reader of the json data.
     * @param userId userid for whom we are parsing the update.
     * @return the {@link UpdatedItems} object.
     * @throws IOException is thrown if an IO malfunction occurs.
     */
    public UpdatedItems read(InputStreamReader responseReader, String userId) throws IOException;
}
