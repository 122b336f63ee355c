/*
 * Two NoSqlFile objects open the same file, each writes one type-1 record between its own lock and
 * unlock calls, and both close. A third opener then lists type 1 and must find both records.
 */
package com.velnenor.picnic.disklrucache.simple.nosql;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The record store shared by several openers of one file. */
public class NoSqlFileTest {

    @Rule
    public final TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Rebuilds each listed record from its key alone and ignores the type and data.
     */
    private static final RecordReader READER = (key, type, data) -> new KeyRecord(key);

    @Test
    public void twoOpenersKeepEachOthersRecords() throws Exception {
        File file = mFolder.newFile("store");
        NoSqlFile first = new NoSqlFile();
        NoSqlFile second = new NoSqlFile();
        first.open(file, 1, READER, false);
        second.open(file, 1, READER, false);
        first.lock();
        first.write(new KeyRecord("a"));
        first.unlock();
        second.lock();
        second.write(new KeyRecord("b"));
        second.unlock();
        first.close();
        second.close();
        NoSqlFile reopened = new NoSqlFile();
        reopened.open(file, 1, READER, true);
        List<NoSqlRecord> records = new ArrayList<NoSqlRecord>();
        reopened.list(1, records);
        // A count of two means the second writer kept the first writer's record "a".
        assertEquals(2, records.size());
    }

    private static class KeyRecord extends NoSqlRecord {
        KeyRecord(String key) {
            super(1, key);
        }

        @Override
        protected byte[] getData() {
            // An empty payload is enough because READER never reads the data.
            return new byte[0];
        }
    }
}
