package com.sonyericsson.scenic.obj.scenicbin.chunkfile;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Reader of chunk files.
 */
public class ChunkFileReader {
    /**
     * The character set to use when de/encoding strings.
     */
    public static final String USE_CHARSET = "UTF-8";

    /**
     * The chunk type to use for special strings chunks (string id, string).
     */
    public static final int STRING_CHUNK_ID = 0;

    private int mMagicNumber;

    private TrackedInputStream mPosTracker;
    private DataInputStream mDis;

    // Header:
    private int mFileSize;
    private ArrayList<ChunkHeader> mChunkHeaders = new ArrayList<ChunkHeader>();
    private HashMap<Integer, ChunkHeader> mIdToChunkHeader = new HashMap<Integer, ChunkHeader>();

    // Data:
    private HashMap<Integer/*id*/, String> mStrings = new HashMap<Integer, String>();
    private HashMap<Integer/*id*/, ReadableChunk> mIdToChunk = new HashMap<Integer, ReadableChunk>();

    private ReferenceResolver mReferenceResolver;

    private ChunkResolver mChunkResolver;

    // State:
    private int mFileOffset;

    /**
     * A Chunk resolver resolves types to chunk classes and chunk readers.
     */
    public interface ChunkResolver {
        /**
         * Resolves a type to a chunk class that implements the ReadableChunk
         * interface.
         */
        ReadableChunk resolve(int type);

    }

    /**
     * Exception used to signal that a chunk file could not be
     * read correctly.
     *
     */
    public static class ParseException extends IOException {
        private static final long serialVersionUID = 2617836193565070083L;

        /**
         * Constructor.
         */
        public ParseException() {
        }

        /**
         * Constructor.
         *
         * @param msg Message of the exception.
         */
        public ParseException(String msg) {
            super(msg);
        }
    }

    /**
     * Resolves and externally referenced file, given its file name. The
     * external references are assumed to be of chunk file type as well.
     */
    public interface ReferenceResolver {
        /**
         * Open a reference to an external file.
         *
         * @param referenceName The name of the referenced file (in some
         *            implementation defined format).
         * @return An inputstream to the referenced file, or null if it was
         *         not possible to open.
         */
        public InputStream openReference(String referenceName) throws IOException,
                InvalidExternalReferenceException;

        /**
         * Signals that the given reference file is closed.
         *
         * @param referenceName The name of the reference file (in some
         *            implementation defined format).
         */
        public void closeReference(String referenceName, InputStream stream) throws IOException;
    }

    /**
     * Exception to be used if an external reference is not found.
     */
    public static class InvalidExternalReferenceException extends ParseException {
        private static final long serialVersionUID = 23870953525951276L;

        public InvalidExternalReferenceException() {
            super();
        }

        public InvalidExternalReferenceException(String msg) {
            super(msg);
        }
    }


    /**
     * Constructor.
     *
     * @param magicNumber the magic number used by chunk files.
     * @param resolver the reference resolver used for external references.
     */
    public ChunkFileReader(int magicNumber, ChunkResolver chunkResolver,
            ReferenceResolver resolver) {
        mMagicNumber = magicNumber;
        mReferenceResolver = resolver;
        mChunkResolver = chunkResolver;
    }

    /**
     * Sorts chunk headers, in mChunkHeaders, ascending by file offset.
     */
    private void sortChunkHeadersByFileOffset() {
        Collections.sort(mChunkHeaders, SORT_BY_FILE_OFFSET);
    }

    private static class SortByFileOffset implements Comparator<ChunkHeader> {
        @Override
        public int compare(ChunkHeader object1, ChunkHeader object2) {
            return object1.mFileOffset - object2.mFileOffset;
        }
    }


    private static final SortByFileOffset SORT_BY_FILE_OFFSET = new SortByFileOffset();

    /**
     * Get a chunk referred to by ID.
     * @param id ID of the chunk.
     * @return The chunk whose ID is specified.
     */
    public ReadableChunk getChunkById(int id) {
        return mIdToChunk.get(id);
    }

    /**
     * Get a string referred to by ID.
     * @param id ID of the string.
     * @return The string whose ID was specified.
     */
    public String getString(int id) {
        return mStrings.get(id);
    }

    /**
     * Returns the number of chunks in the chunk file.
     *
     * @return the number of chunks.
     */
    public int getNumChunks() {
        return mChunkHeaders.size();
    }

    /**
     * Get a Chunk specified by index in the chunk file.
     *
     * @param index
     *            The index to the chunk.
     * @return The chunk specified by its index in the file.
     */
    public ReadableChunk getChunkByIndex(int index) {
        return mIdToChunk.get(mChunkHeaders.get(index).mId);
    }

    /**
     * returns the chunk header at the given index.
     */
    public ChunkHeader getChunkHeaderByIndex(int index) {
        return mChunkHeaders.get(index);
    }

    /**
     * returns the chunk header for the chunk with the given id or null if there
     * is no chunk for that id.
     */
    public ChunkHeader getChunkHeaderById(int id) {
        return mIdToChunkHeader.get(id);
    }

