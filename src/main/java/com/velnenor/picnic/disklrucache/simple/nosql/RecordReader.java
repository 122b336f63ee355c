package com.velnenor.picnic.disklrucache.simple.nosql;

import java.nio.ByteBuffer;

/**
 * Turns the stored bytes of a record back into a record object when a {@link NoSqlFile} is
 * loaded.
 */
public interface RecordReader {

    /**
     * Reads one record.
     *
     * @param key the key the record was stored under.
     * @param type the type id the record was stored with.
     * @param record the record's own bytes, as written by {@link NoSqlRecord#getData()}.
     * @return the record, or null if the type is unknown, in which case the record is dropped.
     */
    NoSqlRecord read(String key, int type, ByteBuffer record);
}
