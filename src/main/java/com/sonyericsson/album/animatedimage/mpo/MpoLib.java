/*
 * Parses MPO data, a series of JPEG images tied together by an MPF index, into a list of frames
 * and decodes them one at a time into a shared bitmap. beginRead copies the whole input into a
 * byte array or, once it reaches the memory limit, into a temp file from the file cache, and wraps
 * it as a seekable stream. Each continueRead call scans one JPEG by its markers and returns a
 * frame only when its image holds an MPF APP2 segment. When that segment carries an image index,
 * continueRead appends the index's non-representative entries and stops. finishRead must then size
 * the RGB_565 output bitmap before readFrame decodes into it, and close releases the stream, the
 * temp file and the frame list. Every public method other than the constructor is synchronized, so
 * calls share the scan buffer, the image buffer and the memory count one at a time.
 */
package com.sonyericsson.album.animatedimage.mpo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sonyericsson.album.animatedimage.AnimationFileCache;
import com.sonyericsson.album.animatedimage.SeekableFileStream;
import com.sonyericsson.album.animatedimage.SeekableInputStream;
import com.sonyericsson.album.animatedimage.SeekableMemoryStream;
import com.sonyericsson.album.common.util.IOUtils;
import com.sonyericsson.album.debug.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This is an own library for mpo.
 */
class MpoLib {

    /**
     * getFrameDelay returns this fixed value for any valid frame index.
     */
    private static final int DEFAULT_DELAY_MS = 33;

    /**
     * isValidSize accepts widths of 1 to 1920 and heights of 1 to 1080, so a 1920x1080 frame is
     * kept while a portrait 1080x1920 one is dropped.
     */
    private static final int MAX_BURST_WIDTH = 1920;

    private static final int MAX_BURST_HEIGHT = 1080;

    /**
     * Marks an unset slot in FrameInfo.mAddr; scanStream succeeds only when the SOI, EOI and APP2
     * slots hold something else.
     */
    private static final long INVALID_ADDRESS = -1;

    /**
     * A frame whose scan finds no SOF marker keeps this size, which isValidSize rejects.
     */
    private static final int INVALID_DIMENSION = -1;

    /**
     * The same 16 KiB array serves as the copy buffer in createTempFile and as the marker scan
     * window in scanStream, so those two must not run at once.
     */
    private static final int TEMP_BUFFER_SIZE = 16 * 1024;

    /**
     * Holds frames that had no in-memory copy; readBackFrame grows it to the largest frame length
     * seen and never shrinks it.
     */
    private byte[] mImageBuffer;

    private final byte[] mTempBuffer;

    /**
     * Playback order: scanned frames first, then entries from the MP index, which carry no
     * FrameInfo.
     */
    private final ArrayList<Frame> mFrames;

    private SeekableInputStream mDataStream;

    /**
     * Set only when beginRead spills the data to disk; close deletes it.
     */
    private File mTempFile;

    /**
     * Created by finishRead, decoded into by readFrame, and replaced when the decoder returns a
     * different bitmap.
     */
    private Bitmap mMpoImage;

    /**
     * Stays -1 until the first successful readFrame, so getLastReadFrameDelay throws before that.
     */
    private int mLastReadFrameNr = -1;

    private int mBurstWidth;

    private int mBurstHeight;

    /**
     * Counts the in-memory copy of the whole stream plus every per-frame copy; a frame copy is
     * made only while the sum stays below mMaxMemory.
     */
    private int mMemoryUsage;

    /**
     * Total byte length of the data; index entries that reach past it are marked broken.
     */
    private long mDataSize;

    /**
     * Serves both as the size at which beginRead spills to a temp file and as the budget for
     * per-frame copies.
     */
    private final int mMaxMemory;

    private final AnimationFileCache mFileCache;

    /**
     * parseInt reads any value other than BIG, UNKNOWN included, as little-endian.
     */
    private enum Endian{
            BIG, LITTLE, UNKNOWN
   }

    /**
     * Constructor.
     *
     * @param fileCache Cache used for storing data on disk.
     * @param maxMemory Max allowed memory usage.
     */
    public MpoLib(AnimationFileCache fileCache, int maxMemory) {
        mTempBuffer = new byte[TEMP_BUFFER_SIZE];
        mFrames = new ArrayList<Frame>();
        // beginRead allocates an array of this size in one step, so a negative value fails there
        // with NegativeArraySizeException.
        mMaxMemory = maxMemory;
        mFileCache = fileCache;
    }

