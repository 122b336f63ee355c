package com.sonyericsson.album.animatedimage.gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import com.sonyericsson.album.animatedimage.AnimationFileCache;
import com.sonyericsson.album.animatedimage.SeekableFileStream;
import com.sonyericsson.album.animatedimage.SeekableInputStream;
import com.sonyericsson.album.animatedimage.SeekableMemoryStream;
import com.sonyericsson.album.debug.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

class GifLib {

    private static final int TERMINATE_RECORD_TYPE = 4;

    private static final int IMAGE_DESC_RECORD_TYPE = 2;

    private static final int EXTENSION_RECORD_TYPE = 3;

    private static final int FRAME_HEADER_SIZE = 6;

    private static final int DEFAULT_DELAY_MS = 100;

    private static final int COLORMAP_SIZE = 769;

    private static final int COLORMAP_NUM_COLORS = 256 * 3;

    private static final byte GRAPHICS_CONTROL_EXT = (byte)0xf9;

    private static final int GRAPHICS_CONTROL_EXT_SIZE = 5;

    private static final int TEMP_BUFFER_SIZE = 16384;

    private static final int ANY_DISPOSAL = 0;

    private static final int LEAVE_IN_PLACE = 1;

    private static final int RESTORE_TO_BACKGROUND = 2;

    private static final int RESTORE_TO_PREV = 3;

    private static final int ALTERNATE_RESTORE_TO_PREV = 4;

    private final byte[] mTempBuffer = new byte[TEMP_BUFFER_SIZE];

    private final ArrayList<Frame> mFrames = new ArrayList<Frame>();

    private final ImageHeader mGlobal = new ImageHeader();

    private int mMemoryUsage;

    private final int mMaxMemory;

    private File mTempFile;

    private SeekableInputStream mDataStream;

    private final AnimationFileCache mFileCache;

    private long mAddress;

    private Bitmap mGifImage;

    private Canvas mGifImageCanvas;

    private int mCurrentFrame;

    private Bitmap mGifImagePrev;

    private Canvas mGifImagePrevCanvas;

    private byte[] mImageBuffer;

    /**
     * Construct a GifLib which can be used to animate a gif.
     * @param fileCache Cache for temporary animated image files.
     * @param maxMemory The number of bytes which the GIF data is allowed to use.
     */
    public GifLib(AnimationFileCache fileCache, int maxMemory) {
        mMaxMemory = maxMemory;
        mFileCache = fileCache;
    }

    /**
     * Begin opening a gif for reading. This method makes the initial part of reading the GIF
     * file, which consists of reading the global header.
     * This method should not be called more than once before the file is closed.
     * @param is Stream to read the GIF data from.
     * @throws IOException if parsing the GIF-file failed.
     */
    public synchronized void beginRead(InputStream is) throws IOException {
        createTempFile(is);
        mAddress = open(mDataStream.getInputStream());
    }

    private void createTempFile(InputStream is) throws IOException {
        byte[] mem;
        try {
            mem = new byte[mMaxMemory];
        } catch (java.lang.OutOfMemoryError e) {
            throw new IOException(e);
        }
        int firstReadLen = is.read(mem);
        if (firstReadLen < 0) {
            throw new IOException("Error while reading image data.");
        }
        while (firstReadLen < mem.length) {
            int readLen = is.read(mem, firstReadLen, mem.length - firstReadLen);
            if (readLen < 0) {
                break;
            }
            firstReadLen += readLen;
        }
        if (firstReadLen == mem.length) {
            mTempFile = mFileCache.createTempFile();
            RandomAccessFile raf = mFileCache.openTempFile(mTempFile);
            try {
                raf.write(mem);
                int len;
                do {
                    len = is.read(mTempBuffer);
                    if (len > 0) {
                        raf.write(mTempBuffer, 0, len);
                    }
                } while (len > 0);
                raf.seek(0);
            } catch (IOException e) {
                raf.close();
                throw e;
            }
            mDataStream = new SeekableFileStream(raf);
        } else {
            byte[] memCopy = new byte[firstReadLen];
            System.arraycopy(mem, 0, memCopy, 0, firstReadLen);
            mDataStream = new SeekableMemoryStream(memCopy);
            mMemoryUsage += firstReadLen;
        }
    }

