package com.sonyericsson.album.online.playmemories.servercommunication.reader;

import com.sonyericsson.album.online.playmemories.provider.syncer.CollectionItem;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Reader for recall playback results.
 */
public interface ReadableRecall {

    /**
     * Reads the recall playback items from the reader.
     *
     * @param reader The reader
     * @return The parsed result
     * @throws IOException On IO error during read
     */
    List<CollectionItem> read(InputStreamReader reader) throws IOException;
}