    /**
     * Initiate parsing of a MPO stream.
     * Before using this method, please make sure to finish loading the previous
     * mpo successfully, and call the close() method on the previous mpo.
     *
     * @param stream Stream of mpo data.
     * @throws java.io.IOException If failed to initialize from given stream.
     */
    public synchronized void beginRead(InputStream stream) throws IOException {
        // Only copies the data and opens the seekable stream; no frame is parsed until
        // continueRead.
        createTempFile(stream);
    }

    /**
     * Close the lib and other resources that have been used.
     */
    public synchronized void close() {
        // close can run twice, since finalize calls it too; the exists check below keeps a second
        // call from logging a failed delete.
        if (mDataStream != null) {
            IOUtils.closeSilently(mDataStream.getInputStream());
        }

        if (mTempFile != null && mTempFile.exists()) {
            if (!mTempFile.delete()) {
                Logger.e("Failed deleting file " + mTempFile);
            }
        }
        mFrames.clear();
    }

    /**
     * Continue parsing of the MPO stream.
     *
     * @return {@code true} if a frame was read from the stream and parsing
     *         should continue, {@code false} otherwise.
     * @throws IOException If failed to continue parsing.
     */
    public synchronized boolean continueRead() throws IOException {
        boolean frameRead;
        // Scanning starts at the current stream position, which readFrameFromStream leaves just
        // after the previous image's EOI marker.
        Frame frame = readFrameFromStream(mDataStream);
        frameRead = frame != null;
        if (frameRead) {
            // A frame with a missing or oversized dimension is not kept, yet frameRead stays true
            // and parsing goes on.
            if (isValidSize(frame.mInfo.mWidth, frame.mInfo.mHeight)) {
                mFrames.add(frame);
            }
            if (frame.mInfo.mIndexFrameData != null) {
                // Starting at the current frame count skips entries already covered: with three
                // entries and one kept scanned frame, i runs from 1 to 2. Entries flagged
                // representative are left out.
                for (int i = mFrames.size(); i < frame.mInfo.mIndexFrameData.size(); i++) {
                    Frame iframe = frame.mInfo.mIndexFrameData.get(i);
                    if (!iframe.mIsRepresentative) {
                        mFrames.add(iframe);
                    }
                }
                // Returning false ends parsing, because the remaining frames come from the index
                // rather than from further scanning.
                frameRead = false;
            }
        }
        return frameRead;
    }

    /**
     * Finish the parsing of a mpo stream.
     *
     * @return {@code true} if parsing was successful, {@code false} otherwise.
     */
    public synchronized boolean finishRead() {
        // Index entries have a null mInfo, so the first frame that has one supplies the burst
        // size.
        for (Frame frame : mFrames) {
            if (frame.mInfo != null) {
                mBurstWidth = frame.mInfo.mWidth;
                mBurstHeight = frame.mInfo.mHeight;
                break;
            }
        }
        // With no usable size, this returns false and mMpoImage is left as it was, which readFrame
        // needs.
        if (isValidSize(mBurstWidth, mBurstHeight)) {
            // The existing bitmap is reused when the new burst has the same size.
            if (mMpoImage == null || mMpoImage.getWidth() != mBurstWidth
                    || mMpoImage.getHeight() != mBurstHeight) {
                // RGB_565 stores two bytes per pixel, so a 1920x1080 burst takes 4,147,200 bytes.
                mMpoImage = Bitmap.createBitmap(mBurstWidth, mBurstHeight, Bitmap.Config.RGB_565);
            }
            return true;
        }

        return false;
    }

    /**
     * Get the images height.
     *
     * @return Height in pixels.
     */
    public synchronized int getBurstHeight() {
        int result = 0;
        if (!mFrames.isEmpty()) {
            // Returns 0 until a frame is kept, otherwise the first frame's parsed height.
            result = mFrames.get(0).mInfo.mHeight;
        }
        return result;
    }

    /**
     * Get the images width.
     *
     * @return Width in pixels.
     */
    public synchronized int getBurstWidth() {
        int result = 0;
        if (!mFrames.isEmpty()) {
            result = mFrames.get(0).mInfo.mWidth;
        }
        return result;
    }

    /**
     * Get the total amount of frames in the burst.
     *
     * @return Number of frames available for reading.
     */
    public synchronized int getFrameCount() {
        return mFrames.size();
    }

