/*
 * Parses an MP4-style file of nested size-prefixed boxes once, in the constructor, and keeps the
 * metadata it finds in a hashtable that the public getters read. Parsing runs top-down from
 * parseFile through moov, trak, mdia, a uuid USMT box and its MTDT and MTSM children. Every step
 * pulls bytes through read, skip and the readInt helpers, which keep mCurrOffset equal to the
 * number of bytes consumed, so each nested parser can measure how much of its box it has used. A
 * configuration object is asked about every box header and decides whether that box is handled,
 * skipped or ends parsing at that level. Titles and track ids are stored during parsing, while
 * icons are stored only as locations and are read from the file again when getBitmapByLanguage
 * asks for them.
 */
package com.velnenor.vumetadata;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Hashtable;

public class SonyMetadataRetriever {

    /**
     * Keys into mMetadataHashtable. TITLE_LANGUAGES and ICON_LANGUAGES map to ArrayList<String> of
     * three-letter codes. TITLE_BY_LANGUAGE maps to an ArrayList<String> kept index-aligned with
     * TITLE_LANGUAGES. ICON_BY_LANGUAGE maps to an ArrayList<IconEntry>, and the two track keys
     * map to an Integer track id.
     */
    public static final int KEY_HMMP_TITLE_LANGUAGES = 1;
    public static final int KEY_HMMP_ICON_LANGUAGES = 2;
    public static final int KEY_HMMP_TITLE_BY_LANGUAGE = 3;
    public static final int KEY_HMMP_ICON_BY_LANGUAGE = 4;
    public static final int KEY_HMMP_DEFAULT_AUDIO_TRACK = 5;
    public static final int KEY_HMMP_DEFAULT_SUBTITLE_TRACK = 6;

    /**
     * Equal to the -1 that getInt returns when no default track was recorded.
     */
    public static final int NO_TRACK = -1;

    private static final String TAG = "SonyMetadataRetriever";

    /**
     * Box and handler ids are four ASCII characters packed big-endian by fourCC, so they compare
     * directly with the values readInt32 returns.
     */
    private final long sHandlerTypeAudio = fourCC('s', 'o', 'u', 'n');
    @SuppressWarnings("unused")
    private final long sHandlerTypeVideo = fourCC('v', 'i', 'd', 'e');
    private final long sHandlerTypeSubtitle = fourCC('G', 'R', 'A', 'P');

    private final long sBoxIdFtyp = fourCC('f', 't', 'y', 'p');
    private final long sBoxIdUuid = fourCC('u', 'u', 'i', 'd');
    private final long sBoxIdMoov = fourCC('m', 'o', 'o', 'v');
    private final long sBoxIdMdia = fourCC('m', 'd', 'i', 'a');
    @SuppressWarnings("unused")
    private final long sBoxIdDinf = fourCC('d', 'i', 'n', 'f');
    @SuppressWarnings("unused")
    private final long sBoxIdStsd = fourCC('s', 't', 's', 'd');
    @SuppressWarnings("unused")
    private final long sBoxIdMdat = fourCC('m', 'd', 'a', 't');
    private final long sBoxIdTrak = fourCC('t', 'r', 'a', 'k');
    private final long sBoxIdTkhd = fourCC('t', 'k', 'h', 'd');
    private final long sBoxIdHdlr = fourCC('h', 'd', 'l', 'r');

    private final long sBoxIdMtdt = fourCC('M', 'T', 'D', 'T');
    private final long sBoxIdMtsm = fourCC('M', 'T', 'S', 'M');
    private final long sBoxIdMthd = fourCC('M', 'T', 'H', 'D');
    private final long sBoxIdMdst = fourCC('M', 'D', 'S', 'T');

    private final long sBoxIdUuidProf = fourCC('P', 'R', 'O', 'F');
    private final long sBoxIdUuidUsmt = fourCC('U', 'S', 'M', 'T');
    private final long sBoxIdUuidMtsd = fourCC('M', 'T', 'S', 'D');

    /**
     * Numeric codes that are compared against fields of MTDT data units and track-property
     * payloads; the equality checks below are what give them meaning.
     */
    private final int sMetadataTypeTrackProperty = 10;
    private final int sTrackTypeMain = 1;
    private final int sTrackTypeSubtitle = 8;
    private final int sMtdtEncodingTypeUnknown = 0;
    private final int sMtdtEncodingTypeUtf16BE = 1;
    private final int sMtdtEncodingTypeMetadataSample = 257;
    private final int sMtdtDataTypeMetadataTitle = 1;
    private final int sMtdtDataTypeMetadataIcon = 2564;

    private String mPath;
    /**
     * Open only while the constructor parses or while getImageData reads an icon; it is null at
     * all other times.
     */
    private BufferedInputStream mStream;
    private long mFileSize;
    /**
     * Count of bytes taken from mStream since it was opened. Each read, skip and readInt call
     * advances it, and box parsers subtract a saved copy from it to know how far into their box
     * they are.
     */
    private long mCurrOffset;

    /**
     * One entry per MTSM box, in file order; getImageData searches it by manager id. It stays null
     * if no MTSM box was parsed.
     */
    private ArrayList<MtsmBox> mMtsmList;

    private Hashtable mMetadataHashtable;

    private SonyMetadataParserConfiguration mParserConfiguration;

    /**
     * Absolute file offset of the first byte of the MTSD uuid box header, which icon sample
     * offsets are relative to; it stays 0 if the file has no such box.
     */
    private long mMtsdOffset;

    private ArrayList<TrakBox> mTrakList;

    private ArrayList<MetadataSample> mMetadataSampleList;