    /**
     * Read the next frame from the stream, given a {@code InputStream} that was passed into
     * {@code beginRead}.
     * This method will continue where the previous {@code continueRead} call left off.
     * @return true if a frame was read, otherwise false.
     * @throws IOException if reading the next frame failed.
     */
    public synchronized boolean continueRead() throws IOException {
        Frame frame = readFrameFromStream(mDataStream.getInputStream(), mAddress);
        boolean readOk = frame != null;
        if (readOk) {
            mFrames.add(frame);
        }
        return readOk;
    }

    /**
     * Finishes reading a GIF file.
     * @return true if the reading was successful, or false if it failed.
     */
    public synchronized boolean finishRead() {
        return !mFrames.isEmpty();
    }

    /**
     * Width of the gif.
     * @return The gif width.
     */
    public synchronized int getWidth() {
        return mGlobal.mWidth;
    }

    /**
     * Height of the gif.
     * @return The gif height.
     */
    public synchronized int getHeight() {
        return mGlobal.mHeight;
    }

    /**
     * Closes and releases the gif data and the native lib memory.
     * It is safe to call close more than once.
     */
    public synchronized void close() {
        if (mDataStream != null) {
            try {
                mDataStream.getInputStream().close();
            } catch (IOException e) {
                Logger.e("Failed closing file.", e);
            }
        }
        if (mTempFile != null) {
            if (!mTempFile.delete()) {
                Logger.e("Failed deleting file " + mTempFile);
            }
        }
        mFrames.clear();
        if (mAddress != 0) {
            GifLibNative.close(mAddress);
            mAddress = 0;
        }
    }

    /**
     * Decodes the next frame and stores it in the working buffer.
     * @return true if the animation wrapped around to the first frame again.
     * @throws IOException if reading the next frame failed.
     */
    public synchronized boolean readNextFrame() throws IOException {
        mCurrentFrame++;
        boolean looped = false;
        if (mCurrentFrame >= mFrames.size()) {
            mCurrentFrame = 0;
            looped = true;
        }
        if (mCurrentFrame == 0) {
            // A negative frame index clears the whole canvas
            setBackground(-1, mGifImageCanvas);
            setBackground(-1, mGifImagePrevCanvas);
        }
        int lastDisposal = -1;
        if (mCurrentFrame > 0) {
            lastDisposal = mFrames.get(mCurrentFrame - 1).mGraphicsControl.mDisposal;
            if (lastDisposal == ALTERNATE_RESTORE_TO_PREV) {
                lastDisposal = RESTORE_TO_PREV;
            }
            if (lastDisposal == ANY_DISPOSAL) {
                lastDisposal = LEAVE_IN_PLACE;
            }
        }
        if (lastDisposal == RESTORE_TO_PREV) {
            if ((mCurrentFrame - 2) >= 0) {
                mGifImageCanvas.drawBitmap(mGifImagePrev, 0, 0, null);
            }
        } else if (lastDisposal == RESTORE_TO_BACKGROUND) {
            setBackground(mCurrentFrame - 1, mGifImageCanvas);
        } else if (lastDisposal == LEAVE_IN_PLACE) {
            mGifImagePrevCanvas.drawBitmap(mGifImage, 0, 0, null);
        }

        boolean transparency = mFrames.get(mCurrentFrame).mGraphicsControl.mTransparency;
        readFrameImage(mCurrentFrame, mGifImage, transparency);
        return looped;
    }

    /**
     * Gets the number of frames in the Gif. If the Gif has not been read yet, this returns 0.
     * @return Number of frames.
     */
    public synchronized int getFrameCount() {
        return mFrames.size();
    }

    /**
     * Gets the bitmap that was filled by the most recent call to {@link #readNextFrame()} .
     * @return The filled bitmap.
     */
    public synchronized Bitmap getCurrentFrame() {
        return mGifImage;
    }