    /**
     * Get the images frame delay.
     *
     * @param frameNr Frame number.
     * @return Frames delay.
     * @throws IllegalStateException If no frames have been read.
     * @throws IllegalArgumentException If frameNr is not valid.
     */
    public synchronized int getFrameDelay(int frameNr) {
        // The empty check comes first, so with no frames any index, -1 included, gives
        // IllegalStateException.
        if (mFrames.isEmpty()) {
            throw new IllegalStateException("MPO has not been read yet.");
        }

        if (frameNr < 0 || frameNr >= mFrames.size()) {
            throw new IllegalArgumentException("Invalid frame index.");
        }

        return DEFAULT_DELAY_MS;
    }

    /**
     * Get the last read bitmap.
     *
     * @return Bitmap resulting from last call to {@code readFrame}.
     */
    public synchronized Bitmap getLastReadBitmap() {
        return mMpoImage;
    }

    /**
     * Get last read frame's delay.
     *
     * @return Delay of the last read frame.
     */
    public synchronized int getLastReadFrameDelay() {
        // Once frames exist but before any readFrame, the number is -1, so this throws
        // IllegalArgumentException.
        return getFrameDelay(mLastReadFrameNr);
    }

    /**
     * Read a MPO frame, the result is returned to the internal image getLastReadBitmap.
     * This image can then be accessed via the {@link MpoLib#getLastReadBitmap()}
     * method.
     *
     * @param frameNr Frame number to read.
     * @throws java.io.IOException If failed to read MPO frame.
     */
    public synchronized void readFrame(int frameNr) throws IOException {
        // finishRead must have created mMpoImage first, as its config and the bitmap itself go to
        // the decoder.
        readFrameImage(frameNr, mMpoImage);
        // Updated only after decoding succeeds; on an IOException the previous number stays.
        mLastReadFrameNr = frameNr;
    }