    /**
     * Private so that every instance is made through create, which rejects a null path first.
     */
    private SonyMetadataRetriever(String path, SonyMetadataParserConfiguration parserConfig)
            throws FileNotFoundException, IOException, IllegalArgumentException {
        // A null configuration falls back to one that parses every box.
        if (parserConfig != null) {
            mParserConfiguration = parserConfig;
        } else {
            mParserConfiguration = new DefaultParserConfiguration();
        }
        mPath = path;
        // Opening the stream throws FileNotFoundException before any parsing starts; the file
        // length is taken separately so it can bound the top-level loop.
        mStream = new BufferedInputStream(new FileInputStream(mPath));
        mCurrOffset = 0;
        mFileSize = new File(mPath).length();
        mMetadataHashtable = new Hashtable();

        try {
            // Parsing is eager, so after construction every getter except getBitmapByLanguage
            // works from memory.
            parseFile();

            /* close stream */
            mStream.close();
            mStream = null;

        } catch (ParserException e) {
            // Structural errors become IllegalArgumentException and their stack trace is logged;
            // an IOException propagates unchanged. In either case the finally block closes the
            // stream.
            Log.e(TAG, "error parsing file for Sony specific metadata");
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            Log.e(TAG, sw.toString());
            throw new IllegalArgumentException("File could not be parsed", e);
        } finally {
            release();
        }
    }

    /**
     * Creates a SonyMetadataRetriever and extracts Sony specific metadata from file.
     * Sony specific metadata will be accessable via the getters in this class.
     * The path must point to a File that includes Sony specific metadata
     * Will throw an exception if path is null.
     *
     * @param path The path of the file to parse for Sony specific metadata
     */
    static public SonyMetadataRetriever create(String path) throws IllegalArgumentException, FileNotFoundException, IOException {
        // Same as create(path, null), which parses every box.
        return create(path, null);
    }

    /**
     * Creates a SonyMetadataRetriever and extracts Sony specific metadata from file.
     * Sony specific metadata will be accessable via the getters in this class.
     * The path must point to a File that includes Sony specific metadata
     * Will throw an exception if path is null.
     *
     * @param path The path of the file to parse for Sony specific metadata
     */
    static public SonyMetadataRetriever create(String path, SonyMetadataParserConfiguration parserConfig) throws IllegalArgumentException, FileNotFoundException, IOException {
        // Checking here makes a null path give IllegalArgumentException instead of reaching the
        // file constructors.
        if (path == null) {
            throw new IllegalArgumentException();
        }

        return new SonyMetadataRetriever(path, parserConfig);
    }

    /**
     * Call release to release any resources associated with SonyMetadataRetriever.
     * Otherwise garbage collection will release them.
     */
    public void release() {
        // Can be called more than once. A failure while closing is ignored and the field is
        // nulled, so later calls do nothing.
        if (mStream != null) {
            try {
                mStream.close();
            }
            catch (IOException e) {
                /* ignore cleanup exception */
            }
            finally {
                mStream = null;
            }
        }
    }

    /**
     * Get int associated with a given key.
     * -1 will be returned if key couldn't be found.
     *
     * @param key Get metadata for this key
     * @return Returns metadata for the specified key.
     *         Will throw exception if key doesn't correspond to an integer value.
     */
    public int getInt(int key) throws IllegalArgumentException {
        // Only the two track keys hold Integer values, so other keys are rejected before the cast.
        // A missing entry gives -1, the same value as NO_TRACK.
        if (key != KEY_HMMP_DEFAULT_AUDIO_TRACK &&
            key != KEY_HMMP_DEFAULT_SUBTITLE_TRACK) {
            throw new IllegalArgumentException();
        }

        Integer i = (Integer)mMetadataHashtable.get(key);
        return (i == null) ? -1 : i.intValue();
    }

    /**
     * Get String associated with key and language.
     * If no strings were found for key, null will be returned.
     *
     * @param key Get metadata for this key
     * @param languageIndex For this language
     * @return Returns metadata for the specified key and language.
     *         Will throw exception if key isn't KEY_HMMP_TITLE_BY_LANGUAGE
     *         or languageIndex is out of range.
     */
    public String getStringByLanguage(int key, int languageIndex) throws IllegalArgumentException {
        if (key != KEY_HMMP_TITLE_BY_LANGUAGE) {
            throw new IllegalArgumentException();
        }

        // languageIndex is a position in the TITLE_LANGUAGES list, because both lists grow
        // together. An index outside the list makes ArrayList.get throw IndexOutOfBoundsException.
        ArrayList<String> stringList = (ArrayList<String>)mMetadataHashtable.get(key);
        return (stringList == null) ? null : stringList.get(languageIndex);
    }

    /**
     * Gets array of strings by key.
     * null is returned if key cannot be found.
     *
     * @param key Get metadata for this key
     * @return Returns metadata for the specified key.
     */
    public String[] getStringArray(int key) throws IllegalArgumentException {
        // Only the two language-list keys are allowed. The returned array is a copy, so the
        // caller's changes don't reach the stored list.
        if (key != KEY_HMMP_ICON_LANGUAGES &&
            key != KEY_HMMP_TITLE_LANGUAGES) {
            throw new IllegalArgumentException();
        }

        ArrayList<String> stringList = (ArrayList<String>)mMetadataHashtable.get(key);

        return (stringList == null) ? null : stringList.toArray(new String[stringList.size()]);
    }

    /**
     * Get Bitmap associated with key and language.
     * If key or languageIndex is not found, null will be returned.
     *
     * @param key Get metadata for this key
     * @param languageIndex For this language
     * @return Returns metadata for the specified key and language.
     *         Will throw exception if key isn't KEY_HMMP_ICON_BY_LANGUAGE.
     */
    public Bitmap getBitmapByLanguage(int key, int languageIndex) throws IllegalArgumentException {
        // Other keys are rejected. A missing language, icon list or sample yields null rather than
        // an exception.
        if (key != KEY_HMMP_ICON_BY_LANGUAGE) {
            throw new IllegalArgumentException();
        }

        // The icon bytes are read from the file again on each call and are not cached.
        byte[] data = getImageData(key, languageIndex);

        return createBitmap(data);
    }

