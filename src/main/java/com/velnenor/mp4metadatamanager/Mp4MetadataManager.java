package com.velnenor.mp4metadatamanager;

import android.os.StatFs;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NonReadableChannelException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Class used for manipulating Sony specific metadata in MPEG-4 Part 14 (ISO 14496-14) formatted
 * files.
 * <p>
 * An instance of this class can not be persisted as its current read offset within a file has to
 * be kept track of. Instead, this class should be instantiated as soon as should be done to the
 * metadata and after a
 * {@link com.velnenor.mp4metadatamanager.Mp4MetadataManager#commit() COMMIT} the instance (if
 * needed) can be seemlessly "thrown out" until it's needed again.
 * <p>
 * The {@link Mp4MetadataManager#create(String path) Mp4MetadataManager.create} method should be
 * used for instantiating the Mp4MetadataManager.
 *
 * <p>
 * Example usage:
 *
 * <pre>
 * Mp4MetadataManager m = Mp4MetadataManager.create(/ video / hella.mp4);
 * ByteBuffer b = ByteBuffer.allocate(64);
 * int num = 0xff;
 * b.put(Integer.toHexString(num).getBytes());
 * b.flip();
 * m.setSvmfMetadata(b);
 * m.commit();
 * // To see your new metadata, need to reinstantiate (since we threw it away above)
 * m = Mp4MetadataManager.create(/ video / hella.mp4);
 * ByteBuffer c = m.getSvmfMetadata();
 * </pre>
 *
 */
public class Mp4MetadataManager
{
	// Private constants
	private static final String TAG = "Mp4MetadataManager";

	// Using UTF-8 for Java Strings serialization, this is sure to be available on all devices
	private static final String Utf8Charset = "UTF-8";

	// Version of this manager, used by clients for knowing the supported version (or what version
	// new metadata may be created with).
	public static final long MANAGER_VERSION = 2;

	// Enums
	public enum FlagValues {
		// ATTENTION: Don't alter this list unless you know exactly what you're doing and that it
		// doesn't break the client (camera). Valid mask is handled by the order of these values
		// from LSB --> MSB and the client expects the internal representation.
		SOURCE_CAMERA
	};

	// Private constants
	// Integer values
	private static final long s32BitUnsignedMaxValue = 4294967295l;
	private static final long s32BitSignedMaxValue = 2147483647l;
	private static final long s64BitSignedMaxValue = 9223372036854775807l;

	// Sizes are defined by the spec
	private static final int sSizeStandardHeader = 8;
	private static final int sSizeUuidField = 16;
	private static final int sSizeLargeSizeField = 8;
	private static final int sSizeSomcMetadataVersionField = 4;

	// The box IDs are written as their four ASCII characters to make the code look like the spec.
	// uuid box ID ("uuid" in big endian (BE) in ASCII)
	private static final long sBoxIdUuid = fourcc('u', 'u', 'i', 'd');

	// SOMC box IDs
	private static final long sBoxIdSmMacro = fourcc('m', 'a', 'c', 'r');
	private static final long sBoxIdSmSceneMode = fourcc('s', 'c', 'e', 'm');
	private static final long sBoxIdSmSceneCond = fourcc('s', 'c', 'e', 'c');
	private static final long sBoxIdSmChapter = fourcc('c', 'h', 'a', 'p');
	private static final long sBoxIdSmFlags = fourcc('f', 'l', 'g', 's');
	private static final long sBoxIdSmThumbnail = fourcc('t', 'h', 'u', 'm');

	// Used to identify SVMF (big endian (BE)) -- 128 bits in total
	public static final UUID sBoxIdUuidSvmf = UUID.fromString("73766d66-8909-4e5d-be80-7ca58018263b");
	// Used to identify SOMC (big endian (BE)) -- 128 bits in total
	public static final UUID sBoxIdUuidSomd = UUID.fromString("736f6d64-8909-4e5d-be80-7ca58018263b");

	// Private members
	// Path to the file that's to be read/written to
	private String mPath;

	// Used for speeding up parsing and writing
	private long mFileSize;

	// The current read (and then write in the follow up calls to commit()) offset
	private RandomAccessFile mRandAccFile;

	// Holds the metadata to be used
	private BoxSvmfMetadata mSvmfMetadata = null;
	private BoxSomcMetadata mSomcMetadata = null;

	/**
	 * Private constructor
	 * <p>
	 * Construct the Mp4MetadataManager with no data.
	 *
	 * @param path The filepath to a readable and writeable (!) file
	 * @throws IOException
	 *             If there was a problem with opening a RandomAccessFile with an OpenOption of
	 *             READWRITE
	 * @throws IllegalArgumentException
	 *             If the file does not exist or is of the wrong type (directory etc.).
	 * @throws FileNotFoundException
	 *             If file does not exist.
	 */
	private Mp4MetadataManager(String path)
			throws FileNotFoundException, java.io.IOException, IllegalArgumentException
	{
		mPath = path;

		File f = new File(mPath);
		if (!f.exists())
		{
			throw new FileNotFoundException("File: " + mPath + " is not to be found");
		}
		else if (!f.isFile())
		{
			throw new IllegalArgumentException("File: " + mPath + " is not a file");
		}
		else if (!f.canRead())
		{
			throw new IllegalArgumentException("No permissions to read file: " + mPath);
		}
		else if (!f.canWrite())
		{
			throw new IllegalArgumentException("No permissions to write to file: " + mPath);
		}
		mFileSize = f.length();

		// RandomAccessFile can throw a SecurityException but that is a subclass of
		// RuntimeException which we don't have to catch explicitly
		mRandAccFile = new RandomAccessFile(f, "rw");

		try
		{
			parseFile();
		}
		catch (ParserException e)
		{
			// We have to close the RandomAccess file as we're not allowing the manager to be
			// created if we can't parse the file
			Logger.e(TAG, "Constructor failed while parsing: " + mPath +
					" for Sony specific metadata: " + e.toString());

			e.printStackTrace();

			mRandAccFile.close();
			mRandAccFile = null;
			throw new IllegalArgumentException("File could not be parsed", e);
		}
		catch (IOException e)
		{
			// As above
			mRandAccFile.close();
			mRandAccFile = null;
			throw e;
		}
	}

	/**
	 * Mp4MetadataManager constructor
	 * <p>
	 * Construct the Mp4MetadataManager with no data.
	 *
	 * @param path The filepath to a readable and writeable (!) file
	 * @return A Mp4MetadataManager Object is returned which MUST be closed by calling release()
	 *         when it's no longer to be used
	 * @throws IOException
	 *             If there was a problem with opening a RandomAccessFile with an OpenOption of
	 *             READWRITE
	 * @throws IllegalArgumentException
	 *             If the file does not exist or is of the wrong type (directory etc.) -OR- if the
	 *             Mp4MetadataManager could not complete the parsing of the file
	 * @throws FileNotFoundException
	 *             If file does not exist.
	 */
	public static Mp4MetadataManager create(String path)
			throws IllegalArgumentException, FileNotFoundException, java.io.IOException
	{
		if (path == null)
		{
			throw new IllegalArgumentException();
		}

		return new Mp4MetadataManager(path);
	}

	/**
	 * Releases the system resources tied to the RandomAccessFile object.
	 */
	public synchronized void release()
	{
		if (mRandAccFile != null)
		{
			try
			{
				mRandAccFile.close();
			}
			catch (IOException e)
			{
				// The file is thrown away regardless, so only log it.
				Logger.e(TAG, "release - Error closing the random access file, " +
						"strange");
			}
			finally
			{
				mRandAccFile = null;
			}
		}
	}

	/**
	 * The method that parses the current file and finds the supported metadata that exists.
	 *
	 * @throws ParserException
	 *             If the file ends abruptly in a metadata BOX or the size of a BOX is smaller than
	 *             allowed
	 * @throws IOException
	 *             If there was a problem with reading the file
	 */
	private synchronized void parseFile() throws ParserException, IOException
	{
		// Reset offset
		mRandAccFile.seek(0);

		// Traverse the BOXes found in the file until the file pointer reaches the file's end
		while (mRandAccFile.getFilePointer() < mFileSize)
		{
			BoxInfo box = getNextBoxInfo(mRandAccFile, mFileSize);

			if (box.equals(sBoxIdUuidSvmf))
			{
				if (mSvmfMetadata != null) { // Only one SVMF box is allowed
					String msg = "We've already found one SVMF metadata box at: " +
							mSvmfMetadata.getOffset() + ", and now another one at: " +
							box.getOffset() + ", file is corrupt!";
					Logger.e(TAG, msg);
					throw new ParserException(msg);
				}
				else
				{
					mSvmfMetadata = BoxSvmfMetadata.parse(mRandAccFile, box);
				}
			}
			else if (box.equals(sBoxIdUuidSomd))
			{
				if (mSomcMetadata != null) { // Only one SOMC metadata box is allowed
					String msg = "We've already found one SOMC metadata box at: " +
							mSomcMetadata.getOffset() + ", and now another one at: " +
							box.getOffset() + ", file is corrupt!";
					Logger.e(TAG, msg);
					throw new ParserException(msg);
				}
				else
				{
					mSomcMetadata = BoxSomcMetadata.parse(mRandAccFile, box);
				}
			}
			else
			{
				// Not interested in this box, skip to the next!
				skipToNextBox(mRandAccFile, box);
			}
		}
	}

	/**
	 * Read the header of the next box from a RandomAccessFile. The file pointer is left right
	 * after the header.
	 *
	 * @param reader
	 *            The RandomAccessFile to be read
	 * @param boxContainingEndOffset
	 *            The file offset where the containing box (or the file) ends, used for boxes
	 *            whose size field is 0
	 * @return The BoxInfo read from the RandomAccessFile
	 * @throws ParserException
	 *             If the file's end is in the middle of a header or the box size is smaller
	 *             than allowed
	 * @throws IOException
	 *             If there was a problem with reading the file
	 */
	private static BoxInfo getNextBoxInfo(RandomAccessFile reader, long boxContainingEndOffset)
			throws ParserException, IOException
	{
		long offset = reader.getFilePointer();

		BoxInfo retVal;
		long id;
		long boxSize;
		int headerSize;

		try {
			boxSize = readUInt32(reader);
			id = readUInt32(reader);

			if (boxSize == 1) // A 64 bit size field follows the 4CC, header size is 16 octets
			{
				boxSize = readULong64(reader);
				if (boxSize < 0) {
					Logger.e(TAG, "getNextBoxInfo - Parsed a box's size to greater than 2^63-1 " +
							"(~= 9,2 exabytes) which we do NOT support!");
				}
				headerSize = sSizeStandardHeader + sSizeLargeSizeField;
			}
			// A size of 0 means the box extends to the end of its container
			else if (boxSize == 0)
			{
				boxSize = boxContainingEndOffset - offset;
				headerSize = sSizeStandardHeader;
			}
			else if (boxSize < sSizeStandardHeader)
			{
				throw new ParserException("Next box is smaller than allowed " +
						"(boxSize = " + boxSize + ")");
			}
			else
			{
				headerSize = sSizeStandardHeader;
			}

			if (boxSize < 0 || boxSize > boxContainingEndOffset - offset)
			{
				throw new ParserException("Next box does not fit in its container " +
						"(boxSize = " + boxSize + ", offset = " + offset +
						", containerEnd = " + boxContainingEndOffset + ")");
			}

			if (id == sBoxIdUuid)
			{
				// A uuid box carries a 16 octet UUID right after the standard header
				retVal = new BoxInfoUuid(id, boxSize, offset, getUuidBoxId(reader));
				headerSize += sSizeUuidField;
			}
			else
			{
				retVal = new BoxInfo(id, boxSize, offset);
			}
		}
		catch (EOFException e)
		{
			throw new ParserException("File ended abruptly in a box's header! " +
					"File is corrupt!");
		}

		retVal.setHeaderSize(headerSize);
		return retVal;
	}

	/**
	 * Read a UUID at the reader's current file pointer position
	 *
	 * @param reader
	 *            The RandomAccessFile which bits are to be read in
	 * @return The UUID in raw form corresponding to the big endian order of the file
	 * @throws ParserException
	 *             If the file ends abruptly in a metadata BOX
	 * @throws IOException
	 *             If there was a problem with reading the file
	 */
	private static UUID getUuidBoxId(RandomAccessFile reader)
			throws ParserException, IOException
	{
		long uuidMsb = readULong64(reader);
		long uuidLsb = readULong64(reader);

		return new UUID(uuidMsb, uuidLsb);
	}

	/**
	 * Helper method for skipping forward a number of bytes from where the file pointer currently is
	 *
	 * @param skipBytes
	 *            Unsigned number of bytes to skip (forward)
	 * @return number of bytes skipped
	 * @throws ParserException
	 *             if the number of bytes to skip is too large
	 * @throws IOException
	 */
	private static long skip(RandomAccessFile reader, long skipBytes)
			throws ParserException, IOException
	{
		if (skipBytes > s64BitSignedMaxValue)
		{
			Logger.e(TAG, "skip - Trying to skip a too large number of bytes!");
			throw new ParserException("skip - Trying to skip a too large number of bytes!");
		}

		if (skipBytes <= 0)
		{
			// Nothing to skip
			return 0;
		}

		long offsetNow = reader.getFilePointer();
		long offsetAfter = offsetNow + skipBytes;

		// Never seek past the end of the file
		reader.seek(offsetAfter > reader.length() ? reader.length() : offsetAfter);

		// Number of bytes we actually did "read"/skip
		return reader.getFilePointer() - offsetNow;
	}

	/**
	 * Helper method for skipping to the next box after having finished reading a Box whose size can
	 * be supplied
	 *
	 * @param currBox
	 *            The BoxInfo returned from getNextBoxInfo
	 * @return number of bytes skipped
	 * @throws ParserException
	 *             if there's an attempt at skipping backwards or the file ends before the box
	 * @throws IOException
	 */
	private static long skipToNextBox(RandomAccessFile reader, BoxInfo currBox)
			throws ParserException, IOException
	{
		long offsetNow = reader.getFilePointer();
		long offsetAfter = currBox.getOffset() + currBox.getSize();
		long skipBytes = offsetAfter - offsetNow;

		if (skipBytes < 0)
		{
			throw new ParserException("Trying to skip backwards when intending to skip forward!" +
					"offsetNow: " + offsetNow + ", offsetAfter: " + offsetAfter);
		}
		else if (skipBytes == 0)
		{
			// Already at the next box
			return 0;
		}

		long bytesSkipped = skip(reader, skipBytes);

		if (bytesSkipped < skipBytes) // File ended abruptly?
		{
			Logger.e(TAG, "skipToNextBox - Failed as the file ended before the current box did! " +
					"Skipped: " + bytesSkipped +
					", offsetNow: " + offsetNow + ", skipBytes: " + skipBytes);

			throw new ParserException("Erroneous file consistency detected");
		}

		// Number of bytes we actually did "read"/skip
		return bytesSkipped;
	}

	/**
	 * Helper method for reading an unsigned byte from a RandomAccessFile
	 *
	 * @param input
	 *            The RandomAccessFile which octets are to be read
	 * @return The unsigned byte read
	 * @throws EOFException
	 *             If the end of the file is reached in the middle of reading
	 * @throws IOException
	 *             If there was a problem with reading the file
	 */
	private static int readUByte(RandomAccessFile input)
			throws ParserException, EOFException, IOException
	{
		int etx = input.read();
		if (etx == -1) {
			// Reached EOF and have not been able to supply a value, throw an error
			throw new EOFException("Error, end of file reached in the middle of a box!");
		}

		return etx;
	}

	/**
	 * Helper method for reading an unsigned Integer from a RandomAccessFile [in Java]
	 *
	 * @param input
	 *            The RandomAccessFile which octets are to be read
	 * @return The unsigned Integer read
	 * @throws EOFException
	 *             If the end of the file is reached in the middle of reading
	 * @throws IOException
	 *             If there was a problem with reading the file
	 */
	private static long readUInt32(RandomAccessFile input)
			throws ParserException, EOFException, IOException
	{
		long retVal = input.readInt();
		retVal &= 0xFFFFFFFFL; // "Stripping" the sign bit and its extensions, still full fidelity

		return retVal; // Save this as 64 bit integer
	}

	/**
	 * Helper method for reading an unsigned Long from a RandomAccessFile [in Java]
	 * <p>
	 * Warning! Return value is a signed Long in Java and could hence overflow for values larger
	 * than 2^63-1.
	 *
	 * @param input
	 *            The RandomAccessFile which octets are to be read
	 * @return The unsigned Long read
	 * @throws EOFException
	 *             If the end of the file is reached in the middle of reading
	 * @throws IOException
	 *             If there was a problem with reading the file
	 */
	private static long readULong64(RandomAccessFile input)
			throws ParserException, EOFException, IOException
	{
		long retVal = input.readLong();

		return retVal;
	}

	/**
	 * Method for getting the \a SVMF metadata from the file (being managed)
	 * <p>
	 * Warning! This method should only be called if it is expected that stored SVMF metadata exists
	 * in the file being managed. If it is tempting to use this exact method for checking the
	 * existance of SVMF metadata in the file -- DON'T!
	 *
	 * @return A ByteBuffer whose position has to be considered before reading from it to be sure to
	 *         avoid BufferUnderflowExceptions being thrown. Returns null if an error or if no SVMF
	 *         metadata exists.
	 */
	public synchronized ByteBuffer getSvmfMetadata()
	{
		if (mSvmfMetadata == null)
		{
			return null;
		}

		long offset = mSvmfMetadata.getPayloadOffset();
		long payloadSize = mSvmfMetadata.getPayloadSize();

		if (payloadSize < 0 || payloadSize > Integer.MAX_VALUE)
		{
			Logger.e(TAG, "getSvmfMetadata - Payload size can not be held in a buffer, " +
					"payloadSize: " + payloadSize + ", mFileSize: " + mFileSize);
			return null;
		}

		// The buffer should be able to hold payloadSize <= MAX_INT bytes without problem
		ByteBuffer retVal = ByteBuffer.allocate((int)payloadSize);

		try
		{
			mRandAccFile.getChannel().read(retVal, offset);
			retVal.flip(); // Prepare the buffer for reading
		}
		catch (NonReadableChannelException e)
		{
			Logger.e(TAG, "getSvmfMetadata - Error reading file to mem, " +
					"not opened as READ");
			retVal = null;
		}
		catch (ClosedChannelException e)
		{
			Logger.e(TAG, "getSvmfMetadata - Error channel is closed");
			retVal = null;
		}
		catch (IllegalArgumentException e)
		{
			Logger.e(TAG, "getSvmfMetadata - Error reading file to mem as some arguments " +
					"are erroneous, offset: " + offset +
					", payloadSize: " + payloadSize + ", mFileSize: " + mFileSize);
			retVal = null;
		}
		catch (IOException e)
		{
			Logger.e(TAG, "getSvmfMetadata - Error reading file as an IO Exception occurred, " +
					"toString: " + e.toString() + ", message: " + e.getMessage());
			retVal = null;
		}

		return retVal;
	}

	/**
	 * Method for setting the new SVMF metadata for the file (being managed)
	 * <p>
	 * Supply null for deleting the SVMF metadata which is currently stored.
	 *
	 * @param metadata
	 *            A ByteBuffer which does not have to be flipped before calling this method, as
	 *            this method will call .flip() on it after retrieving the size of the buffer.
	 */
	public synchronized void setSvmfMetadata(ByteBuffer metadata)
			throws IllegalArgumentException
	{
		// Verify the buffer, allow null for deleting a box
		if (metadata != null) {
			int initialLimit = metadata.limit();
			int initialPosition = metadata.position();

			metadata.flip();

			int endLimit = metadata.limit();
			int endPosition = metadata.position();

			if (initialLimit == 0 && endLimit == 0) {
				String msg = "setSvmfMetadata - Nothing to be read from the supplied buffer, " +
						"limit: " + initialLimit + ", limitAfter: " + endLimit +
						"position: " + initialPosition + "positionAfter: " + endPosition;
				Logger.e(TAG, msg);
				throw new IllegalArgumentException(msg);
			}
			else if (initialLimit != 0 && endLimit == 0 && endPosition == 0) {
				// The buffer had already been flipped, restore its limit so it stays
				// "in read-mode"
				metadata.limit(initialLimit);
			}
		}

		if (mSvmfMetadata != null)
		{
			mSvmfMetadata.setNewData(metadata);
		}
		else if (metadata != null)
		{
			mSvmfMetadata = new BoxSvmfMetadata().setNewData(metadata);
		}
		// else: Skip creating an SVMF BOX if there is nothing to be stored
	}

	/**
	 * Method for getting the \a SOMC metadata version that has been parsed from the file (being
	 * managed)
	 *
	 * @return The version of the SOMC metadata that has been parsed from the file
	 * @throws NoSuchFieldException if there has been no SOMC metadata in the file (nothing has been parsed)
	 */
	public synchronized long getSomcMetadataVersion() throws NoSuchFieldException
	{
		if (mSomcMetadata == null)
		{
			throw new NoSuchFieldException(
					"Can't return a version of SOMC metadata as there was no SOMC metadata in the file: " +
					"(" + mPath + ")!");
		}

		return mSomcMetadata.getVersion();
	}

	/**
	 * Method for getting the SOMC metadata from the file (being managed)
	 * <p>
	 * Remember to call getSomcMetadataVersion() and only read the retrieved metadata if the version
	 * is known by you to be supported by the client
	 *
	 * @return A List<> of all SOMC metadata that was found in the file upon instantiating this
	 *         manager
	 */
	public synchronized List<SomcMetadata> getSomcMetadata()
	{
		if (mSomcMetadata != null)
		{
			return mSomcMetadata.getElements();
		}
		return null;
	}

	/**
	 * Method for setting the new SOMC metadata for the file (being managed)
	 * <p>
	 * Supply null for deleting an existing SOMC metadata box
	 * <p>
	 * The version set to the metadata will always be set to that which this class is at (can be
	 * checked by calling MANAGER_VERSION)
	 *
	 * @param metadata
	 * @throws IllegalArgumentException in case the supplied list is non null but empty
	 */
	public synchronized void setSomcMetadata(List<SomcMetadata> metadata)
			throws IllegalArgumentException
	{
		if (mSomcMetadata != null)
		{
			mSomcMetadata.setElements(metadata);
		}
		else
		{
			if (metadata == null)
			{
				return;
			}
			mSomcMetadata = new BoxSomcMetadata().setElements(metadata);
		}

		mSomcMetadata.setVersion(MANAGER_VERSION);
	}

	/**
	 * Commit the new data to the file and write it to disk
	 * <p>
	 * Overwriting the SVMF or SOMC metadata is as easy as providing the new data that is to be set
	 * as the current value of the metadata and then call COMMIT
	 * <p>
	 * There is no reference checking done in the manager when setting the new metadata. Therefore
	 * it is up to the client to be done with all referencing to the data before calling COMMIT.
	 *
	 * @throws IOException If an I/O exception occurred during the commit.
	 */
	public synchronized void commit() throws IOException
	{
		if (mRandAccFile == null) {
			Logger.e(TAG,
					"commit - The file that is used for writing is null probably because release() " +
							"has been called on this manager! Need to reinstantiate.");
			throw new IOException(
					"commit - The file that is used for writing is null probably because release() " +
							"has been called on this manager! Need to reinstantiate.");
		}

		if (isSvmfMetadataDirty())
		{
			commitSvmfMetadata();
		}

		if (isSomcMetadataDirty())
		{
			commitSomcMetadata();
		}
	}

	private void commitSvmfMetadata() throws IOException
	{
		long itemSize;
		long offset;
		int headerSize = 24;

		if (mSvmfMetadata.getNewData() == null)
		{
			// Deleting an SVMF BOX means setting the file size to the box's begin offset
			if (!isSvmfMetadataNew())
			{
				mFileSize = mSvmfMetadata.getOffset();
				mRandAccFile.setLength(mFileSize);

				// The SOMC box (if any) now has to be written where the SVMF box began
				if (mSomcMetadata != null)
				{
					mSomcMetadata.setOffset(mFileSize);
					mSomcMetadata.setDirty(); // To make sure it's written to file if need be
				}
			}

			// Set SVMF ref to null as the object is invalid now
			mSvmfMetadata = null;
		}
		else
		{
			itemSize = headerSize + mSvmfMetadata.getPayloadSize();

			if (itemSize > s32BitUnsignedMaxValue)
			{
				// A 64 bit size field is needed
				headerSize = sSizeStandardHeader + sSizeUuidField + sSizeLargeSizeField;
				itemSize += sSizeLargeSizeField;
			}

			if (isSvmfMetadataNew())
			{
				// Place a new SVMF box where an existing SOMC box begins, otherwise at the end
				if (mSomcMetadata == null || isSomcMetadataNew())
				{
					offset = mFileSize;
				}
				else
				{
					offset = mSomcMetadata.getOffset();
				}
			}
			else // Replace old SVMF BOX
			{
				offset = mSvmfMetadata.getOffset();
			}

			mSvmfMetadata.setOffset(offset);
			mSvmfMetadata.setPayloadOffset(offset + headerSize);
			mSvmfMetadata.serialize(mRandAccFile, mPath);

			mSvmfMetadata.clearDirty();

			long expectedIncrementUponCommit = offset + itemSize;
			if (mRandAccFile.getFilePointer() != expectedIncrementUponCommit) {
				String msg = "commitSvmf - Didn't write as many SVMF bytes as we thought we would! " +
						"File pointer: " + mRandAccFile.getFilePointer() +
						", calculated file pointer: " + expectedIncrementUponCommit +
						", calc - real: " +
						(expectedIncrementUponCommit - mRandAccFile.getFilePointer());
				Logger.e(TAG, msg);
				throw new IOException(msg);
			}

			if (mSomcMetadata != null && !isSomcMetadataNew()) {
				// The existing SOMC box has to follow directly after the SVMF box
				if (mSomcMetadata.getOffset() != expectedIncrementUponCommit) {
					mSomcMetadata.setOffset(expectedIncrementUponCommit);
					mSomcMetadata.setDirty();
				}
			}
			else {
				// No SOMC box, the file ends with the new SVMF box
				mFileSize = expectedIncrementUponCommit;
				mRandAccFile.setLength(expectedIncrementUponCommit);
			}
		}
	}

	private void commitSomcMetadata() throws IOException
	{
		long itemSize;
		long offset;
		int headerSize = 24;

		if (mSomcMetadata.getElements() == null)
		{
			// Deleting an SOMC BOX means setting the file size to the box's begin offset
			if (!isSomcMetadataNew())
			{
				mFileSize = mSomcMetadata.getOffset();
				mRandAccFile.setLength(mFileSize);
			}

			mSomcMetadata = null;
		}
		else
		{
			itemSize = headerSize + mSomcMetadata.getPayloadSize();

			if (itemSize > s32BitUnsignedMaxValue)
			{
				// A 64 bit size field is needed
				headerSize = sSizeStandardHeader + sSizeUuidField + sSizeLargeSizeField;
			}

			// The SOMC box goes right after the SVMF box if there is one, otherwise at its own
			// known offset, otherwise at the end of the file
			if (mSvmfMetadata != null)
			{
				offset = mSvmfMetadata.getOffset() + mSvmfMetadata.getSize();
			}
			else if (mSomcMetadata.getOffset() != 0L) {
				offset = mSomcMetadata.getOffset();
			}
			else
			{
				offset = mFileSize;
			}

			mSomcMetadata.setOffset(offset);
			mSomcMetadata.setPayloadOffset(offset + headerSize);
			mSomcMetadata.serialize(mRandAccFile);
			mSomcMetadata.clearDirty();

			long fp = mRandAccFile.getFilePointer();
			if (fp < mFileSize)
			{
				// The box shrunk, cut off the rest of the file
				mRandAccFile.setLength(fp);
			}

			mFileSize = fp;
		}
	}

	// Closes the file when the manager is garbage collected, in case release() was not called.
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			release(); // Close the RandomAccessFile
		}
		finally
		{
			super.finalize();
		}
	}

	private boolean isSvmfMetadataDirty()
	{
		return (mSvmfMetadata != null && mSvmfMetadata.isDirty());
	}

	private boolean isSvmfMetadataNew()
	{
		// A box that was not parsed from the file has no known header size
		return (mSvmfMetadata != null && mSvmfMetadata.getHeaderSize() == 0 &&
				mSvmfMetadata.isDirty());
	}

	private boolean isSomcMetadataDirty()
	{
		return (mSomcMetadata != null && mSomcMetadata.isDirty());
	}

	private boolean isSomcMetadataNew()
	{
		// A box that was not parsed from the file has no known header size
		return (mSomcMetadata != null && mSomcMetadata.getHeaderSize() == 0 &&
				mSomcMetadata.isDirty());
	}

	/**
	 * Class for handling the information in the generic ISO 14496-12 BOX format
	 * <p>
	 * A BoxInfo is defined by BoxInfo = { boxID, boxSize, payload}
	 */
	private static class BoxInfo
	{
		/* Big endian order */
		protected long mId; // 32 bits -- however Java saves as long

		// Total size of the box including its header
		protected long mSize; // 32 or 64 bits

		protected int mHeaderSize;

		// Offset of start of size
		protected long mOffset;

		// Default values (for error)
		public BoxInfo()
		{
			this(0, 0, 0);
		}

		public BoxInfo(long id, long size, long offset)
		{
			mId = id;
			mSize = size;
			mHeaderSize = sSizeStandardHeader;
			mOffset = offset;
		}

		public long getId()
		{
			return mId;
		}

		public long getSize()
		{
			return mSize;
		}

		public long getOffset()
		{
			return mOffset;
		}

		public void setHeaderSize(int size)
		{
			mHeaderSize = size;
		}

		public int getHeaderSize()
		{
			return mHeaderSize;
		}

		public long getPayloadSize()
		{
			return mSize >= mHeaderSize ? mSize - mHeaderSize : 0;
		}

		public boolean equals(long id)
		{
			return mId == id;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;

			if (o instanceof BoxInfo) {
				return mId == ((BoxInfo) o).getId();
			}

			return false;
		}

		@Override public int hashCode() {
			return 666;
		}
	}

	private static class BoxInfoUuid extends BoxInfo
	{
		private UUID mUuid;

		public BoxInfoUuid(long id, long size, long offset, UUID uuid) throws IllegalArgumentException
		{
			super(id, size, offset);

			if (uuid == null) {
				throw new IllegalArgumentException("UUID parameter can not be null!");
			}

			mUuid = UUID.fromString(uuid.toString());
		}

		public UUID getUuid()
		{
			return mUuid;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;

			if (o instanceof BoxInfoUuid) {
				return mUuid.equals(((BoxInfoUuid) o).getUuid());
			}
			else if (o instanceof UUID) {
				return mUuid.equals((UUID)o);
			}

			return false;
		}

		@Override public int hashCode() {
			return 666;
		}
	}

	/**
	 * Class for handling the metadata to be saved in the generic ISO 14496-12 BOX
	 */
	private static abstract class BoxMetadata
	{
		// File offset where the box begins
		protected long mOffset;

		// File offset where the box's payload begins
		protected long mPayloadOffset;

		// Size of the metadata character stream (!) in octets (not including box header sizes)
		protected long mPayloadSize;

		// If true then the data has been unsaved (updated) since instantiating the manager
		protected boolean mDirty;

		protected BoxMetadata(long offset, long payloadOffset, long payloadSize)
		{
			mOffset = offset;
			mPayloadOffset = payloadOffset;
			mPayloadSize = payloadSize;
			mDirty = true;
		}

		private boolean updateRelations()
		{
			return (mPayloadOffset != 0L && mOffset != 0L);
		}

		protected long getPayloadSize()
		{
			return mPayloadSize;
		}

		protected void setPayloadSize(long payloadSize)
		{
			mPayloadSize = payloadSize;
		}

		protected long getPayloadOffset()
		{
			return mPayloadOffset;
		}

		protected void setPayloadOffset(long payloadOffset)
		{
			// If both offsets are known, shift mOffset with the same value we shift
			// mPayloadOffset with
			if (updateRelations())
			{
				mOffset += payloadOffset - mPayloadOffset;
			}
			mPayloadOffset = payloadOffset;
		}

		protected long getOffset()
		{
			return mOffset;
		}

		protected void setOffset(long offset)
		{
			// If both offsets are known, shift mPayloadOffset with the same value we shift
			// mOffset with
			if (updateRelations())
			{
				mPayloadOffset += offset - mOffset;
			}
			mOffset = offset;
		}

		// 0 if the offsets are not both known
		protected int getHeaderSize()
		{
			return updateRelations() ? (int) (mPayloadOffset - mOffset) : 0;
		}

		protected void setHeaderSize(int headerSize)
		{
			// The box offset stays, the payload offset is moved
			if (updateRelations())
			{
				mPayloadOffset += headerSize - getHeaderSize();
			}
			else
			{
				mPayloadOffset = mOffset + headerSize;
			}
		}

		// Size of this box (header size + payload), 0 if unknown
		protected long getSize()
		{
			return updateRelations() ? getHeaderSize() + mPayloadSize : 0;
		}

		protected boolean isDirty()
		{
			return mDirty;
		}

		protected void clearDirty()
		{
			mDirty = false;
		}

		protected void setDirty()
		{
			mDirty = true;
		}
	}

	/**
	 * Class for holding the SVMF metadata in memory
	 */
	private static class BoxSvmfMetadata extends BoxMetadata
	{
		// New data to be written on commit
		private ByteBuffer mSvmfBuffer = null;

		protected BoxSvmfMetadata()
		{
			super(0L, 0L, 0L);
		}

		protected BoxSvmfMetadata(long offset, long payloadOffset, long payloadSize)
		{
			super(offset, payloadOffset, payloadSize);
		}

		@Override
		protected void clearDirty()
		{
			super.clearDirty();

			// Clear the buffer that is used for setting new metadata
			mSvmfBuffer = null;
		}

		protected ByteBuffer getNewData()
		{
			return mSvmfBuffer;
		}

		protected BoxSvmfMetadata setNewData(ByteBuffer data)
		{
			mSvmfBuffer = data;
			mDirty = true;

			if (mSvmfBuffer == null)
			{
				setPayloadSize(0);
			}
			else
			{
					setPayloadSize(mSvmfBuffer.limit());
			}

			return this;
		}

		// Class methods
		protected static synchronized BoxSvmfMetadata parse(RandomAccessFile reader, BoxInfo currBox)
				throws ParserException, IOException
		{
			// Only the position of the data is kept, it's read by getSvmfMetadata()
			BoxSvmfMetadata retVal = new BoxSvmfMetadata(currBox.getOffset(),
					reader.getFilePointer(), currBox.getPayloadSize());

			retVal.clearDirty();

			skipToNextBox(reader, currBox);

			return retVal;
		}

		// THIS METHOD MUST _ALWAYS_ LEAVE THE FILE POINTER AT THE _END_ OF THE MADE UPDATE TO THE
		// FILE, I.E. {END OF NEW UUID BOX}
		protected synchronized void serialize(RandomAccessFile writer, String path)
				throws IOException
		{
			long boxSize = getSize();
			long boxOffset = getOffset();
			// The size of the metadata character stream in octets
			long totalRealSize = getPayloadSize();

			if (getNewData() == null)
			{
				Logger.e(TAG,
						"BoxSvmfMetadata serialize - Data to be written is null, " +
								"strange, skipping writing to file!");

				throw new IOException(
						"BoxSvmfMetadata serialize - Data to be written is null, " +
								"strange, skipping writing to file!");
			}

			// Move the file pointer before writing!
			writer.seek(boxOffset);

			// Write the values to the file
			if (boxSize > s32BitUnsignedMaxValue)
			{
				writer.writeInt(1); // We're writing a large (64 bit) size value

				// 4CC and size
				writer.writeInt((int)sBoxIdUuid);
				writer.writeLong(boxSize);
			}
			else
			{
				// [Size - 4CC]
				writer.writeInt((int)boxSize);
				writer.writeInt((int)sBoxIdUuid);
			}

			writer.writeLong(sBoxIdUuidSvmf.getMostSignificantBits());
			writer.writeLong(sBoxIdUuidSvmf.getLeastSignificantBits());

			// Testing if the buffer is backed by a byte array
			ByteBuffer content = getNewData();
			if (content.hasArray())
			{
				// Only the payload part of the backing array is written
				writer.write(content.array(), content.arrayOffset(), content.limit());
			}
			// Direct buffers are written in chunks
			else
			{
				StatFs statFs = new StatFs(path);
				int blockSize = statFs.getBlockSize();
				if (blockSize <= 0)
				{
					// Unknown block size, go with 64 kb chunks
					blockSize = 65536;
				}
				else if (blockSize < 65536)
				{
					// Use the largest multiple of the block size that fits in 64 kb
					int factor = 65536 / blockSize;
					blockSize *= factor;
				}

				int bytes = content.remaining();
				if (bytes != totalRealSize)
				{
					String msg = "BoxSvmfMetadata serialize - The size of the payload and buffer's " +
							"remaining count differs (" + totalRealSize + " vs. " + bytes + "!)";
					Logger.e(TAG, msg);
					throw new IOException(msg);
				}
				if (bytes < blockSize)
				{
					blockSize = bytes;
				}

				byte[] buffer = new byte[blockSize];
				do
				{
					try
					{
						content.get(buffer, 0, blockSize);
						writer.write(buffer, 0, blockSize);
					}
					catch (BufferUnderflowException e)
					{
						// The chunk size never exceeds the bytes left in the buffer, but just
						// in case...
						String msg = "BoxSvmfMetadata serialize - BufferUnderFlowException which " +
								"should never happen! chunkSize: " + blockSize + ", remaining: " + bytes;
						throw new IOException(msg);
					}
					catch (IndexOutOfBoundsException e)
					{
						// As above
						String msg = "BoxSvmfMetadata serialize - IndexOutOfBoundsException which " +
								"should never happen! chunkSize: " + blockSize + ", remaining: " + bytes;
						throw new IOException(msg);
					}
					bytes -= blockSize;
					if (bytes < blockSize) {
						blockSize = bytes;
					}
				} while (bytes > 0);
			}
		}
	}

	/**
	 * Class for holding the payload of the sony metadata blackbox in mem
	 */
	private static class BoxSomcMetadata extends BoxMetadata
	{
		// The version of the SOMC metadata, -1 if unknown
		private long mVersion = -1L;

		// The list of metadata elements
		private List<SomcMetadata> mElements = null;

		protected BoxSomcMetadata()
		{
			super(0L, 0L, 0L);
		}

		protected BoxSomcMetadata(long offset, long payloadOffset, long payloadSize)
		{
			super(offset, payloadOffset, payloadSize);
		}

		// Sets the elements and updates the payload size from them
		protected BoxSomcMetadata setElements(List<SomcMetadata> elements)
				throws IllegalArgumentException
		{
			if (elements == null)
			{
				setPayloadSize(0);
			}
			else
			{
				long payloadSize = sSizeSomcMetadataVersionField; // Start with the version field
				for (SomcMetadata element : elements)
				{
					payloadSize += element.getSize();
				}
				if (payloadSize == sSizeSomcMetadataVersionField)
				{
					throw new IllegalArgumentException(
							"The supplied list of SOMC metadata elements was empty!");
				}
				setPayloadSize(payloadSize);
			}

			mElements = elements;
			mDirty = true;

			return this;
		}

		protected List<SomcMetadata> getElements()
		{
			return mElements;
		}

		private BoxSomcMetadata setVersion(long version)
		{
			if (mVersion != version)
			{
				mDirty = true;
			}
			mVersion = version;

			return this;
		}

		protected long getVersion() throws NoSuchFieldException
		{
			if (mVersion == -1)
			{
				throw new NoSuchFieldException("No SOMC metadata has been parsed and hence there's "
						+ "no version to return");
			}
			return mVersion;
		}

		// Class methods
		protected static synchronized BoxSomcMetadata parse(RandomAccessFile reader, BoxInfo currBox)
				throws ParserException, IOException
		{
			// Store offset at the start of payload.
			long payloadOffset = reader.getFilePointer();

			long version;
			List<SomcMetadata> elements;

			try {
				// Find Version
				version = readUInt32(reader);

				// Find all sub-boxes
				long offsetMax = currBox.getOffset() + currBox.getSize();
				elements = new ArrayList<SomcMetadata>(100);
				BoxInfo box;
				while (reader.getFilePointer() < offsetMax)
				{
					box = getNextBoxInfo(reader, offsetMax);

					if (box.equals(sBoxIdSmMacro))
					{
						elements.add(SomcMacroRange.parse(reader));
					}
					else if (box.equals(sBoxIdSmSceneMode))
					{
						elements.add(SomcSceneMode.parse(reader));
					}
					else if (box.equals(sBoxIdSmSceneCond))
					{
						elements.add(SomcSceneCondition.parse(reader));
					}
					else if (box.equals(sBoxIdSmChapter))
					{
						elements.add(SomcChapter.parse(reader));
					}
					else if (box.equals(sBoxIdSmFlags))
					{
						elements.add(SomcFlags.parse(reader));
					}
					else if (box.equals(sBoxIdSmThumbnail))
					{
						elements.add(SomcThumbnail.parse(reader));
					}
					else
					{
						// It's a non supported metadata type BOX! Its payload is read in full,
						// so no skipping is done
						elements.add(SomcBlackBox.parse(box, reader));
						continue;
					}

					skipToNextBox(reader, box);
				}
			}
			catch (EOFException e)
			{
				throw new ParserException("File ended in the middle of the SOMC metadata box!");
			}

			BoxSomcMetadata retVal = new BoxSomcMetadata(currBox.getOffset(), payloadOffset,
					currBox.getPayloadSize());

			// The parsed data matches the file, so it is not dirty
			retVal.setVersion(version);
			if (elements.isEmpty())
			{
				// A box holding only the version field has no elements to size
				retVal.mElements = elements;
			}
			else
			{
				retVal.setElements(elements);
			}
			retVal.clearDirty();

			return retVal;
		}

		// THIS METHOD MUST _ALWAYS_ LEAVE THE FILE POINTER AT THE _END_ OF THE MADE UPDATE TO THE
		// FILE, I.E. {END OF NEW UUID BOX}
		protected synchronized void serialize(RandomAccessFile writer) throws IOException
		{
			long boxSize = getSize();

			long boxOffset = getOffset();
			if (getElements() == null)
			{
				Logger.e(TAG,
						"BoxSomcMetadata serialize - list of elements to be written is null, " +
								"strange, skipping writing to file!");

				throw new IOException(
						"BoxSomcMetadata serialize - list of elements to be written is null, " +
								"strange, skipping writing to file!");
			}

			// Move the file pointer before writing!
			writer.seek(boxOffset);

			// Write the values to the file
			if (boxSize > s32BitUnsignedMaxValue)
			{
				writer.writeInt(1); // We're writing a large (64 bit) size value

				writer.writeInt((int)sBoxIdUuid);
				writer.writeLong(boxSize);
			}
			else
			{
				// [Size - 4CC]
				writer.writeInt((int)boxSize);
				writer.writeInt((int)sBoxIdUuid);
			}

			writer.writeLong(sBoxIdUuidSomd.getMostSignificantBits());
			writer.writeLong(sBoxIdUuidSomd.getLeastSignificantBits());

			{ // SOMC metadata version
				long somcMetadataVersion;
				try
				{
					somcMetadataVersion = getVersion();
				}
				catch (NoSuchFieldException e)
				{
					// No version is known, so use the current one
					somcMetadataVersion = MANAGER_VERSION;
					Logger.e(TAG,
							"BoxSomcMetadata serialize - There was no version in the SOMC " +
							"metadata that has been parsed let's go with my own version " +
							"instead: " + somcMetadataVersion);
				}
				writer.writeInt((int)somcMetadataVersion);
			}

			for (SomcMetadata element : getElements())
			{
				element.serialize(writer);
			}
		}
	}

	/**
	 * Class for handling the format of SomcChapter in the memory of the program.
	 * <p>
	 * Box Type:  'chap'
	 * Container: metadata SomcMetadataBlackBox
	 * Mandatory: No
	 * Quantity:  Per chapter entry
	 */
	public static class SomcChapter extends SomcMetadataWithTs
	{
		protected String mCaption;

		public SomcChapter(long timeStampUs, String caption)
		{
			// Header, 64 bit time stamp, caption and its null terminator
			super(sSizeStandardHeader + 8 +
					(caption == null ? 0 : caption.getBytes(Charset.defaultCharset()).length) + 1,
					sBoxIdSmChapter, timeStampUs);

			mCaption = caption;
		}

		public String getCaption()
		{
			return mCaption;
		}

		public void setCaption(String caption)
		{
			long oldL = mCaption == null ? 0 : mCaption.getBytes(Charset.defaultCharset()).length;
			long newL = caption == null ? 0 : caption.getBytes(Charset.defaultCharset()).length;
			mSize += (newL - oldL);

			mCaption = caption;
		}

		// Class methods
		protected static synchronized SomcChapter parse(RandomAccessFile reader)
				throws ParserException, EOFException, IOException
		{
			// The time stamp comes first, followed by the null terminated caption
			long timeStampUs = readULong64(reader);

			// Read bytes until the null terminator
			ArrayList<Byte> buffer = new ArrayList<Byte>(50);
			Byte readByte;
			try
			{
				while ((readByte =
						(byte)readUByte(reader)).byteValue() != (byte)'\0')
				{
					buffer.add(readByte);
				}
			}
			catch (EOFException e)
			{
				throw new ParserException(
						"File ended in the middle of the chapter's caption " +
						"(might not be null terminated?)!");
			}

			byte[] captionBytes = new byte[buffer.size()];
			for (int i=0; i < captionBytes.length; i++)
			{
				captionBytes[i] = buffer.get(i);
			}

			String caption = new String(captionBytes, Utf8Charset);

			return new SomcChapter(timeStampUs, caption);
		}

		@Override
		protected synchronized boolean serialize(RandomAccessFile reader) throws IOException
		{
			// {size, 4CC, time (64 bits), caption string, null terminator}
			reader.writeInt((int)mSize);
			reader.writeInt((int)mId);

			reader.writeLong(mTimeStampUs);
			if (mCaption != null) // A null caption is written as an empty string
			{
				reader.write(mCaption.getBytes(Utf8Charset));
			}
			reader.write('\0');

			return true;
		}

		public String toString()
		{
			return "Box's 4CC: " + fourccReverse(mId) + ", size: " + mSize +
					", time stamp: " + mTimeStampUs + ", caption: " + mCaption;
		}
	}

	/**
	 * Class for handling the format of SomcSceneMode in the memory of the program.
	 * <p>
	 * Box Type:	'scem'
	 * Container:	metadata Metadata Box
	 * Mandatory:	No
	 * Quantity:	Only once
	 */
	public static class SomcSceneMode extends SomcMetadataWithTs
	{
		protected long mSceneMode;

		public SomcSceneMode(long timeStampUs, long sceneMode)
		{
			// Header, 64 bit time stamp, 32 bit scene mode
			super(sSizeStandardHeader + 8 + 4,
					sBoxIdSmSceneMode, timeStampUs);

			mSceneMode = sceneMode;
		}

		public long getSceneMode()
		{
			return mSceneMode;
		}

		public void setSceneMode(int sceneMode)
		{
			mSceneMode = sceneMode;
		}

		// Class methods
		protected static synchronized SomcSceneMode parse(RandomAccessFile reader)
				throws ParserException, EOFException, IOException
		{
			// The time stamp comes first, followed by the scene mode
			long timeStampUs = readULong64(reader);

			long sceneMode = readUInt32(reader);

			return new SomcSceneMode(timeStampUs, sceneMode);
		}

		@Override
		protected synchronized boolean serialize(RandomAccessFile reader) throws IOException
		{
			// {size, 4CC, time (64 bits), sceneMode (32 bits)}
			reader.writeInt((int)mSize);
			reader.writeInt((int)mId);

			reader.writeLong(mTimeStampUs);
			reader.writeInt((int)mSceneMode);

			return true;
		}

		public String toString()
		{
			return "Box's 4CC: " + fourccReverse(mId) + ", size: " + mSize +
					", time stamp: " + mTimeStampUs + ", sceneMode: " + mSceneMode;
		}
	}

	/**
	 * Class for handling the format of SomcSceneCondition in the memory of the program.
	 * <p>
	 * Box Type: 'scec'
	 * Container:	metadata Metadata Box
	 * Mandatory:	No
	 * Quantity:	Only once
	 */
	public static class SomcSceneCondition extends SomcMetadataWithTs
	{
		protected long mSceneCondition;

		public SomcSceneCondition(long timeStampUs, long sceneCondition)
		{
			// Header, 64 bit time stamp, 32 bit scene condition
			super(sSizeStandardHeader + 8 + 4,
					sBoxIdSmSceneCond, timeStampUs);

			mSceneCondition = sceneCondition;
		}

		public long getSceneCondition()
		{
			return mSceneCondition;
		}

		public void setSceneCondition(int sceneCondition)
		{
			mSceneCondition = sceneCondition;
		}

		// Class methods
		protected static synchronized SomcSceneCondition parse(RandomAccessFile reader)
				throws ParserException, EOFException, IOException
		{
			// The time stamp comes first, followed by the scene condition
			long timeStampUs = readULong64(reader);

			long sceneCondition = readUInt32(reader);

			return new SomcSceneCondition(timeStampUs, sceneCondition);
		}

		@Override
		protected synchronized boolean serialize(RandomAccessFile reader) throws IOException
		{
			// {size, 4CC, time (64 bits), sceneCondition (32 bits)}
			reader.writeInt((int)mSize);
			reader.writeInt((int)mId);

			reader.writeLong(mTimeStampUs);
			reader.writeInt(((int)mSceneCondition));

			return true;
		}

		public String toString()
		{
			return "Box's 4CC: " + fourccReverse(mId) + ", size: " + mSize +
					", time stamp: " + mTimeStampUs + ", sceneCondition: " + mSceneCondition;
		}
	}

	/**
	 * Class for handling the format of SomcThumbnail in the memory of the program.
	 * <p>
	 * Box Type: 'thum'
	 * Container:	metadata Metadata Box
	 * Mandatory:	No
	 * Quantity:	Only once
	 */
	public static class SomcThumbnail extends SomcMetadataWithTs
	{
		protected long mTimeStampUs;

		public SomcThumbnail(long timeStampUs)
		{
			// Header and 64 bit time stamp
			super(sSizeStandardHeader + 8, sBoxIdSmThumbnail, timeStampUs);

			mTimeStampUs = timeStampUs;
		}

		public long getTimeStampUs()
		{
			return mTimeStampUs;
		}

		public void setTimeStampUs(long timeStampUs)
		{
			mTimeStampUs = timeStampUs;
		}

		// Class methods
		protected static synchronized SomcThumbnail parse(RandomAccessFile reader)
				throws ParserException, EOFException, IOException
		{
			long timeStampUs = readULong64(reader);

			return new SomcThumbnail(timeStampUs);
		}

		// WARNING! It does not write any thumbnail image data, only the time stamp
		@Override
		protected synchronized boolean serialize(RandomAccessFile reader) throws IOException
		{
			// {size, 4CC, time (64 bits)}
			reader.writeInt((int)mSize);
			reader.writeInt((int)mId);

			reader.writeLong(mTimeStampUs);

			return true;
		}

		public String toString()
		{
			return "Box's 4CC: " + fourccReverse(mId) + ", size: " + mSize + ", time stamp: " + mTimeStampUs;
		}
	}

	/**
	 * Class for handling the format of SomcMacroRange in the memory of the program.
	 * <p>
	 * Box Type: 'macr'
	 * Container:	metadata Metadata Box
	 * Mandatory:	No
	 * Quantity:	Only once
	 */
	public static class SomcMacroRange extends SomcMetadataWithTs
	{
		protected boolean mMacroRange;

		public SomcMacroRange(long timeStampUs, boolean macrorange)
		{
			// Header, 64 bit time stamp, one byte boolean
			super(sSizeStandardHeader + 8 + 1,
					sBoxIdSmMacro, timeStampUs);

			mMacroRange = macrorange;
		}

		public boolean getMacroRange()
		{
			return mMacroRange;
		}

		public void setMacroRange(boolean macrorange)
		{
			mMacroRange = macrorange;
		}

		// Class methods
		protected static synchronized SomcMacroRange parse(RandomAccessFile reader)
				throws ParserException, EOFException, IOException
		{
			// The time stamp comes first, followed by the macro range flag
			long timeStampUs = readULong64(reader);

			boolean macrorange = reader.readBoolean();

			return new SomcMacroRange(timeStampUs, macrorange);
		}

		@Override
		protected synchronized boolean serialize(RandomAccessFile reader) throws IOException
		{
			// {size, 4CC, time (64 bits), macro (boolean)}
			reader.writeInt((int)mSize);
			reader.writeInt((int)mId);

			reader.writeLong(mTimeStampUs);
			reader.writeBoolean(mMacroRange);

			return true;
		}

		public String toString()
		{
			return "Box's 4CC: " + fourccReverse(mId) + ", size: " + mSize + ", time stamp: " + mTimeStampUs + ", macrorange: " + mMacroRange;
		}
	}

	/**
	 * Class for handling the format of SomcFlags in the memory of the program.
	 * <p>
	 * Box Type: 'flgs'
	 * Container:	metadata Metadata Box
	 * Mandatory:	No
	 * Quantity:	Only once
	 */
	public static class SomcFlags extends SomcMetadata
	{
		protected long mFlags;
		protected long mValidMask;

		public SomcFlags()
		{
			// Header, 64 bit flags, 64 bit valid mask
			super(sSizeStandardHeader + 8 + 8, sBoxIdSmFlags);

			mFlags = 0;
			mValidMask = 0;
		}

		private SomcFlags(long flags, long validMask)
		{
			super(sSizeStandardHeader + 8 + 8, sBoxIdSmFlags);

			mFlags = flags;
			mValidMask = validMask;
		}

		public SomcFlags setFlag(FlagValues type, boolean value)
		{
			// The flag's bit is given by its ordinal, and it becomes valid once set
			long index = 1L << type.ordinal();
			mValidMask |= index;

			// Set bit to value
			if (value)
			{
				mFlags |= index;
			}
			else
			{
				// Clear only the bit at the index position
				mFlags &= (0xffffffffffffffffL ^ index);
			}

			return this;
		}

		public boolean getFlag(FlagValues type) throws IllegalArgumentException
		{
			// Same as in setFlag but only we're retrieving the value wanted, not the mask
			long index = 1L << type.ordinal();

			if ((mValidMask & index) == 0)
			{
				throw new IllegalArgumentException("Flag: " + type + ", (0b" +
						java.lang.Long.toBinaryString(index) +") is not a valid flag. " +
						"Valid mask: 0b" + java.lang.Long.toBinaryString(mValidMask));
			}

			long mask = index & (mFlags & mValidMask);
			return mask != 0;
		}

		protected static synchronized SomcFlags parse(RandomAccessFile reader)
				throws ParserException, EOFException, IOException
		{
			// The flags come first, followed by the valid mask
			long flags = readULong64(reader);

			long validMask = readULong64(reader);

			return new SomcFlags(flags, validMask);
		}

		@Override
		protected synchronized boolean serialize(RandomAccessFile reader) throws IOException
		{
			// {size, 4CC, flags (64 bits), validMask (64 bits)}
			reader.writeInt((int)mSize);
			reader.writeInt((int)mId);

			reader.writeLong(mFlags);
			reader.writeLong(mValidMask);

			return true;
		}

		public String toString()
		{
			return "Box's 4CC: " + fourccReverse(mId) + ", size: " + mSize + ", flags: " +
					java.lang.Long.toBinaryString(mFlags) + ", valid mask: " +
					java.lang.Long.toBinaryString(mValidMask);
		}
	}

	/**
	 * Class for handling the format of SomcBlackBox in the memory of the program.
	 * <p>
	 * Box Type: --
	 * Container:	metadata Metadata Box
	 * Mandatory:	No
	 * <p>
	 * Holds any metadata box that is not supported, so that it can be written back unchanged.
	 */
	public static class SomcBlackBox extends SomcMetadata
	{
		protected byte[] mByteArray;

		public SomcBlackBox(long boxId, byte[] byteArray)
		{
			super(sSizeStandardHeader + byteArray.length, boxId);

			mByteArray = byteArray;
		}

		public byte[] getBytes()
		{
			return mByteArray;
		}

		public void setBytes(byte[] bytes)
		{
			long oldLen = mByteArray.length;
			long newLen = bytes.length;
			mSize -= oldLen;
			mSize += newLen;

			mByteArray = bytes;
		}

		protected synchronized static SomcBlackBox parse(BoxInfo boxInfo, RandomAccessFile reader)
				throws EOFException, IOException
		{
			byte[] buffer = new byte[(int)boxInfo.getPayloadSize()];

			// Reads all of the box's payload into memory
			reader.readFully(buffer);

			return new SomcBlackBox(boxInfo.getId(), buffer);
		}

		@Override
		protected synchronized boolean serialize(RandomAccessFile reader) throws IOException
		{
			reader.writeInt((int)mSize);
			reader.writeInt((int)mId);
			reader.write(mByteArray);

			return true;
		}

		public String toString()
		{
			return "Box's 4CC of BlackBox: " + fourccReverse(mId) + ", size: " + mSize;
		}
	}


	/**
	 * Abstract class for handling a metadata element inside the SOMC metadata box.
	 * <p>
	 * It can handle metadata blackboxes (non supported) (i.e. any metadata) and non-blackboxes
	 * containing metadata (supported).
	 */
	public static abstract class SomcMetadata
	{
		// Total size of the element including its header
		protected long mSize;
		protected final long mId;

		protected SomcMetadata(long size, long id)
		{
			mSize = size;

			mId = id;
		}

		public long getSize()
		{
			return mSize;
		}

		public final long getId()
		{
			return mId;
		}

		public String toString()
		{
			return "Box's 4CC: " + fourccReverse(mId) + ", size: " + mSize;
		}

		// Mandatory that inheriting classes override this function
		protected abstract boolean serialize(RandomAccessFile reader) throws IOException ;
	}

	/**
	 * Abstract class for parsing out \a Smc variables with the shared member
	 * <p>
	 * mTimeStampUs
	 */
	public static abstract class SomcMetadataWithTs extends SomcMetadata
	{
		protected long mTimeStampUs;

		protected SomcMetadataWithTs(long size, long id, long timeStampUs)
		{
			super(size, id);

			mTimeStampUs = timeStampUs;
		}

		public synchronized long getTimeStampUs()
		{
			return mTimeStampUs;
		}

		public synchronized void setTimeStampUs(long timeStampUs)
		{
			mTimeStampUs = timeStampUs;
		}

		public String toString()
		{
			return "Box's 4CC: " + fourccReverse(mId) + ", size: " + mSize + ", time stamp: " + mTimeStampUs;
		}
	}

	// Returns the four ASCII characters of a box ID
	protected static String fourccReverse(long input)
	{
		return String.valueOf(new char[] {(char)((input >>> 24) & 0xff),
				(char)((input >>> 16) & 0xff),
				(char)((input >>> 8) & 0xff),
				(char)(input & 0xff)});
	}

	// Used for returning the equivalent value of four concatenated ASCII characters
	public static long fourcc(char first, char second, char third, char fourth)
	{
		return ((((((long) first << 8) | second) << 8) | third) << 8 | fourth) & 0xFFFFFFFFL; // Down cast to 32 bits
	}
}