    /** {@inheritDoc} **/
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Releases the stream and deletes the temp file when the caller never called close.
        close();
    }

    /**
     * With mMaxMemory 1000, a 999-byte stream stays in an exact-size array, while a stream of 1000
     * or more bytes goes to a temp file.
     */
    private void createTempFile(InputStream stream) throws IOException {
        // Keep small data in memory, spill larger data to a temp file.
        byte[] buffer = new byte[mMaxMemory];
        // A stream already at its end fails here; a zero return, as from a zero-length buffer,
        // passes.
        int size = stream.read(buffer);
        if (size < 0) {
            throw new IOException("Error while reading image data.");
        }
        int count;
        // A single read may return fewer bytes, so reading repeats until the buffer is full or a
        // read returns zero or less.
        while (size < buffer.length
                && (count = stream.read(buffer, size, buffer.length - size)) > 0) {
            size += count;
        }
        if (size == buffer.length) {
            // mTempFile is set before any write, so close can still delete the file if the copy
            // fails.
            mTempFile = mFileCache.createTempFile();
            RandomAccessFile raf = mFileCache.openTempFile(mTempFile);
            try {
                raf.write(buffer);
                int read;
                do {
                    // The rest of the stream is copied through mTempBuffer in chunks of up to 16
                    // KiB.
                    read = stream.read(mTempBuffer);
                    if (read > 0) {
                        raf.write(mTempBuffer, 0, read);
                    }
                } while (read > 0);
                // Records the total length and rewinds, so parsing starts at the first byte.
                mDataSize = raf.length();
                raf.seek(0);
            } catch (IOException e) {
                try {
                    raf.close();
                } catch (IOException ignored) {
                    // Keep the original error.
                }
                throw e;
            }
            mDataStream = new SeekableFileStream(raf);
        } else {
            // Copying into an exact-size array makes the stored length equal the bytes read and
            // lets the full-size buffer be freed.
            byte[] realBuffer = new byte[size];
            System.arraycopy(buffer, 0, realBuffer, 0, size);
            mDataStream = new SeekableMemoryStream(realBuffer);
            mDataSize = size;
            // Charged against the budget, so per-frame copies in readFrameFromStream can use only
            // what is left.
            mMemoryUsage += size;
        }
    }

    /**
     * Returns 0 when the n bytes from each offset all match; otherwise the sign follows the first
     * differing pair, compared as signed bytes. Callers only test for 0 and check the s1 range
     * with fits first.
     */
    private int memcmp(byte[] s1, int s1offset, byte[] s2, int s2Offset, int n) {
        for (int i = 0; i < n; i++) {
            byte ps1 = s1[i + s1offset];
            byte ps2 = s2[i + s2Offset];
            if ((ps1 >= 0 && ps2 >= 0) || (ps1 < 0 && ps2 < 0)) {
                int rslt = ps1 - ps2;
                if (rslt != 0)
                    return rslt;
            } else if (ps1 < 0 && ps2 >= 0)
                return -1;
            else if (ps1 >= 0 && ps2 < 0)
                return 1;
        }
        return 0;
    }

    /**
     * True when len bytes from start end at or before limit; comparing with limit - start keeps a
     * large start + len from overflowing. For example, fits(20, 16, 4) is true and fits(20, 17, 4)
     * is false.
     */
    private static boolean fits(int limit, int start, int len) {
        return start >= 0 && len >= 0 && len <= limit - start;
    }

    /**
     * Joins len unsigned bytes, up to four for an int. For the bytes 0x01 0x02, BIG gives 258 and
     * any other order gives 513; four bytes whose most significant byte is 0x80 or more give a
     * negative result.
     */
    private int parseInt(byte[] src, int start, int len, Endian endian){
        int result = 0;
        if(endian == Endian.BIG){
            int pos = 0;
            for(int i=0; i < len; i++){
                pos = (len - 1 - i)*8;
                result |= ((src[start+i] & 0xff) << pos);
            }
        } else {
            for(int i=0; i < len; i++){
                result |= ((src[start+i] & 0xff) << i*8);
            }
        }
        return result;
    }

    /**
     * Window state for scanStream: mBuffer holds mInBuffer valid bytes and mPosition is the
     * cursor. mFileOffset is the offset of mBuffer[0] from where the scan began, so
     * getCurrentFilePos gives the cursor's offset. mToSkip holds bytes to skip on the next refill,
     * and mTotal counts every byte read.
     */
    protected static class ParserInfo{
        final byte[] mBuffer;
        int mInBuffer;
        int mPosition;
        int mToSkip;
        int mFileOffset;
        int mTotal;

        ParserInfo(byte[] buffer){
            mBuffer = buffer;
        }

        int getLeftInBuffer(){
            return mInBuffer - mPosition;
        }

        int getCurrentFilePos(){
            return mFileOffset + mPosition;
        }
    }

    /**
     * Performs a pending skip or refills the window, returning false at stream end.
     */
    private boolean read(InputStream in, ParserInfo parser) throws IOException {
        int left = parser.getLeftInBuffer();
        if(parser.mToSkip > 0){
            // The skip ends inside the buffered bytes, so only the cursor moves: with 100 bytes
            // left and a skip of 30, the position advances by 30.
            if(parser.mToSkip < left){
                parser.mPosition += parser.mToSkip;
                parser.mToSkip = 0;
                return true;
            } else {
                // Otherwise the whole buffer is dropped, mFileOffset moves past it, and the unread
                // bytes count against the skip.
                parser.mFileOffset += parser.mInBuffer;
                parser.mInBuffer = parser.mPosition = 0;
                parser.mToSkip -= left;
                while(parser.mToSkip > 0){
                    int read = in.read(parser.mBuffer, parser.mInBuffer, parser.mBuffer.length-parser.mInBuffer);
                    if(read < 0)
                        return false;
                    // A chunk reaching past the skip is kept with the cursor just after the
                    // skipped bytes: with 500 left to skip and 16384 read, mInBuffer is 16384 and
                    // the position is 500. A chunk that exactly ends the skip leaves an empty
                    // window, and the next call reads fresh data.
                    if(read > parser.mToSkip){
                        parser.mInBuffer = read;
                        parser.mPosition = parser.mToSkip;
                        parser.mToSkip = 0;
                    } else {
                        parser.mToSkip -= read;
                        parser.mFileOffset += read;
                    }
                    parser.mTotal += read;
                }
                return true;
            }
        } else {
            if(left > 0){
                // The unscanned tail, such as a marker waiting for more bytes, moves to the front,
                // and mFileOffset advances by the dropped bytes so getCurrentFilePos stays right;
                // parser.mBuffer is mTempBuffer here.
                System.arraycopy(mTempBuffer, parser.mPosition, mTempBuffer, 0, left);
                parser.mFileOffset += parser.mPosition;
                parser.mInBuffer = left;
            } else {
                parser.mFileOffset += parser.mInBuffer;
                parser.mInBuffer = 0;
            }
            parser.mPosition = 0;
            // When the kept tail already fills the buffer, zero bytes are requested, the read
            // returns 0 and the scan ends.
            int read  = in.read(parser.mBuffer, parser.mInBuffer, parser.mBuffer.length-parser.mInBuffer);
            if(read > 0){
                parser.mInBuffer += read;
                parser.mTotal += read;
                return true;
            } else
                return false;
        }
    }

    /**
     * Returns the shared buffer, which may be longer than the frame, and whose contents hold only
     * until the next call.
     */
    private byte[] readBackFrame(Frame frameInfo) throws IOException {
        if (mImageBuffer == null || mImageBuffer.length < frameInfo.mDataLength) {
            mImageBuffer = new byte[frameInfo.mDataLength];
        }
        if (readBackFrameDataFromStream(frameInfo, mImageBuffer)) {
            return mImageBuffer;
        }
        throw new IOException("Failed reading frame.");
    }

    /**
     * Addresses from the scan are relative to streamPos, so they are added to it before each seek.
     */
    private Frame readFrameFromStream(SeekableInputStream stream) throws IOException {
        byte[] data;
        long streamPos = mDataStream.getFilePointer();
        FrameInfo frameInfo = new FrameInfo();
        if (scanStream(stream, frameInfo)) {
            // Covers SOI through the two-byte EOI marker: with SOI at 0 and EOI at 998, the frame
            // is 1000 bytes.
            int dataLength = (int)(frameInfo.mAddr[FrameInfo.ADDR_EOI] - frameInfo.mAddr[FrameInfo.ADDR_SOI] + 2);
            data = null;
            // A copy is made only while the total stays strictly below mMaxMemory; otherwise mData
            // stays null and readFrameImage reads the frame back from the stream.
            if (mMemoryUsage + dataLength < mMaxMemory) {
                data = new byte[dataLength];
            }
            if (data != null) {
                // Data fits in memory.
                mDataStream.seek(frameInfo.mAddr[FrameInfo.ADDR_SOI] + streamPos);
                // A single read shorter than dataLength drops the copy instead of retrying, and no
                // memory is charged.
                if (mDataStream.getInputStream().read(data) == dataLength) {
                    mMemoryUsage += dataLength;
                }else {
                    data = null;
                }
            }

            Frame frameData = new Frame();
            frameData.mDataLength = dataLength;
            frameData.mInfo = frameInfo;
            // readBackFrameDataFromStream seeks to this scan start position.
            frameData.mStreamPosition = streamPos;
            frameData.mData = data;

            // The parser reads ahead in 16 KiB chunks, so the stream is already past EOI; seeking
            // to just after it lets the next continueRead begin at the following image.
            mDataStream.seek(streamPos + frameInfo.mAddr[FrameInfo.ADDR_EOI] + 2);

            return frameData;
        }
        return null;
    }

    private void readFrameImage(int frameNo, Bitmap inBitmap) throws IOException {
        Frame frameData = mFrames.get(frameNo);
        byte[] jpegData = frameData.mData;

        // A frame marked broken, from a bad index entry or an earlier failed decode, fails here
        // without reading any data.
        if (frameData.mIsBroken) {
            throw new IOException("Frame no " + frameNo + " is broken, skipping.");
        }

        if (jpegData == null) {
            jpegData = readBackFrame(frameData);
        }

        if (jpegData != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Passing mMpoImage as inBitmap with its own config lets the decoder reuse its pixels;
            // the catch below sends an IllegalArgumentException down the same broken-frame path as
            // a null result.
            options.inPreferredConfig = inBitmap.getConfig();
            options.inBitmap = inBitmap;
            Bitmap outBitmap = null;
            try {
                outBitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);
            } catch (IllegalArgumentException e) {
                Logger.d("BitmapFactory failed to decode byte array: " + e);
            }
            if (outBitmap == null) {
                // Mark the frame as broken, so we don't try to decode it again.
                frameData.mIsBroken = true;
                throw new IOException("Frame no " + frameNo + " is broken, skipping.");
            }
            // When the decoder returns a new bitmap, it becomes the output, so getLastReadBitmap
            // shows the decoded frame.
            if (outBitmap != inBitmap) {
                Logger.d("Could not use inBitmap when decoding.");
                mMpoImage = outBitmap;
            }
        }
    }

    /**
     * The frame is read with a single read call from its recorded position; a short read returns
     * false.
     */
    private boolean readBackFrameDataFromStream(Frame frameInfo, byte[] buffer) throws IOException {
        mDataStream.seek(frameInfo.mStreamPosition);
        int dataLength = frameInfo.mDataLength;
        if (dataLength > buffer.length) {
            throw new IllegalArgumentException("The given buffer is too small.");
        }
        int read = mDataStream.getInputStream().read(buffer, 0, dataLength);
        return read == dataLength;
    }

    /**
     * Walks the stream from its current position looking for 0xFF bytes, following one JPEG from
     * SOI to EOI. Along the way it records the SOI, EOI and APP0 to APP3 positions, the first SOF
     * size and any MPF index in APP2. It returns true only if SOI, EOI and an APP2 were found and
     * the last APP2 checked inside the image carried the MPF identifier.
     */
    private boolean scanStream(SeekableInputStream stream, FrameInfo frameInfo)
            throws IOException {
        // The MPF identifier is expected at marker + 4 of APP2, and le or be, the two byte-order
        // headers, at marker + 8.
        byte[] mpf = new byte[]{
                0x4d, 0x50, 0x46, 0x00
        };
        byte[] le = new byte[] { 0x49, 0x49, 0x2a, 0x00 };
        byte[] be = new byte[] { 0x4d, 0x4d, 0x00, 0x2a };
        Arrays.fill(frameInfo.mAddr, INVALID_ADDRESS);
        frameInfo.mWidth = frameInfo.mHeight = INVALID_DIMENSION;
        ParserInfo parser = new ParserInfo(mTempBuffer);
        Endian endianness = Endian.UNKNOWN;
        InputStream in = stream.getInputStream();
        boolean done = false, isMpf = false;
        // Depth is 0 before SOI and 1 inside the image; it only ever steps from 0 to 1, so a later
        // SOI inside the image moves the recorded start.
        int depth = 0;
        boolean foundSize = false;

        // The loop ends at stream end or after done is set; read runs before done is tested, so
        // one extra refill follows EOI.
        while (read(in, parser) && !done) {
            // sync is set when the window can't progress: more bytes are needed, a skip is queued,
            // or the image has ended. It breaks the marker loop so the outer loop refills.
            boolean sync = false;
            while (search(parser, (byte) 0xff)) {
                // The marker's second byte is needed; a lone trailing 0xFF stays at the cursor and
                // is moved to the front on refill.
                if(parser.getLeftInBuffer() > 1){
                    // The byte widens to a signed int, so the cases use (byte) casts to compare
                    // the same negative values.
                    int jpegType = parser.mBuffer[parser.mPosition+1];
                    switch(jpegType){

                    case (byte) 0xd8:
                        if (depth == 0)
                            depth++;
                        if(depth == 1){
                            // foundSize is reset so the SOF after this SOI supplies the size.
                            frameInfo.mAddr[FrameInfo.ADDR_SOI] = parser.getCurrentFilePos();
                            foundSize = false;
                        }
                        parser.mPosition += 2;
                        break;

                    // The first EOI at depth 1 ends the image; an EOI seen before any SOI is
                    // passed over.
                    case (byte) 0xd9:
                        if (depth == 1 || depth == 2) {
                            depth--;
                            if (depth == 0) {
                                frameInfo.mAddr[FrameInfo.ADDR_EOI] = parser.getCurrentFilePos();
                                done = true;
                                sync = true;
                            }
                        }
                        parser.mPosition += 2;
                        break;

                    case (byte) 0xc0:
                    case (byte) 0xc1:
                    case (byte) 0xc2:
                    case (byte) 0xc3:
                        if (depth == 1 && !foundSize ) {
                            // SOF needs 9 bytes from the marker: 2 for the marker, 2 for the
                            // length, 1 for precision, 2 for height and 2 for width. With fewer,
                            // the window refills first.
                            if(parser.getLeftInBuffer() < 9) {
                                sync = true;
                                break;
                            }
                            // Height at marker + 5 and width at + 7 are big-endian; the bytes 0x04
                            // 0x38 give 1080.
                            frameInfo.mHeight = parseInt(parser.mBuffer, parser.mPosition+5, 2, Endian.BIG);
                            frameInfo.mWidth = parseInt(mTempBuffer, parser.mPosition+7, 2, Endian.BIG);
                            // The remaining SOF bytes are scanned as ordinary data.
                            parser.mPosition+= 7;
                            foundSize = true;
                        } else parser.mPosition+=2;
                        break;

                    case (byte) 0xe0:
                        if (depth == 1)
                            frameInfo.mAddr[FrameInfo.ADDR_APP0] = parser.getCurrentFilePos();
                        parser.mPosition+=2;
                        break;

                    case (byte) 0xe1:
                        if (depth == 1){
                            frameInfo.mAddr[FrameInfo.ADDR_APP1] = parser.getCurrentFilePos();
                            if(parser.getLeftInBuffer() >= 4){
                                // Queues a skip of the whole APP1 segment, 2 marker bytes plus the
                                // length field's value, so 0xFF bytes in its payload are not taken
                                // as markers. With fewer than 4 bytes left, no skip is queued and
                                // the refill brings the marker back with its length.
                                parser.mToSkip = parseInt(parser.mBuffer, parser.mPosition+2, 2, Endian.BIG)+2;
                            }
                            sync = true;
                            break;
                        }
                        parser.mPosition+=2;
                        break;

                    case (byte) 0xe2:
                        if (depth == 1) {
                            frameInfo.mAddr[FrameInfo.ADDR_APP2] = parser.getCurrentFilePos();
                            if (parser.getLeftInBuffer() >= 4){
                                // len counts its own two bytes but not the marker. The segment is
                                // parsed only when the window holds len bytes from the marker, and
                                // segmentEnd caps every read at the segment end, marker + len + 2,
                                // or the window end.
                                int len = parseInt(parser.mBuffer, parser.mPosition+2, 2, Endian.BIG);
                                if(parser.getLeftInBuffer() >= len){
                                    int segmentEnd = parser.mPosition
                                            + Math.min(len + 2, parser.getLeftInBuffer());
                                    // isMpf reflects only the latest APP2 inside the image.
                                    if(fits(segmentEnd, parser.mPosition+4, 4)
                                            && memcmp(parser.mBuffer, parser.mPosition+4, mpf, 0, 4) == 0){
                                        isMpf = true;
                                    } else isMpf = false;
                                    if (isMpf) {
                                        // When neither header matches, endianness keeps its
                                        // previous value, and UNKNOWN reads as little-endian.
                                        if (fits(segmentEnd, parser.mPosition+8, 4)) {
                                            if (memcmp(parser.mBuffer, parser.mPosition+8, le, 0, 4) == 0) {
                                                endianness = Endian.LITTLE;
                                            } else if (memcmp(parser.mBuffer, parser.mPosition+8, be, 0, 4) == 0) {
                                                endianness = Endian.BIG;
                                            }
                                        }
                                        //8+4+4 =16
                                        int numEntries = 0;
                                        // A missing count leaves 0 entries, so no index is read.
                                        if (fits(segmentEnd, parser.mPosition+16, 2)) {
                                            numEntries = parseInt(parser.mBuffer, parser.mPosition+16, 2, endianness);
                                        }
                                        int nImages = 0, offset = 0;
                                        for (int i = 0; i < numEntries; i++) {
                                            // The 12-byte entries follow the two-byte count at +
                                            // 16, so entry i sits at 18 + 12i, and entry 2 at 42.
                                            int pos = 6 + 12 + 12*i;
                                            if (!fits(segmentEnd, parser.mPosition+pos, 12)) {
                                                break;
                                            }
                                            // For tag 0xb002, the count at + 4 is the byte size of
                                            // the entry list, and dividing by 16 gives entries (48
                                            // gives 3); the value at + 8 is its offset. A later
                                            // matching tag overwrites an earlier one.
                                            if (parseInt(parser.mBuffer, parser.mPosition+pos, 2, endianness) == 0xb002) {
                                                nImages = parseInt(parser.mBuffer, parser.mPosition+pos+4, 4, endianness) / 16;
                                                int offs = parseInt(parser.mBuffer, parser.mPosition+pos+8, 4, endianness);
                                                // Offsets are relative to the TIFF header.
                                                offset = parser.mPosition + 8 + offs;
                                            }
                                        }
                                        if (nImages > 0 && offset > 0) {
                                            frameInfo.mIndexFrameData = new ArrayList<Frame>();
                                            for (int i = 0; i < nImages; i++) {
                                                // Each 16-byte entry holds attribute, size and
                                                // offset at 0, 4 and 8; its last 4 bytes are not
                                                // read.
                                                int indexOffset = offset + i * 16;
                                                if (!fits(segmentEnd, indexOffset, 16)) {
                                                    break;
                                                }
                                                int attr = parseInt(parser.mBuffer, indexOffset, 4, endianness);
                                                int imageLength = parseInt(parser.mBuffer, indexOffset+4, 4, endianness);
                                                int pos = parseInt(parser.mBuffer, indexOffset+8, 4, endianness);
                                                // An offset of 0 stays 0; any other offset is
                                                // shifted by the marker position plus 8 (2 marker, 2
                                                // length, 4 identifier), so a marker at 20 with
                                                // offset 5000 gives 5028.
                                                if (pos > 0)
                                                    pos += parser.getCurrentFilePos() + 8;
                                                Frame data =
                                                        new Frame(pos, imageLength, ((attr & 0x20000000) == 0x20000000));
                                                // Broken entries are still added, so list positions
                                                // follow the index, and readFrameImage throws for
                                                // them. The long cast keeps pos + imageLength from
                                                // overflowing: with mDataSize 10000, pos 9000 and
                                                // length 2000 the entry is broken.
                                                if (pos < 0 || imageLength <= 0
                                                        || (long) pos + imageLength > mDataSize) {
                                                    data.mIsBroken = true;
                                                }
                                                frameInfo.mIndexFrameData.add(data);
                                            }
                                        }
                                    }
                                    parser.mPosition+=len;
                                    break;

                                } else
                                if(parser.mBuffer.length < len){
                                    parser.mToSkip = len;
                                }
                            }
                            sync = true;
                            break;
                        } else
                            parser.mPosition+=2;
                        break;
                    case (byte) 0xe3:
                        if (depth == 1)
                            frameInfo.mAddr[FrameInfo.ADDR_APP3] = parser.getCurrentFilePos();
                        parser.mPosition+=2;
                        break;
                    default:
                        // Any other byte after 0xFF, such as another marker or a stuffed 0x00,
                        // moves the cursor by one so the search continues from the next byte.
                        parser.mPosition++;
                        break;
                    }// switch
                } else sync = true;
                if (sync) {
                    break;
                }
            }
        }

        return (frameInfo.mAddr[FrameInfo.ADDR_SOI] != INVALID_ADDRESS &&
                frameInfo.mAddr[FrameInfo.ADDR_EOI] != INVALID_ADDRESS &&
                frameInfo.mAddr[FrameInfo.ADDR_APP2] != INVALID_ADDRESS &&
                isMpf);
    }

    /**
     * Moves the cursor to the next matching byte; on false the cursor sits at mInBuffer, so the
     * next refill keeps nothing.
     */
    private boolean search(ParserInfo parser, byte match){
        while(parser.mPosition < parser.mInBuffer) {
            if(parser.mBuffer[parser.mPosition] == match)
                return true;
            parser.mPosition++;
        }
        return false;
    }

    private boolean isValidSize(int width, int height) {
        return (width > 0 && width <= MAX_BURST_WIDTH)
                && (height > 0 && height <= MAX_BURST_HEIGHT);
    }

    /**
     * A scanned frame has mInfo set and mStreamPosition at its scan start; an index frame has a
     * null mInfo and the position computed from its entry.
     */
    private static class Frame {
        public FrameInfo mInfo;
        /**
         * In-memory copy of the JPEG bytes, or null when they must be read back from the stream.
         */
        public byte[] mData;
        public long mStreamPosition;
        public int mDataLength;
        /**
         * Set for a bad index entry or a failed decode and never cleared, so the frame keeps
         * failing fast.
         */
        public boolean mIsBroken;
        public boolean mIsRepresentative;

        public Frame() {
        }

        public Frame(long position, int length, boolean representative) {
            mStreamPosition = position;
            mDataLength = length;
            mIsRepresentative = representative;
        }
    }

    /**
     * Addresses are offsets from where the scan began; mIndexFrameData stays null unless the MPF
     * segment gave a positive entry count and offset.
     */
    private static class FrameInfo {
        public final long[] mAddr;
        public int mWidth;
        public int mHeight;
        public List<Frame> mIndexFrameData;

        public static final int ADDR_SOI = 0;

        public static final int ADDR_EOI = 1;

        public static final int ADDR_APP0 = 2;

        public static final int ADDR_APP1 = 3;

        public static final int ADDR_APP2 = 4;

        public static final int ADDR_APP3 = 5;

        private static final int ADDR_SIZE = 6;

        public FrameInfo() {
            mAddr = new long[ADDR_SIZE];
            Arrays.fill(mAddr, INVALID_ADDRESS);
        }
    }
}