    /**
     * Decodes compressed image bytes into a bitmap that prefers RGB_565. It returns null for null
     * input, for data that can't be decoded, and for any exception thrown while decoding.
     */
    private Bitmap createBitmap(byte[] compressed) {
        Bitmap bm = null;
        if (compressed == null) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = false;
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        try {
            bm = BitmapFactory.decodeByteArray(compressed, 0, compressed.length, opts);
            // A decoded bitmap reports a null config when its pixel format is outside
            // Bitmap.Config, and copying it fixes the format at RGB_565.
            if (bm != null && bm.getConfig() == null) {
                //Convert to RGB_565 bitmap if the config is null.
                bm = bm.copy(Bitmap.Config.RGB_565, false);
            }
        } catch (Exception ex)
        {
            Log.w(TAG, "Failed to create bitmap:", ex);
            bm = null;
        }

        return bm;
    }

    /**
     * Walks the top-level boxes. The first box must be ftyp; after it, moov is parsed, the offset
     * of a uuid MTSD box is remembered, and every other box is skipped. The walk ends at the end
     * of the file or when the configuration ends parsing.
     */
    private void parseFile() throws ParserException, IOException {
        if (mCurrOffset >= mFileSize) {
            throw new ParserException("no data available for parsing ftyp");
        }
        // An end offset of 8 limits the search to the single first header.
        BoxInfo boxInfo = getNextBoxInfo(8);

        if (sBoxIdFtyp != boxInfo.boxId) {
            /* the first main (level 0) box is supposed to be the file type box */
            throw new ParserException("error comparing ftyp box name");
        } else {
            // Box sizes include their 8-byte header, which getNextBoxInfo has already consumed.
            skip(boxInfo.boxSize - 8);
            /* the first main (level 0) box was ftyp box and was parsed now, parse the rest */

            while (mCurrOffset < mFileSize) {
                // Each top-level header is searched up to the end of the file. A result of 2 means
                // the configuration left nothing more to handle at this level.
                boxInfo = getNextBoxInfo(mFileSize);
                if (boxInfo.parserConfigResult == 2) {
                    break;
                }
                if (sBoxIdMoov == boxInfo.boxId) {
                    MoovBox moov = new MoovBox();
                    moov.parse(boxInfo.boxSize);
                } else if (sBoxIdUuid == boxInfo.boxId) {
                    if (sBoxIdUuidMtsd == boxInfo.uuidBoxId) {
                        // getNextBoxInfo has already read the 8 header bytes and the 16-byte uuid,
                        // so subtracting 24 gives the first byte of the box. For a box that starts
                        // at offset 1000, the position here is 1024.
                        mMtsdOffset = mCurrOffset - 24;
                    }
                    skip(boxInfo.boxSize - 24);
                } else {
                    skip(boxInfo.boxSize - 8);
                }
            }
        }
    }

    /**
     * Reads box headers until it finds one to hand back or reaches endOffset, skipping any box for
     * which the configuration answers 1. The returned parserConfigResult is 2 when every box up to
     * endOffset was skipped or when the configuration itself answered 2. Otherwise it is the
     * configuration's answer for the returned box, whose boxSize counts its 8-byte header, plus 16
     * more bytes for uuid boxes.
     */
    private BoxInfo getNextBoxInfo(long endOffset) throws ParserException,
            IOException {
        long boxSize;
        long boxId;

        BoxInfo boxInfo = new BoxInfo();

        while (mCurrOffset < endOffset) {
            // Header fields are big-endian unsigned 32-bit values: the size, then the
            // four-character type.
            boxSize = readInt32();
            boxId = readInt32();
            // A size of 1 means a 64-bit size follows, giving a 16-byte header. For a largesize of
            // 100 the stored value becomes 92, so the caller's skip of boxSize - 8 = 84 ends
            // exactly 100 bytes after the box start.
            if (boxSize == 1) {
                boxSize = readInt64();
                if (boxSize < 16) {
                    throw new ParserException("next box not large enough (boxSize = " + boxSize + ")");
                }
                /* callers subtract an 8-byte header, so count the 8-byte size field as well */
                boxSize -= 8;
            } else if (boxSize == 0) {
                /* box extends to the end of file; its 8-byte header is already read */
                boxSize = mFileSize - mCurrOffset + 8;
            } else if (boxSize < 8) {
                throw new ParserException("next box not large enough (boxSize = " + boxSize + ")");
            }

            // A size-0 box whose header ends at offset 508 in a 1000-byte file arrives here with
            // boxSize 500, so the caller's skip of boxSize - 8 stops exactly at the end of the
            // file.
            boxInfo = new BoxInfo();
            boxInfo.boxSize = boxSize;
            boxInfo.boxId = boxId;

            // A uuid box carries a 16-byte extended type after its header. The first four bytes of
            // that type serve as the id passed to checkUuidBox.
            if(boxId == sBoxIdUuid) {
                boxInfo.uuidBoxId = getUuidBoxId();
                boxInfo.parserConfigResult = mParserConfiguration.checkUuidBox(boxId, boxInfo.uuidBoxId);
            }
            else {
                boxInfo.parserConfigResult = mParserConfiguration.checkBox(boxId);
            }

            // 1 means skip this box and look at the next one; any other value hands the box to the
            // caller.
            if (boxInfo.parserConfigResult != 1) {
                break;
            } else {
                /* keep skipping to next box */
                if (boxId == sBoxIdUuid) {
                    skip(boxSize - 24);
                } else {
                    skip(boxSize - 8);
                }
            }
        }
        if (boxInfo.parserConfigResult == 1) {
            /* every remaining box of this level was skipped, nothing left to parse */
            boxInfo.parserConfigResult = 2;
        }

        return boxInfo;
    }

