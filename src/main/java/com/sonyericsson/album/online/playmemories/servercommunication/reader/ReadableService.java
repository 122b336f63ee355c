package com.sonyericsson.album.online.playmemories.servercommunication.reader;

import com.sonyericsson.album.online.playmemories.provider.syncer.ServiceInformation;

import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reading operations for the service information.
 */
public interface ReadableService {

    /**
     * Read responses json data from a {@link java.io.InputStream} and convert that into a {@link ServiceInformation}.
     *
     * @param reader The reader of the json data.
     * @return the {@link ServiceInformation} object.
     * @throws IOException is thrown if an IO malfunction occurs.
     */
    public ServiceInformation read(InputStreamReader reader) throws IOException;
}