    /**
     * Get the index of the most recently decoded frame.
     * @return The frame index.
     */
    public synchronized int getCurrentFrameIndex() {
        return mCurrentFrame;
    }

    /**
     * Get the time e.g. delay, before the specified frame should be shown to the user.
     * @param frame Index of frame.
     * @return The delay, in milliseconds.
     */
    public synchronized int getFrameDelay(int frame) {
        if (mFrames.isEmpty()) {
            throw new IllegalStateException("Gif has not been read yet.");
        }
        if (frame < 0 || frame >= mFrames.size()) {
            throw new IllegalArgumentException("Invalid frame index.");
        }
        GraphicsControlExt graphicsControl = mFrames.get(frame).mGraphicsControl;
        return graphicsControl != null ? graphicsControl.mDelay : 0;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        close();
    }

    private long open(InputStream is) throws IOException {
        long gifGlobalHeader = openAndReadGlobalHeader(is, mGlobal);

        mCurrentFrame = -1;

        if (mGifImage == null
                || mGifImage.getWidth() != mGlobal.mWidth
                || mGifImage.getHeight() != mGlobal.mHeight) {
            try {
                mGifImage = Bitmap.createBitmap(mGlobal.mWidth, mGlobal.mHeight,
                        Bitmap.Config.ARGB_8888);
                mGifImagePrev =
                        Bitmap.createBitmap(mGlobal.mWidth, mGlobal.mHeight,
                                Bitmap.Config.ARGB_8888);
            } catch (java.lang.OutOfMemoryError e) {
                throw new IOException(e);
            }
            mGifImageCanvas = new Canvas(mGifImage);
            mGifImagePrevCanvas = new Canvas(mGifImagePrev);
        }

        return gifGlobalHeader;
    }

    private byte[] readBackFrame(Frame frame) throws IOException {
        if (mImageBuffer == null || mImageBuffer.length < frame.mDataLength) {
            mImageBuffer = new byte[frame.mDataLength];
        }
        if (!readBackFrameDataFromStream(frame, mAddress, mImageBuffer)) {
            throw new IOException("Failed reading frame.");
        }
        return mImageBuffer;
    }

    private void setBackground(int frame, Canvas canvas) {
        int color = Color.TRANSPARENT;
        Rect rect = null;
        if (frame >= 0) {
            FrameHeader frameHeader = mFrames.get(frame).mHeader;
            rect = frameHeader.mRect;
            if (!mFrames.get(frame).mGraphicsControl.mTransparency) {

                byte[] colorMap = frameHeader.mColorMap;
                if (frameHeader.mColorMap == null) {
                    colorMap = mGlobal.mColorMap;
                }

                if (colorMap != null) {
                    color = mFrames.get(frame).mGraphicsControl.mTransparentColorIndex;
                    if (color < 0 || color >= colorMap.length - 1) {
                        color = mGlobal.mBackgroundColorIndex;
                    }
                    color = getColorFromCmap(colorMap, color);
                }
            }
        }
        canvas.save();
        if (rect != null) {
            canvas.clipRect(rect);
        }
        canvas.drawColor(color, PorterDuff.Mode.SRC);
        canvas.restore();
    }

    private int getColorFromCmap(byte[] colorMap, int index) {
        int offset = 1 + index * 3;
        int red = colorMap[offset + 0] & 0xff;
        int green = colorMap[offset + 1] & 0xff;
        int blue = colorMap[offset + 2] & 0xff;
        int color = 255 << 24 | (red << 16) | (green << 8) | blue;
        return color;
    }