    /**
     * Resets the chunk file.
     */
    private void reinit() {
        mChunkHeaders.clear();
        mIdToChunkHeader.clear();
        mIdToChunk.clear();
        mStrings.clear();

        mFileSize = -1;
        mFileOffset = 0;
        mDis = null;
        mPosTracker = null;
    }

    /**
     * Resets the chunk reader.
     *
     */
    public void reset() {
        reinit();
    }

    /**
     * Opens a chunk file for reading. Reads the chunk header.
     *
     * @param is the inputstream to read from a scenic chunk file
     * @throws ParseException if the file cannot be parsed correctly.
     * @throws IOException if an i/o error occurs.
     */
    public void open(InputStream is) throws IOException, ParseException {
        reinit();
        mPosTracker = new TrackedInputStream(new BufferedInputStream(is));
        mDis = new DataInputStream(mPosTracker);
        readHeader();
    }

    /**
     * Reads and parses the opened chunk file.
     */
    public void readData() throws IOException, ParseException {
        if (mDis == null) {
            throw new ParseException();
        }
        // Process the headers in the order they occur in the file.
        sortChunkHeadersByFileOffset();
        // Read chunks
        for (int i = 0; i < mChunkHeaders.size(); ++i) {
            readChunk(mChunkHeaders.get(i));
        }
        // Read dependencies in reverse order.
        for (int i = mChunkHeaders.size() - 1; i >= 0; --i) {
            ChunkHeader header = mChunkHeaders.get(i);
            ReadableChunk chunk = mIdToChunk.get(header.mId);
            if (chunk != null) {
                chunk.readDependencies(header, this);
            } else if (!mStrings.containsKey(header.mId)) {
                throw new ParseException("Id " + header.mId +
                        " not read. Type " + header.mType);
            }
        }
        // Null the input stream to indicate to calls to readData that the file
        // has already been fully read.
        mDis = null;
    }

    /**
     * Reads a chunk file. Equivalent to open followed by readData.
     *
     * @param is the inputstream to read from
     * @throws IOException if an i/o error occurs.
     */
    public void read(InputStream is) throws IOException {
        open(is);
        readData();
    }

    /**
     * Reads a single chunk.
     *
     * @param header The header that describes the chunk.
     */
    private void readChunk(ChunkHeader header) throws IOException, ParseException {
        ReadableChunk chunk = null;
        seekToOffset(header.mFileOffset);
        if (header.mType != STRING_CHUNK_ID) {
            chunk = mChunkResolver.resolve(header.mType);
            if (chunk == null) {
                throw new ParseException("Type " + header.mType + " is not recognized.");
            }
            if (header.mIsReference == 0) {
                mPosTracker.setLimit(mPosTracker.position() + header.mSize);
                chunk.read(header, mDis);
                mPosTracker.setLimit(-1);
            } else {
                String reference = readString();
                InputStream is = mReferenceResolver.openReference(reference);
                if (is == null) {
                    throw new InvalidExternalReferenceException();
                }
                // Create secondary reader that will read from the referenced
                // file
                TrackedInputStream externalTis =
                        new TrackedInputStream(new BufferedInputStream(is));
                DataInputStream externalDis = new DataInputStream(externalTis);
                externalTis.setLimit(header.mSize);
                try {
                    chunk.read(header, externalDis);
                } finally {
                    mReferenceResolver.closeReference(reference, is);
                }
            }

            mIdToChunk.put(header.mId, chunk);
        } else {
            // Special case where a string is read
            // requires no factory or dependency resolution.
            String str = readString();
            mStrings.put(header.mId, str);
        }
        mFileOffset += header.mSize;
        if (mFileOffset != mPosTracker.position()) {
            throw new ParseException("The wrong number of bytes were read for chunk with id "
                    + header.mId + ", type " + header.mType);
        }
    }

    private String readString() throws IOException {
        int len = mDis.readInt();
        if (len < 0) {
            throw new ParseException("Invalid string length " + len);
        }
        byte[] buf = new byte[len];
        mDis.readFully(buf);
        return new String(buf, USE_CHARSET);
    }

    private void seekToOffset(int offset) throws IOException, ParseException {
        int len = offset - mFileOffset;
        if (len != 0) {
            // This reader only supports consecutive blocks.
            throw new ParseException();
        }
        mFileOffset += len;
        mDis.skipBytes(len);
    }

    private int readInt() throws IOException {
        mFileOffset += 4;
        return mDis.readInt();
    }

    private void readHeader() throws IOException, ParseException {
        boolean hasMagic = readInt() == mMagicNumber;
        if (!hasMagic) {
            throw new ParseException();
        }
        mFileSize = readInt();
        if (mFileSize < 0) {
            throw new ParseException();
        }
        int nofChunks = readInt();
        if (nofChunks < 0) {
            throw new ParseException();
        }
        readHeaderChunks(nofChunks);
    }

    private void readHeaderChunks(int nofChunks) throws IOException, ParseException {
        for (int i = 0; i < nofChunks; ++i) {
            ChunkHeader header = new ChunkHeader();
            header.mType = readInt();
            header.mId = readInt();
            header.mFileOffset = readInt();
            header.mSize = readInt();
            header.mNameId = readInt();
            header.mIsReference = readInt();
            mChunkHeaders.add(header);
            mIdToChunkHeader.put(header.mId, header);
        }
    }
}