    /**
     * Reads the first four of the 16 uuid bytes as the id and discards the other twelve, which
     * leaves the stream at the start of the box payload.
     */
    private long getUuidBoxId() throws ParserException, IOException {
        long boxId = readInt32();
        skip(12);

        return boxId;
    }

    /**
     * Finds the icon for a language by chaining three lookups. The IconEntry with that
     * languageIndex gives a manager id and a table index. The MTSM box whose MTHD has that manager
     * id gives the MDST sample list, and the chosen sample gives an offset and size relative to
     * the MTSD box. Every failure, including I/O errors, yields null.
     */
    private byte[] getImageData(int key, int langNo) {
        int i, j;
        ArrayList<IconEntry> iconEntryList;
        MetadataSample metadataSample = null;
        try {
            // Any stream that is still open is closed before the file is opened again below.
            if(mStream != null) {
                mStream.close();
                mStream = null;
            }

            iconEntryList = (ArrayList<IconEntry>)mMetadataHashtable.get(key);
            if (iconEntryList == null || mMtsmList == null) {
                return null;
            }
            for (i = 0; i < iconEntryList.size(); ++i) {
                IconEntry ie = iconEntryList.get(i);
                // The first entry for this language that resolves to a sample is used. If that
                // entry's table index is out of range for a matching MTSM box, the search ends
                // with null.
                if (ie.languageIndex == langNo) {
                    for (j = 0; j < mMtsmList.size(); ++j) {
                        MtsmBox mtsm = mMtsmList.get(j);
                        if (ie.metadata_sample_manager_id == mtsm.mthd.metadata_sample_manager_id) {
                            if (ie.metadata_sample_table_index >= 0
                                    && ie.metadata_sample_table_index < mtsm.mdst.sample_list.size()) {
                                metadataSample = mtsm.mdst.sample_list.get(ie.metadata_sample_table_index);
                            } else {
                                Log.e(TAG, "did not find image for requested language");
                                return null;
                            }
                        }
                    }
                    if (metadataSample != null) {
                        break;
                    }
                }
            }
            if (metadataSample == null) {
                return null;
            } else {
                // For example, an MTSD box at offset 4000 with a sample offset of 64 and a size of
                // 2048 covers bytes 4064 to 6111, so the file must be at least 6112 bytes long.
                if (metadataSample.sampleSize < 0 || metadataSample.sampleOffset < 0
                        || mMtsdOffset + metadataSample.sampleOffset + metadataSample.sampleSize > mFileSize) {
                    Log.e(TAG, "image sample lies outside of file");
                    return null;
                }
                // A fresh stream starts at offset 0, so skipping the MTSD offset and then the
                // sample offset reaches the first image byte.
                mStream = new BufferedInputStream(new FileInputStream(mPath));
                skip(mMtsdOffset);
                skip(metadataSample.sampleOffset);
                byte[] data = new byte[metadataSample.sampleSize];
                read(data, 0, data.length);
                mStream.close();
                mStream = null;

                return data;
            }
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            return null;
        } catch (ParserException e) {
            Log.e(TAG, e.getMessage());
            return null;
        }
    }

    /**
     * Reads one byte (0 to 255, or -1 at the end of the stream) and counts it in mCurrOffset.
     */
    private int read() throws IOException {
        mCurrOffset++;

        return mStream.read();
    }

    /**
     * Loops because InputStream.read may return fewer bytes than requested.
     */
    private int read(byte buf[], int offset, int length) throws IOException,
            IndexOutOfBoundsException, ParserException {
        long nread = 0;
        int nbytes;
        while (nread < length) {
            nbytes = mStream.read(buf, offset + (int)nread, length
                    - (int)nread);
            if (nbytes == -1) {
                /* stream ended before we read requested length */
                length = (int)nread;
                return length;
            }
            nread += nbytes;
        }
        mCurrOffset += length;

        return length;
    }

    /**
     * Advances mCurrOffset first and then skips. BufferedInputStream.skip may return 0 without
     * reaching the end of the stream, so a single read is used to tell slow progress apart from
     * the end of the stream. A negative length, which a box smaller than its own header would
     * produce, is rejected.
     */
    private long skip(long length) throws IOException {
        if (length < 0) {
            throw new IOException("invalid skip length " + length);
        }

        mCurrOffset += length;

        long nSkipped = 0;
        while (nSkipped < length) {
            long n = mStream.skip(length - nSkipped);
            if (n <= 0) {
                if (mStream.read() == -1) {
                    throw new IOException("unexpected end of stream");
                }
                n = 1;
            }
            nSkipped += n;
        }

        return nSkipped;
    }

    private long readInt32() throws IOException {
        // Combines four bytes big-endian. The mask keeps the result unsigned, so bytes 80 00 00 01
        // give 2147483649 rather than a negative number.
        long value = read() << 24 | read() << 16 | read() << 8 | read();

        return value & 0xFFFFFFFFL;
    }

    private long readInt64() throws IOException {
        // Eight bytes, big-endian, with the most significant byte first.
        return (long) read() << 56 | (long) read() << 48 | (long) read() << 40 | (long) read() << 32 |
               (long) read() << 24 | read() << 16 | read() << 8  | read();
    }

    /**
     * Reads the one-byte version and the 24-bit flags that open a full box.
     */
    private FullBox parseFullBox() throws IOException {
        FullBox fb = new FullBox();

        fb.version = read();
        fb.flags = read() << 16 | read() << 8 | read();

        return fb;
    }

    /**
     * Signals a malformed box structure. The constructor turns it into IllegalArgumentException,
     * and getImageData logs it and returns null.
     */
    @SuppressWarnings("unused")
    private static class ParserException extends Exception {
        public ParserException() {
        }

