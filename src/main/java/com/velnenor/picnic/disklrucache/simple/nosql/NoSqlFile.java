package com.velnenor.picnic.disklrucache.simple.nosql;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A small record store kept in one file. All records are held in memory; the file is rewritten
 * when changes are saved: when the outermost {@link #unlock()} ends a transaction, on
 * {@link #flush()} and on {@link #close()}. A file written with another version, or that can't be
 * read, is started over empty, since it only describes cached files.
 * <p>
 * File layout: magic, version, next record id, then for each record its id, type, timestamp,
 * key and data length followed by the data that the {@link RecordReader} reads.
 */
public class NoSqlFile {

    private static final String TAG = "PICNIC";

    private static final int MAGIC = 0x4e6f5351;

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final LinkedHashMap<Long, NoSqlRecord> mRecords = new LinkedHashMap<Long, NoSqlRecord>();

    private File mFile;

    private int mVersion;

    private boolean mReadOnly;

    private long mNextId = 1;

    private boolean mIsDirty;

    private int mLockCount;

    private RandomAccessFile mLockFile;

    private FileLock mFileLock;

    private RecordReader mReader;

    /** Time and length of the file when this instance last read or wrote it. */
    private long mLastModified;

    private long mLength;

    /**
     * Opens the store and loads its records.
     *
     * @param file the file holding the records; it must exist (it may be empty).
     * @param version the version of the record format; a file of another version is discarded.
     * @param reader turns stored bytes into records.
     * @param readOnly true if the file must never be written.
     * @throws IOException if the file can't be opened.
     */
    public synchronized void open(File file, int version, RecordReader reader, boolean readOnly)
            throws IOException {
        if (!file.isFile()) {
            throw new IOException("No such file: " + file);
        }
        mFile = file;
        mVersion = version;
        mReadOnly = readOnly;
        mReader = reader;
        mRecords.clear();
        mNextId = 1;
        mIsDirty = false;
        load(reader);
    }

    /**
     * Saves pending changes and closes the store.
     *
     * @throws IOException if the changes can't be saved.
     */
    public synchronized void close() throws IOException {
        try {
            save();
        } finally {
            releaseFileLock();
            mLockCount = 0;
            mRecords.clear();
            mFile = null;
        }
    }

    /**
     * Starts a transaction. Transactions nest; other processes are kept out by a lock on a lock
     * file beside the store until the outermost transaction ends. The outermost one reloads the
     * records if another process saved the file since this one last read or wrote it.
     *
     * @throws IOException if the file can't be locked.
     */
    public synchronized void lock() throws IOException {
        checkOpen();
        if (mLockCount == 0 && !mReadOnly) {
            // Not the store itself: save() replaces that file, and a lock on it would be lost.
            mLockFile = new RandomAccessFile(mFile.getPath() + ".lock", "rw");
            try {
                mFileLock = mLockFile.getChannel().lock();
            } catch (IOException e) {
                releaseFileLock();
                throw e;
            }
            if (mFile.lastModified() != mLastModified || mFile.length() != mLength) {
                mRecords.clear();
                mNextId = 1;
                mIsDirty = false;
                load(mReader);
            }
        }
        mLockCount++;
    }

    /**
     * Ends a transaction. The outermost one saves the changes and releases the file lock.
     *
     * @throws IOException if the changes can't be saved.
     */
    public synchronized void unlock() throws IOException {
        checkOpen();
        if (mLockCount == 0) {
            throw new IOException("Not locked.");
        }
        mLockCount--;
        if (mLockCount == 0) {
            try {
                save();
            } finally {
                releaseFileLock();
            }
        }
    }

    /**
     * Adds every record of a type to a list, in the order they were first written.
     *
     * @param type the type id.
     * @param out the list to add to.
     */
    public synchronized void list(int type, List<NoSqlRecord> out) {
        for (NoSqlRecord record : mRecords.values()) {
            if (record.getType() == type) {
                out.add(record);
            }
        }
    }

    /**
     * Adds every record of a type and key to a list, in the order they were first written.
     *
     * @param type the type id.
     * @param key the key.
     * @param out the list to add to.
     */
    public synchronized void list(int type, String key, List<NoSqlRecord> out) {
        for (NoSqlRecord record : mRecords.values()) {
            if (record.getType() == type && key.equals(record.getKey())) {
                out.add(record);
            }
        }
    }

    /**
     * Returns the first written record of a type and key.
     *
     * @param type the type id.
     * @param key the key.
     * @return the record, or null if there is none.
     */
    public synchronized NoSqlRecord getFirst(int type, String key) {
        for (NoSqlRecord record : mRecords.values()) {
            if (record.getType() == type && key.equals(record.getKey())) {
                return record;
            }
        }
        return null;
    }

    /**
     * Writes a record: a new record is added with the current time as its timestamp, a record
     * already written replaces its stored copy.
     *
     * @param record the record.
     * @throws IOException if the store is read only or closed.
     */
    public synchronized void write(NoSqlRecord record) throws IOException {
        checkWritable();
        if (record.getId() == NoSqlRecord.NO_ID) {
            record.setId(mNextId++);
        }
        if (record.getTimestamp() == 0) {
            record.setTimestamp(System.currentTimeMillis());
        }
        mRecords.put(record.getId(), record);
        changed();
    }

    /**
     * Deletes a record. A record that was never written is ignored.
     *
     * @param record the record.
     * @throws IOException if the store is read only or closed.
     */
    public synchronized void delete(NoSqlRecord record) throws IOException {
        checkWritable();
        if (mRecords.remove(record.getId()) != null) {
            changed();
        }
    }

    /**
     * Sets the timestamp of a record, for example its last access time.
     *
     * @param record the record.
     * @param timestamp the timestamp in milliseconds.
     * @throws IOException if the store is read only or closed.
     */
    public synchronized void updateTimestamp(NoSqlRecord record, long timestamp)
            throws IOException {
        checkWritable();
        record.setTimestamp(timestamp);
        if (mRecords.containsKey(record.getId())) {
            // The time is saved with the next transaction or flush.
            mIsDirty = true;
        }
    }

    /**
     * Saves pending changes. A failure is logged; the changes stay pending.
     */
    public synchronized void flush() {
        try {
            save();
        } catch (IOException e) {
            Log.w(TAG, "Could not save " + mFile, e);
        }
    }

    private void changed() throws IOException {
        mIsDirty = true;
        // Outside a transaction each change is saved at once.
        if (mLockCount == 0) {
            save();
        }
    }

    private void checkOpen() throws IOException {
        if (mFile == null) {
            throw new IOException("The store is not open.");
        }
    }

    private void checkWritable() throws IOException {
        checkOpen();
        if (mReadOnly) {
            throw new IOException("The store is read only.");
        }
    }

    private void releaseFileLock() {
        try {
            if (mFileLock != null) {
                mFileLock.release();
            }
        } catch (IOException e) {
            // The lock goes with the channel below.
        }
        try {
            if (mLockFile != null) {
                mLockFile.close();
            }
        } catch (IOException e) {
            // Nothing left to release.
        }
        mFileLock = null;
        mLockFile = null;
    }

    private void load(RecordReader reader) {
        mLastModified = mFile.lastModified();
        mLength = mFile.length();
        byte[] content;
        try {
            RandomAccessFile in = new RandomAccessFile(mFile, "r");
            try {
                content = new byte[(int) in.length()];
                in.readFully(content);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "Could not read " + mFile + ", starting empty", e);
            mIsDirty = true;
            return;
        }
        if (content.length == 0) {
            return;
        }
        try {
            ByteBuffer buffer = ByteBuffer.wrap(content);
            if (buffer.getInt() != MAGIC || buffer.getInt() != mVersion) {
                // Another format: start over.
                mIsDirty = true;
                return;
            }
            mNextId = buffer.getLong();
            while (buffer.hasRemaining()) {
                long id = buffer.getLong();
                int type = buffer.getInt();
                long timestamp = buffer.getLong();
                byte[] keyBytes = new byte[buffer.getInt()];
                buffer.get(keyBytes);
                byte[] data = new byte[buffer.getInt()];
                buffer.get(data);
                NoSqlRecord record = reader.read(new String(keyBytes, UTF_8), type,
                        ByteBuffer.wrap(data));
                if (record != null) {
                    record.setId(id);
                    record.setTimestamp(timestamp);
                    mRecords.put(id, record);
                    mNextId = Math.max(mNextId, id + 1);
                }
            }
        } catch (RuntimeException e) {
            // A truncated or damaged file: keep what was read and rewrite it.
            Log.w(TAG, "Damaged record file " + mFile, e);
            mIsDirty = true;
        }
    }

    private void save() throws IOException {
        if (!mIsDirty || mReadOnly || mFile == null) {
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(MAGIC);
        out.writeInt(mVersion);
        out.writeLong(mNextId);
        for (NoSqlRecord record : new ArrayList<NoSqlRecord>(mRecords.values())) {
            byte[] key = record.getKey().getBytes(UTF_8);
            byte[] data = record.getData();
            out.writeLong(record.getId());
            out.writeInt(record.getType());
            out.writeLong(record.getTimestamp());
            out.writeInt(key.length);
            out.write(key);
            out.writeInt(data.length);
            out.write(data);
        }
        out.flush();
        // Written next to the file and renamed over it, so a crash never leaves half a file.
        File temp = new File(mFile.getPath() + ".tmp");
        FileOutputStream file = new FileOutputStream(temp);
        try {
            file.write(bytes.toByteArray());
            file.getFD().sync();
        } finally {
            file.close();
        }
        if (!temp.renameTo(mFile)) {
            temp.delete();
            throw new IOException("Could not replace " + mFile);
        }
        mLastModified = mFile.lastModified();
        mLength = mFile.length();
        mIsDirty = false;
    }
}
