package com.velnenor.picnic.disklrucache.simple.nosql;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * A record stored in a {@link NoSqlFile}: a type id, a key (several records may share a key), a
 * timestamp and the record's own data. The file gives the record an id when it is first written;
 * writing it again replaces the stored copy.
 */
public abstract class NoSqlRecord {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /** Id of a record that has not been written yet. */
    static final long NO_ID = -1;

    private final int mType;

    private final String mKey;

    private volatile long mTimestamp;

    private volatile long mId = NO_ID;

    /**
     * Creates a record.
     *
     * @param type the type id.
     * @param key the key the record is listed under.
     */
    protected NoSqlRecord(int type, String key) {
        mType = type;
        mKey = key;
    }

    /**
     * @return the type id of the record.
     */
    public int getType() {
        return mType;
    }

    /**
     * @return the key the record is listed under.
     */
    public String getKey() {
        return mKey;
    }

    /**
     * @return the timestamp of the record, in milliseconds; 0 until one is set.
     */
    public long getTimestamp() {
        return mTimestamp;
    }

    /**
     * Returns the record's own data in the form its {@link RecordReader} reads.
     *
     * @return the data.
     * @throws IOException if the data can't be serialized.
     */
    protected abstract byte[] getData() throws IOException;

    void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    long getId() {
        return mId;
    }

    void setId(long id) {
        mId = id;
    }

    /**
     * Writes a string that may be null.
     *
     * @param out the stream to write to.
     * @param value the string.
     * @throws IOException if writing fails.
     */
    protected static void putString(DataOutputStream out, String value) throws IOException {
        if (value == null) {
            out.writeInt(-1);
        } else {
            byte[] bytes = value.getBytes(UTF_8);
            out.writeInt(bytes.length);
            out.write(bytes);
        }
    }

    /**
     * Reads a string written by {@link #putString(DataOutputStream, String)}.
     *
     * @param in the buffer to read from.
     * @return the string, may be null.
     */
    protected static String getString(ByteBuffer in) {
        int length = in.getInt();
        if (length < 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        in.get(bytes);
        return new String(bytes, UTF_8);
    }

    /**
     * Writes a map of strings that may be null.
     *
     * @param out the stream to write to.
     * @param map the map.
     * @throws IOException if writing fails.
     */
    protected static void putMap(DataOutputStream out, Map<String, String> map)
            throws IOException {
        if (map == null) {
            out.writeInt(-1);
            return;
        }
        out.writeInt(map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            putString(out, entry.getKey());
            putString(out, entry.getValue());
        }
    }

    /**
     * Reads a map written by {@link #putMap(DataOutputStream, Map)}.
     *
     * @param in the buffer to read from.
     * @return the map, may be null.
     */
    protected static Map<String, String> getMap(ByteBuffer in) {
        int size = in.getInt();
        if (size < 0) {
            return null;
        }
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < size; i++) {
            String key = getString(in);
            map.put(key, getString(in));
        }
        return map;
    }

    /**
     * Writes a Long that may be null.
     *
     * @param out the stream to write to.
     * @param value the value.
     * @throws IOException if writing fails.
     */
    protected static void putLong(DataOutputStream out, Long value) throws IOException {
        out.writeBoolean(value != null);
        out.writeLong(value != null ? value : 0);
    }

    /**
     * Reads a Long written by {@link #putLong(DataOutputStream, Long)}.
     *
     * @param in the buffer to read from.
     * @return the value, may be null.
     */
    protected static Long getLong(ByteBuffer in) {
        boolean present = in.get() != 0;
        long value = in.getLong();
        return present ? Long.valueOf(value) : null;
    }

    /**
     * Writes an Integer that may be null.
     *
     * @param out the stream to write to.
     * @param value the value.
     * @throws IOException if writing fails.
     */
    protected static void putInteger(DataOutputStream out, Integer value) throws IOException {
        out.writeBoolean(value != null);
        out.writeInt(value != null ? value : 0);
    }

    /**
     * Reads an Integer written by {@link #putInteger(DataOutputStream, Integer)}.
     *
     * @param in the buffer to read from.
     * @return the value, may be null.
     */
    protected static Integer getInteger(ByteBuffer in) {
        boolean present = in.get() != 0;
        int value = in.getInt();
        return present ? Integer.valueOf(value) : null;
    }
}