        public ParserException(String msg) {
            super(msg);
        }
    }

    /**
     * Answers 0 for every box, so getNextBoxInfo hands each header to its caller and the whole
     * file is walked.
     */
    private class DefaultParserConfiguration implements SonyMetadataParserConfiguration {

        public DefaultParserConfiguration() {

        }

        @Override
        public int checkBox(long boxId) {
            /* always parse whole file */
            return 0;
        }

        @Override
        public int checkUuidBox(long boxId, long uuidBoxId) {
            /* parse whole file */
            return 0;
        }
    }

    /**
     * One box header as seen by getNextBoxInfo. uuidBoxId is set only for uuid boxes, and
     * parserConfigResult holds the configuration's answer, or 2 when every box at that level was
     * skipped.
     */
    private static class BoxInfo {
        public int parserConfigResult;
        public long boxId;
        public long boxSize;
        public long uuidBoxId;
    }

    private class FullBox
    {
        public int version;
        public int flags;
    }

    /**
     * Decodes an MTDT box: a 16-bit unit count followed by that many data units, each with a
     * 10-byte header and a payload. Titles and icon entries are collected and stored in the
     * hashtable at the end, replacing the lists from any MTDT box parsed earlier.
     */
    private class MtdtBox
    {
        public int number_of_units;
        public ArrayList<MetadataUnit> metadataUnitList;

        public MtdtBox() {
        }

        public void parse(long boxSize) throws ParserException, IOException {
            ArrayList<String> titleLanguageList = new ArrayList<String>();
            ArrayList<String> iconLanguageList = new ArrayList<String>();
            ArrayList<String> titleStringList = new ArrayList<String>();
            ArrayList<IconEntry> iconEntryList = new ArrayList<IconEntry>();

            if (boxSize <= 7) {
                throw new ParserException("not enough bytes for Mtdt box");
            }

            // Big-endian 16-bit count, from 0 to 65535.
            int number_of_units = (read()&0xff) << 8 | read();
            if (number_of_units < 0) {
                throw new ParserException("invalid number of units in Mtdt box");
            }
            metadataUnitList = new ArrayList<MetadataUnit>(number_of_units);
            for (int i = 0; i < number_of_units; ++i) {
                MetadataUnit mu = new MetadataUnit();

                // Each unit header is five big-endian 16-bit fields: size, reserved, data type,
                // language and encoding.
                int data_unit_size = (read()&0xff) << 8 | read();
                int reserved = (read()&0xff) << 8 | read();
                int data_type = (read()&0xff) << 8 | read();
                int language = (read()&0xff) << 8 | read();
                byte[] languageBytes = new byte[3];
                // The language packs three 5-bit letters, each offset by 0x60. For 0x15C7 the
                // fields are 5, 14 and 7, which gives "eng".
                languageBytes[0] = (byte)(((language>>10)&0x1f) + 0x60);
                languageBytes[1] = (byte)(((language>>5)&0x1f) + 0x60);
                languageBytes[2] = (byte)((language&0x1f) + 0x60);
                int encoding_type = (read()&0xff) << 8 | read();
                String languageString = new String(""+(char)languageBytes[0]+(char)languageBytes[1]+(char)languageBytes[2]);
                if (data_unit_size < 10) {
                    throw new ParserException("data unit size too small in Mtdt box");
                }
                // data_unit_size counts its own 10-byte header, so a unit of size 26 carries 16
                // payload bytes, which is eight UTF-16 characters.
                byte[] metadata = new byte[data_unit_size-10];
                read(metadata, 0, metadata.length);
                mu.data_unit_size = data_unit_size;
                mu.data_type = data_type;
                mu.language = languageString;
                mu.encoding_type = encoding_type;
                mu.metadata = metadata;
                metadataUnitList.add(mu);

                // Each payload is also kept raw in metadataUnitList, which TrakBox later scans for
                // track properties.
                if (encoding_type == sMtdtEncodingTypeUtf16BE) {
                    String s = new String(metadata, "UTF-16BE").trim();
                    if (data_type == sMtdtDataTypeMetadataTitle) {
                        // Only the first title per language is kept. The title and language lists
                        // grow together, so an index into one matches the other.
                        if (titleLanguageList.indexOf(languageString) == -1) {
                            titleStringList.add(s);
                            titleLanguageList.add(languageString);
                        }
                    }
                } else if (encoding_type == sMtdtEncodingTypeMetadataSample) {
                    if (data_type == sMtdtDataTypeMetadataIcon) {
                        int j;
                        int header_size;
                        int entryStartOffset;
                        int artwork_count;

                        // The icon payload layout used here is a 4-byte header size at 0, a 4-byte
                        // artwork count at 8, and then 12-byte entries starting at offset 12.
                        if (metadata.length < 12) {
                            throw new ParserException("not enough bytes for icon metadata");
                        }
                        // The language is added before its entries, so each entry's languageIndex
                        // is this language's position in iconLanguageList.
                        iconLanguageList.add(languageString);
                        header_size = (metadata[0]&0xFF)<<24 | (metadata[1]&0xFF)<<16 | (metadata[2]&0xFF)<<8 |
                                      (metadata[3]&0xFF);
                        artwork_count = (metadata[8]&0xFF)<<24 | (metadata[9]&0xFF)<<16 | (metadata[10]&0xFF)<<8 |
                                        (metadata[11]&0xFF);
                        entryStartOffset = 12;

                        for (j = 0; j < artwork_count; ++j) {
                            int k;
                            // Each entry advances 12 bytes but only its first 8 are read, so the
                            // check needs just 8. With a 36-byte payload and two artworks, the
                            // entries start at 12 and 24 and the second one ends at 32.
                            if (entryStartOffset + 8 > metadata.length) {
                                throw new ParserException("not enough bytes for icon entry");
                            }
                            IconEntry ie = new IconEntry();
                            // The manager id selects an MTSM box and the table index selects a
                            // sample in its MDST list; getImageData follows both.
                            ie.metadata_sample_manager_id = (metadata[entryStartOffset+0]&0xFF)<<24 | (metadata[entryStartOffset+1]&0xFF)<<16 |
                                                            (metadata[entryStartOffset+2]&0xFF)<<8 | (metadata[entryStartOffset+3]&0xFF);
                            ie.languageIndex = iconLanguageList.size()-1;
                            StringBuilder sb = new StringBuilder();
                            for (k = 0; k < 4; ++k) {
                                sb.append(String.format("%02X ", metadata[k+entryStartOffset]));
                            }
                            ie.metadata_sample_table_index = (metadata[entryStartOffset+4]&0xFF)<<24 | (metadata[entryStartOffset+5]&0xFF)<<16 |
                                                             (metadata[entryStartOffset+6]&0xFF)<<8 | (metadata[entryStartOffset+7]&0xFF);

                            entryStartOffset += 12;
                            iconEntryList.add(ie);
                        }
                    }
                }
            }
            mMetadataHashtable.put(KEY_HMMP_TITLE_BY_LANGUAGE, titleStringList);
            mMetadataHashtable.put(KEY_HMMP_TITLE_LANGUAGES, titleLanguageList);
            mMetadataHashtable.put(KEY_HMMP_ICON_LANGUAGES, iconLanguageList);
            mMetadataHashtable.put(KEY_HMMP_ICON_BY_LANGUAGE, iconEntryList);
        }
    }