    private void readFrameImage(int frame, Bitmap gifImage, boolean transparency)
            throws IOException {
        Frame frameHeader = mFrames.get(frame);
        FrameHeader frameInfo = frameHeader.mHeader;
        GraphicsControlExt graphicsControl = frameHeader.mGraphicsControl;
        Rect rect = frameInfo.mRect;

        byte[] colorMap = frameHeader.mHeader.mColorMap;
        if (colorMap == null) {
            colorMap = mGlobal.mColorMap;
        }

        int ok = -1;
        byte[] data = frameHeader.mData;
        if (data == null) {
            data = readBackFrame(frameHeader);
        }

        if (data != null && colorMap != null) {
            ok =
                    GifLibNative.convertFrame(graphicsControl.mTransparentColorIndex,
                            transparency, frameInfo.mIsInterlaced, colorMap, data, rect.left,
                            rect.top, rect.width(), rect.height(), gifImage);
        }

        if (ok < 0) {
            throw new IOException("Image data error.");
        }
    }

    /**
     * Open a GIF file to begin reading data.
     * @param is Stream to read the GIF data from.
     * @param gifGlobalHeader Receives the global GIF header.
     * @throws IOException if reading the gif header data failed.
     */
    private long openAndReadGlobalHeader(InputStream is, ImageHeader gifGlobalHeader)
            throws IOException {
        long address;
        // color map of the global gif
        byte[] colorMap = allocateColorMapData();
        int[] bgInfos = new int[2];
        int[] dimensions = new int[2];
        address = GifLibNative.open(is, mTempBuffer, dimensions, bgInfos, colorMap);
        if (address == 0) {
            throw new IOException("Could not read gif-file.");
        }
        gifGlobalHeader.mBackgroundColorIndex = bgInfos[1];
        gifGlobalHeader.mColorMap = colorMap;
        gifGlobalHeader.mWidth = dimensions[0];
        gifGlobalHeader.mHeight = dimensions[1];
        return address;
    }

    private FrameHeader parseFrameHeaderData(int[] dataArray, byte[] colorMap) {
        int width = dataArray[3];
        int height = dataArray[4];
        int left = dataArray[1];
        int top = dataArray[2];
        int frame = dataArray[0];
        int interlace = dataArray[5];

        FrameHeader imageDesc = new FrameHeader();
        imageDesc.mFrameIndex = frame;
        imageDesc.mRect = new Rect(left, top, left + width, top + height);
        imageDesc.mIsInterlaced = interlace != 0;
        if (colorMap[0] != 0) {
            imageDesc.mColorMap = colorMap;
        } else {
            imageDesc.mColorMap = null;
        }
        return imageDesc;
    }

    /**
     * Parses a GIF graphics control extension block.
     * @param ext The block data.
     * @return The new GraphicsControlExt instance.
     */
    private GraphicsControlExt parseGraphicsControlExt(byte[] ext) {
        GraphicsControlExt result = null;
        if (ext.length >= GRAPHICS_CONTROL_EXT_SIZE) {
            result = new GraphicsControlExt();
            int packedFields = ext[1] & 0xFF;
            int res = (packedFields & 0x1c) >> 2;
            result.mDisposal = res;
            result.mTransparency = (packedFields & 1) != 0;

            int delayInCentiSec = (ext[2] & 0xFF) | (ext[3] & 0xFF) << 8;
            result.mDelay = delayInCentiSec * 10;

            result.mTransparentColorIndex = ext[4] & 0xFF;
            if (result.mDelay == 0) {
                result.mDelay = DEFAULT_DELAY_MS;
            }
        }
        return result;
    }

    /**
     * Create a color map data buffer and return it.
     * @return A newly allocated color map buffer.
     */
    private byte[] allocateColorMapData() {
        return new byte[COLORMAP_SIZE];
    }

    /**
     * Create a frame header data int-array and return it.
     * @return A newly allocated frame header buffer.
     */
    private int[] allocateFrameHeaderData() {
        return new int[FRAME_HEADER_SIZE];
    }