    /**
     * Parses the payload of a uuid USMT box, whose 24-byte header getNextBoxInfo has already read.
     * MTSM children go into mMtsmList and the last MTDT child is kept.
     */
    private class UuidUsmtBox {
        public MtdtBox mtdt;

        public UuidUsmtBox() {
        }

        public void parse(long boxSize) throws ParserException, IOException {
            if (boxSize <= 11) {
                throw new ParserException("not enough bytes for uuid Usmt box");
            }
            long startOffset = mCurrOffset;

            BoxInfo boxInfo = new BoxInfo();
            // Children are read until boxSize - 24 payload bytes are consumed, and getNextBoxInfo
            // is bounded by the same end offset.
            while (mCurrOffset - startOffset < boxSize - 24) {
                boxInfo = getNextBoxInfo(startOffset + boxSize - 24);
                if (boxInfo.parserConfigResult == 2) {
                    break;
                }
                if (sBoxIdMtsm == boxInfo.boxId) {
                    if(mMtsmList == null) {
                        mMtsmList = new ArrayList<MtsmBox>();
                    }
                    MtsmBox mtsm = new MtsmBox();
                    mtsm.parse(boxInfo.boxSize);
                    mMtsmList.add(mtsm);
                } else if (sBoxIdMtdt == boxInfo.boxId) {
                    mtdt = new MtdtBox();
                    mtdt.parse(boxInfo.boxSize);
                } else {
                    skip(boxInfo.boxSize - 8);
                }
            }
            // Landing past the end means a child's size ran beyond its parent.
            if (mCurrOffset - startOffset > boxSize - 24) {
                throw new ParserException("subboxes had total size larger than Usmt box");
            }
        }
    }

    /**
     * Parses one trak box's children and then, from its USMT metadata, may record this track as
     * the default audio or subtitle track.
     */
    private class TrakBox
    {
        public TkhdBox tkhd;
        public MdiaBox mdia;
        public UuidUsmtBox uuidUsmt;
        public TrakBox() {
        }

        public void parse(long boxSize) throws ParserException, IOException {
            if (boxSize <= 7) {
                throw new ParserException("not enough bytes for trak box");
            }

            // Offset of the first payload byte. mCurrOffset minus this value is how much of the
            // box has been consumed, and it is compared against the payload length boxSize - 8.
            long startOffset = mCurrOffset;

            BoxInfo boxInfo = new BoxInfo();
            while (mCurrOffset - startOffset < boxSize - 8) {
                boxInfo = getNextBoxInfo(startOffset + boxSize - 8);
                if (boxInfo.parserConfigResult == 2) {
                    break;
                }
                if(sBoxIdUuid == boxInfo.boxId) {
                    if (sBoxIdUuidUsmt == boxInfo.uuidBoxId) {
                        uuidUsmt = new UuidUsmtBox();
                        uuidUsmt.parse(boxInfo.boxSize);
                    } else {
                        skip(boxInfo.boxSize - 24);
                    }
                } else if (sBoxIdTkhd == boxInfo.boxId) {
                    tkhd = new TkhdBox();
                    tkhd.parse(boxInfo.boxSize);
                } else if (sBoxIdMdia == boxInfo.boxId) {
                    mdia = new MdiaBox();
                    mdia.parse(boxInfo.boxSize);
                } else {
                    skip(boxInfo.boxSize - 8);
                }
            }
            if (mCurrOffset - startOffset > boxSize - 8) {
                throw new ParserException("subboxes have total size larger than trak box");
            }
            // Track properties are examined only after all children are parsed, because the checks
            // combine USMT data with tkhd and hdlr values.
            ArrayList<MetadataUnit> metadataUnitList =
                    (uuidUsmt != null && uuidUsmt.mtdt != null) ? uuidUsmt.mtdt.metadataUnitList : null;
            if (metadataUnitList != null) {
                for (int i = 0; i < metadataUnitList.size(); ++i) {
                    MetadataUnit mu = metadataUnitList.get(i);
                    if (mu.data_type == sMetadataTypeTrackProperty) {
                        if (mu.metadata.length < 8) {
                            throw new ParserException("not enough bytes for track property");
                        }
                        TrackProperty trackProperty = new TrackProperty(mu.metadata);
                        // Bit 0 of the tkhd flags is the track-enabled flag. The checks below read
                        // tkhd and mdia.hdlr, so a track with a track-property unit needs both
                        // boxes.
                        if((tkhd.flags & 1) != 0) {
                            if(trackProperty.presentation_type == sTrackTypeMain && mdia.hdlr.handler_type == sHandlerTypeAudio) {
                                // The loop stops at the first matching property. A later track
                                // that matches overwrites the stored id, so the last such track in
                                // the file wins.
                                mMetadataHashtable.put(KEY_HMMP_DEFAULT_AUDIO_TRACK, tkhd.trackId);
                                return;
                            } else if(trackProperty.presentation_type == sTrackTypeSubtitle) {
                                mMetadataHashtable.put(KEY_HMMP_DEFAULT_SUBTITLE_TRACK, tkhd.trackId);
                                return;
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Reads the first eight bytes of a track-property payload.
     */
    private class TrackProperty
    {
        public int presentation_type;
        public int track_attribute_flags;
        public int priority;
        public int reserved;

        public TrackProperty(byte[] metadata) {
            // Only the low four bits of each of the first four bytes are used, so bytes 00 00 00
            // 08 give 8, the subtitle type.
            presentation_type = ((metadata[0]&0xF)<<24) | ((metadata[1]&0xF)<<16)
                              | ((metadata[2]&0xF)<<8) | (metadata[3]&0xF);
            track_attribute_flags = metadata[4];
            priority = ((metadata[6] & 0xF) << 8) | metadata[7];
        }
    }

    /**
     * Reads the track id from a tkhd box and skips the other fields by their fixed sizes.
     */
    private class TkhdBox
    {
        public int version;
        public int flags;
        public int trackId;
        public TkhdBox() { }

        public void parse(long boxSize) throws ParserException, IOException {
            if (boxSize <= 7) {
                throw new ParserException("not enough bytes for tkhd box");
            }

            FullBox fb = parseFullBox();
            version = fb.version;
            flags = fb.flags;
            // Version 1 widens creation time, modification time and duration to 64 bits, so the
            // skips before and after the id are 8 bytes instead of 4.
            if (fb.version == 1) {
                skip(8);
                skip(8);
                trackId = (int)readInt32();
                skip(4);
                skip(8);
            }
            else {
                skip(4);
                skip(4);
                trackId = (int)readInt32();
                skip(4);
                skip(4);
            }
            // Including the version and flags, the parser consumes 84 bytes for version 0 and 96
            // for version 1 and ignores boxSize. The parent's offset therefore stays in step only
            // for a tkhd of that fixed length.
            skip(8); //reserved;
            skip(2); //layer
            skip(2); //alternate_group
            skip(2); //volume
            skip(2); //reserved;
            skip(36);//matrix[9]
            skip(4); //width
            skip(4); //height
        }
    }

    private class HdlrBox
    {
        public int handler_type;
        public HdlrBox() { }

        public void parse(long boxSize) throws ParserException, IOException {
            if (boxSize <= 7) {
                throw new ParserException("not enough bytes for hdlr box");
            }

            skip(4);
            skip(4);
            // The handler type is a four-character code compared with sHandlerTypeAudio. The 8
            // bytes skipped before it are the version, the flags and a predefined field.
            handler_type = (int)readInt32(); //handler type
            skip(12);
            // The 32 covers the 8-byte header plus the 24 bytes read above, so a 45-byte hdlr box
            // leaves a 13-byte name.
            skip(boxSize-32);//string name
        }
    }

    /**
     * Parses an mdia box only to find its hdlr child, skipping every other child.
     */
    private class MdiaBox
    {
        public HdlrBox hdlr;
        public MdiaBox() {
        }

        public void parse(long boxSize) throws ParserException, IOException {
            if (boxSize <= 7) {
                throw new ParserException("not enough bytes for mdia box");
            }

            long startOffset = mCurrOffset;

            while (mCurrOffset - startOffset < boxSize - 8) {
                BoxInfo boxInfo = getNextBoxInfo(startOffset + boxSize - 8);
                if (boxInfo.parserConfigResult == 2) {
                    break;
                }
                if (sBoxIdHdlr == boxInfo.boxId) {
                    hdlr = new HdlrBox();
                    hdlr.parse(boxInfo.boxSize);
                } else {
                    skip(boxInfo.boxSize - 8);
                }
            }
            if (mCurrOffset - startOffset > boxSize - 8) {
                throw new ParserException("subboxes had total size larger than mdia box");
            }
        }

    }

    /**
     * Parses moov children: each trak is parsed and added to mTrakList, a USMT uuid box is parsed,
     * and all other children are skipped.
     */
    private class MoovBox
    {
        /**
         * Holds the most recently parsed track.
         */
        private TrakBox trak;
        private UuidUsmtBox uuidUsmt;

        public void parse(long boxSize) throws ParserException, IOException {
            if (boxSize <= 7) {
                throw new ParserException("not enough bytes for moov box");
            }

            long startOffset = mCurrOffset;

            BoxInfo boxInfo = new BoxInfo();
            // Uses the same bounded child loop as the other container parsers, with the payload
            // length boxSize - 8.
            while (mCurrOffset - startOffset < boxSize - 8) {
                boxInfo = getNextBoxInfo(startOffset + boxSize - 8);
                if (boxInfo.parserConfigResult == 2) {
                    break;
                }
                if(sBoxIdTrak == boxInfo.boxId) {
                    if(mTrakList == null) {
                        mTrakList = new ArrayList<TrakBox>();
                    }
                    trak = new TrakBox();
                    trak.parse(boxInfo.boxSize);
                    mTrakList.add(trak);
                } else if(sBoxIdUuid == boxInfo.boxId) {
                    if (sBoxIdUuidUsmt == boxInfo.uuidBoxId) {
                        uuidUsmt = new UuidUsmtBox();
                        uuidUsmt.parse(boxInfo.boxSize);
                    } else {
                        skip(boxInfo.boxSize - 24);
                    }
                } else {
                    skip(boxInfo.boxSize - 8);
                }
            }
            if (mCurrOffset - startOffset > boxSize - 8) {
                throw new ParserException("subboxes had total size larger than moov box");
            }
        }
    }

    /**
     * One MTDT data unit with its header fields and raw payload; data_unit_size still includes the
     * 10-byte header.
     */
    private class MetadataUnit {
        public int data_unit_size;
        public int data_type;
        public int encoding_type;
        public String language;
        byte[] metadata;
    }

    /**
     * Pairs an MTHD child, which provides the manager id, with an MDST child, which provides the
     * sample table. getImageData matches icon entries against this pair.
     */
    private class MtsmBox
    {
        public MdstBox mdst;
        public MthdBox mthd;
        public MtsmBox() { }

        public void parse(long boxSize) throws ParserException, IOException {
            if (boxSize <= 7) {
                throw new ParserException("not enough bytes for Mtsm box");
            }

            long startOffset = mCurrOffset;

            BoxInfo boxInfo = new BoxInfo();
            while (mCurrOffset - startOffset < boxSize - 8) {
                boxInfo = getNextBoxInfo(startOffset + boxSize - 8);
                if (boxInfo.parserConfigResult == 2) {
                    break;
                }
                if(sBoxIdMthd == boxInfo.boxId) {
                    mthd = new MthdBox();
                    mthd.parse(boxInfo.boxSize);
                } else if (sBoxIdMdst == boxInfo.boxId) {
                    mdst = new MdstBox();
                    mdst.parse(boxInfo.boxSize);
                } else {
                    skip(boxInfo.boxSize - 8);
                }
            }
            if (mCurrOffset - startOffset > boxSize - 8) {
                throw new ParserException("subboxes had total size larger than trak box");
            }
        }

    }
    /**
     * Parses a sample table of fixed 20-byte entries: index, offset and size as 32-bit values,
     * followed by 8 skipped bytes.
     */
    private class MdstBox
    {
        public int metadata_sample_count;
        ArrayList<MetadataSample> sample_list;


        public MdstBox() { }

        public void parse(long boxSize) throws ParserException, IOException {
            if (boxSize <= 7) {
                throw new ParserException("not enough bytes for Mdst box");
            }
            skip(4); //reserved
            metadata_sample_count = (int)readInt32();

            // The 16 is the 8-byte header plus the reserved word and the count. A 56-byte box
            // therefore allows at most (56 - 16) / 20 = 2 samples.
            if (metadata_sample_count < 0 || metadata_sample_count > (boxSize - 16) / 20) {
                throw new ParserException("invalid metadata sample count in Mdst box");
            }

            // sample_list stays null when the count is zero.
            if (metadata_sample_count > 0) {
                sample_list = new ArrayList<MetadataSample>(metadata_sample_count);
            }

            for (int i = 0; i < metadata_sample_count; ++i) {
                int sampleIndex = (int)readInt32();
                int sampleOffset = (int)readInt32();
                int sampleSize = (int)readInt32();
                skip(8);
                MetadataSample ms = new MetadataSample();
                ms.sampleIndex = sampleIndex;
                ms.sampleOffset = sampleOffset;
                ms.sampleSize = sampleSize;
                sample_list.add(ms);
            }
        }
    }
    /**
     * sampleOffset is relative to the start of the MTSD uuid box, which is how getImageData
     * applies it.
     */
    private class MetadataSample {
        public int sampleIndex;
        public int sampleOffset;
        public int sampleSize;
    }

    private class MthdBox
    {
        public int metadata_sample_manager_id;
        public int creation_time;
        public int modification_time;

        public MthdBox() { }

        public void parse(long boxSize) throws ParserException, IOException {
            if (boxSize <= 7) {
                throw new ParserException("not enough bytes for Mthd box");
            }
            // The field order is 4 bytes of version and flags, two 32-bit times, the manager id,
            // and then two skipped 32-bit table fields.
            skip(4); //version and flags
            creation_time = (int)readInt32();
            modification_time = (int)readInt32();
            metadata_sample_manager_id = (int)readInt32();
            skip(4); //metadata_sample_table_offset
            skip(4); //metadata_sample_table_size
        }
    }

    /**
     * Location of one icon: the MTSM box, chosen by manager id; the sample in that box's MDST
     * list; and the icon language the entry belongs to.
     */
    private class IconEntry
    {
        public int metadata_sample_manager_id;
        public int languageIndex;
        public int metadata_sample_table_index;
        public IconEntry() {}
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Releases the stream if the object is collected while the stream is still open.
            release();
        } finally {
            super.finalize();
        }
    }

    /**
     * Unpacks a packed id into four characters, most significant byte first, so 0x6D6F6F76 becomes
     * "moov".
     */
    private String fourCCToString(long fourCC) {
        StringBuilder builder = new StringBuilder(4);
        builder.append((char)((fourCC & 0xFF000000L) >> 24));
        builder.append((char)((fourCC & 0x00FF0000L) >> 16));
        builder.append((char)((fourCC & 0x0000FF00L) >> 8));
        builder.append((char)((fourCC & 0x000000FFL)));

        return builder.toString();
    }

    /**
     * Packs four characters big-endian, so 'm', 'o', 'o', 'v' gives 0x6D6F6F76. The mask keeps the
     * value in the unsigned 32-bit range that readInt32 returns.
     */
    public static long fourCC(char chr0, char chr1, char chr2, char chr3) {
        return (chr0<<24 | chr1<<16 | chr2<<8 | chr3)&0xFFFFFFFFL;
    }

}