    private Frame readFrameFromStream(InputStream is, long native_gif_address)
            throws IOException {
        GraphicsControlExt lastGraphicsControlExt = null;
        int gifRecordType;
        int err;
        int[] recordType = new int[1];
        long filePos;
        do {
            filePos = mDataStream.getFilePointer();

            // Read GIF record type:
            err =
                    GifLibNative.readNextRecordType(native_gif_address, is, mTempBuffer,
                            recordType);
            if (err != 0) {
                return null;
            }

            gifRecordType = recordType[0];

            if (gifRecordType == IMAGE_DESC_RECORD_TYPE) {
                int[] headerData = allocateFrameHeaderData();
                byte[] colorMap = allocateColorMapData();
                int dataLength =
                        GifLibNative.readImageDescRecord(native_gif_address, is, mTempBuffer,
                                headerData, colorMap, true);
                if (dataLength < 0) {
                    return null;
                }
                FrameHeader imageDesc = parseFrameHeaderData(headerData, colorMap);
                byte[] buffer = null;
                if (mMemoryUsage + dataLength < mMaxMemory) {
                    buffer = new byte[dataLength];
                }
                if (!GifLibNative.readImageDescRecordData(native_gif_address, is, mTempBuffer,
                        imageDesc.mFrameIndex, buffer)) {
                    return null;
                }
                mMemoryUsage += dataLength;
                Frame frame = new Frame();
                frame.mDataLength = dataLength;
                frame.mHeader = imageDesc;
                frame.mStreamPosition = filePos;
                frame.mData = buffer;
                frame.mGraphicsControl = lastGraphicsControlExt == null
                        ? new GraphicsControlExt() : lastGraphicsControlExt;
                return frame;
            } else if (gifRecordType == EXTENSION_RECORD_TYPE) {
                byte[] extData =
                        GifLibNative.readExtensionRecord(native_gif_address, is, mTempBuffer);
                while (extData != null) {
                    if (extData[0] == GRAPHICS_CONTROL_EXT) {
                        lastGraphicsControlExt = parseGraphicsControlExt(extData);
                    }
                    extData =
                            GifLibNative.readNextExtensionRecord(native_gif_address, is,
                                    mTempBuffer);
                }
            }
        } while (gifRecordType != TERMINATE_RECORD_TYPE && err == 0);
        return null;
    }

    /**
     * Seeks back to the frame data position, and reads frame from the stream.
     * @param frame The frame to read from the stream.
     * @param buffer The buffer that will receive the frame data.
     * @throws IOException On IO errors. The state of the data stream is undefined if an exception
     *             is thrown.
     * @return True if successful, otherwise false.
     */
    private boolean readBackFrameDataFromStream(Frame frame, long native_gif_address, byte[] buffer)
            throws IOException {
        mDataStream.seek(frame.mStreamPosition);
        int[] recordType = new int[1];
        int err =
                GifLibNative.readNextRecordType(native_gif_address,
                        mDataStream.getInputStream(), mTempBuffer, recordType);
        if (err != 0 || recordType[0] != IMAGE_DESC_RECORD_TYPE) {
            return false;
        }
        int dataLength =
                GifLibNative.readImageDescRecord(native_gif_address,
                        mDataStream.getInputStream(), mTempBuffer, null, null, false);
        if (dataLength > buffer.length) {
            throw new IllegalArgumentException("The given buffer is too small.");
        }
        return GifLibNative.readImageDescRecordData(native_gif_address,
                mDataStream.getInputStream(), mTempBuffer, frame.mHeader.mFrameIndex, buffer);
    }

    private static class FrameHeader {

        public Rect mRect;

        public int mFrameIndex;

        public byte[] mColorMap;

        public boolean mIsInterlaced;
    }

    private static class ImageHeader {

        private int mWidth;

        private int mHeight;

        private byte[] mColorMap;

        private int mBackgroundColorIndex;
    }

    private static class GraphicsControlExt {

        public int mDisposal;

        public boolean mTransparency;

        public int mDelay; // In millisecond.

        public int mTransparentColorIndex;

        public GraphicsControlExt() {
            mDelay = DEFAULT_DELAY_MS;
        }

    }

    private static class Frame {

        public FrameHeader mHeader;

        public int mDataLength;

        public long mStreamPosition;

        public byte[] mData;

        public GraphicsControlExt mGraphicsControl;
    }
}
