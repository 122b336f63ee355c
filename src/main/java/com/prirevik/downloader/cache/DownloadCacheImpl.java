/*
 * Keeps downloaded data as files in one directory, with an in-memory index that open rebuilds from
 * the description files. Writes go through a Reservation: data streams into a temporary file, and
 * commit renames it and a newly written description file into place, replaces any older unlocked
 * entry, and trims the cache. The cache's monitor guards all index state, and entries take the
 * same monitor for lock and unlock. Every public operation except isOpen, open and close needs the
 * cache to be open.
 */
package com.prirevik.downloader.cache;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A download cache kept in a directory: each entry is a data file and a small description file
 * (its id and content type), both named by a hash of the id. Entries are kept in least recently
 * used order; when the size limit is passed the oldest entries that are not locked are removed.
 */
class DownloadCacheImpl implements DownloadCache {

	private static final String DATA_SUFFIX = ".data";
	private static final String INFO_SUFFIX = ".info";
	/**
	 * Both kinds of temporary file end with this suffix, which lets open delete the leftovers of
	 * interrupted writes.
	 */
	private static final String TEMP_SUFFIX = ".tmp";
	private static final Charset UTF_8 = Charset.forName("UTF-8");

	private final File mDirectory;

	/**
	 * Access order: iteration runs from least to most recently used, and get moves an entry to the
	 * end; containsKey does not.
	 */
	private final LinkedHashMap<String, Entry> mEntries = new LinkedHashMap<String, Entry>(16, 0.75f, true);

	/**
	 * Kept across close and reopen, since open does not reset it.
	 */
	private long mSizeLimit = UNLIMITED_SIZE;

	/**
	 * The sum of the data file lengths of indexed entries, added as entries are loaded or
	 * committed.
	 */
	private long mCurrentSize;

	private boolean mIsOpen;

	/**
	 * Creates a cache in a directory; it is read when opened.
	 *
	 * @param baseLocation the directory.
	 */
	DownloadCacheImpl(String baseLocation) {
		mDirectory = new File(baseLocation);
	}

	@Override
	public synchronized boolean isOpen() {
		return mIsOpen;
	}

	@Override
	public synchronized boolean open() throws IOException {
		if (mIsOpen) {
			// A result of false means nothing was read, because the index is already loaded.
			return false;
		}
		if (!mDirectory.isDirectory() && !mDirectory.mkdirs()) {
			throw new IOException("Could not create " + mDirectory);
		}
		// Rebuilt from disk each time, so entries written before a close are found again.
		mEntries.clear();
		mCurrentSize = 0;
		File[] files = mDirectory.listFiles();
		if (files != null) {
			for (File file : files) {
				String name = file.getName();
				if (name.endsWith(TEMP_SUFFIX)) {
					file.delete();
				} else if (name.endsWith(INFO_SUFFIX)) {
					loadEntry(file);
				}
			}
		}
		mIsOpen = true;
		return true;
	}

	@Override
	public synchronized void close() throws IOException {
		// Only the index is dropped; the files stay and the next open reads them again.
		mIsOpen = false;
		mEntries.clear();
	}

	@Override
	public synchronized boolean remove() throws IllegalStateException, IOException {
		checkOpen();
		clear();
		mIsOpen = false;
		// A directory can be deleted only when it is empty, so any other file left in it makes
		// this return false.
		return mDirectory.delete();
	}

	@Override
	public synchronized void clear() throws IllegalStateException, IOException {
		checkOpen();
		// Iterates over a copy because delete removes entries from the map being walked.
		for (Entry entry : new ArrayList<Entry>(mEntries.values())) {
			delete(entry);
		}
	}

	@Override
	public synchronized boolean containsEntry(String id) throws IllegalStateException {
		checkOpen();
		return mEntries.containsKey(id);
	}

	@Override
	public synchronized boolean removeEntry(String id) throws IllegalStateException, IOException {
		checkOpen();
		Entry entry = mEntries.get(id);
		// A locked entry is kept and reported as not removed.
		if (entry == null || entry.mLockCount > 0) {
			return false;
		}
		delete(entry);
		return true;
	}

	@Override
	public synchronized DownloadCacheEntry getEntry(String id) throws IllegalStateException {
		checkOpen();
		// Reading the map marks the entry as recently used.
		return mEntries.get(id);
	}

	@Override
	public synchronized DownloadCacheReservation reserveEntry(String id, String contentType)
			throws IllegalStateException, IOException {
		checkOpen();
		return new Reservation(id, contentType);
	}

	@Override
	public synchronized long getCurrentSize() throws IllegalStateException {
		checkOpen();
		return mCurrentSize;
	}

	@Override
	public synchronized long getSizeLimit() throws IllegalStateException {
		checkOpen();
		return mSizeLimit;
	}

	@Override
	public synchronized boolean setSizeLimit(long maxSize) throws IllegalStateException {
		checkOpen();
		if (maxSize < 0 && maxSize != UNLIMITED_SIZE) {
			return false;
		}
		mSizeLimit = maxSize;
		trim();
		return true;
	}

	private void checkOpen() {
		if (!mIsOpen) {
			throw new IllegalStateException("The download cache is not open");
		}
	}

	private void loadEntry(File infoFile) {
		// Example: ab12.info gives the base ab12 and the data file ab12.data.
		String base = infoFile.getName().substring(0,
				infoFile.getName().length() - INFO_SUFFIX.length());
		File dataFile = new File(mDirectory, base + DATA_SUFFIX);
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(infoFile));
			try {
				String id = in.readUTF();
				// The same layout that commit writes: the id, a flag, then the content type only
				// when the flag is true.
				String contentType = in.readBoolean() ? in.readUTF() : null;
				if (dataFile.isFile()) {
					Entry entry = new Entry(id, contentType, dataFile, infoFile);
					mEntries.put(id, entry);
					mCurrentSize += dataFile.length();
					return;
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// A damaged entry is dropped below.
		}
		// Reached when the data file is missing or the description can't be read; both files are
		// deleted so the pair is not loaded again.
		infoFile.delete();
		dataFile.delete();
	}

	private void delete(Entry entry) {
		mEntries.remove(entry.mId);
		// The length is read before the delete, because a deleted file reports length 0.
		mCurrentSize -= entry.mData.length();
		entry.mData.delete();
		entry.mInfo.delete();
	}

	/** Removes the least recently used unlocked entries until the cache is within its limit. */
	private void trim() {
		if (mSizeLimit == UNLIMITED_SIZE) {
			return;
		}
		// A snapshot in least recently used order, so deleting inside the loop does not disturb
		// the live map.
		List<Entry> oldestFirst = new ArrayList<Entry>(mEntries.values());
		// Example: with limit 100 and entries A 60 locked, B 50 and C 30, the total is 140; A is
		// skipped and B removed, which leaves 90, so the loop stops before C.
		for (int i = 0; i < oldestFirst.size() && mCurrentSize > mSizeLimit; i++) {
			if (oldestFirst.get(i).mLockCount == 0) {
				delete(oldestFirst.get(i));
			}
		}
	}

	private synchronized void commit(Reservation reservation) throws IOException {
		checkOpen();
		String base = hash(reservation.mId);
		File dataFile = new File(mDirectory, base + DATA_SUFFIX);
		File infoFile = new File(mDirectory, base + INFO_SUFFIX);
		Entry old = mEntries.get(reservation.mId);
		if (old != null) {
			// A reader holding the old file must not see it replaced, so commit fails instead.
			if (old.mLockCount > 0) {
				throw new IOException("Entry " + reservation.mId + " is in use");
			}
			delete(old);
		}
		// Written under a temporary name, so a crash leaves only a .tmp file, which open deletes,
		// and never a half-written description.
		File infoTemp = new File(mDirectory, base + INFO_SUFFIX + TEMP_SUFFIX);
		DataOutputStream out = new DataOutputStream(new FileOutputStream(infoTemp));
		try {
			out.writeUTF(reservation.mId);
			out.writeBoolean(reservation.mContentType != null);
			if (reservation.mContentType != null) {
				out.writeUTF(reservation.mContentType);
			}
		} finally {
			out.close();
		}
		// The data file is moved first; if either rename fails, all three files are deleted so no
		// data file is left without a description.
		if (!reservation.mTemp.renameTo(dataFile) || !infoTemp.renameTo(infoFile)) {
			reservation.mTemp.delete();
			infoTemp.delete();
			dataFile.delete();
			throw new IOException("Could not store entry " + reservation.mId);
		}
		mEntries.put(reservation.mId, new Entry(reservation.mId, reservation.mContentType,
				dataFile, infoFile));
		mCurrentSize += dataFile.length();
		// Trim can drop this new entry as well, once everything older is gone and it alone is over
		// the limit.
		trim();
	}

	private static String hash(String id) {
		try {
			// Each byte becomes two lowercase hex digits, high nibble first, so 0x3f gives 3f and
			// the name is 40 characters long.
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(id.getBytes(UTF_8));
			StringBuilder hex = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				hex.append(Character.forDigit((b >> 4) & 0xf, 16));
				hex.append(Character.forDigit(b & 0xf, 16));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Fallback when SHA-1 is unavailable: the 32-bit hash code in hex.
			return Integer.toHexString(id.hashCode());
		}
	}

	/** A stored entry; while locked it is not removed to make room. */
	private final class Entry implements DownloadCacheEntry {
		private final String mId;
		private final String mContentType;
		private final File mData;
		private final File mInfo;
		/**
		 * Guarded by the cache's monitor; trim, removeEntry and commit leave the entry alone while
		 * this is above zero.
		 */
		private int mLockCount;

		Entry(String id, String contentType, File data, File info) {
			mId = id;
			mContentType = contentType;
			mData = data;
			mInfo = info;
		}

		@Override
		public String getId() {
			return mId;
		}

		@Override
		public String getContentType() {
			return mContentType;
		}

		@Override
		public File lock() {
			synchronized (DownloadCacheImpl.this) {
				// An entry that was removed or replaced after it was handed out returns null
				// instead of a file that may be gone.
				if (mEntries.get(mId) != this) {
					return null;
				}
				mLockCount++;
				return mData;
			}
		}

		@Override
		public boolean unlock() {
			synchronized (DownloadCacheImpl.this) {
				// An unmatched unlock returns false instead of making the count negative.
				if (mLockCount == 0) {
					return false;
				}
				mLockCount--;
				return true;
			}
		}
	}

	/** Data being written for an entry; it becomes the entry when committed. */
	private final class Reservation implements DownloadCacheReservation {
		private final String mId;
		private final String mContentType;
		private final File mTemp;
		private OutputStream mOutput;
		private boolean mIsDone;

		Reservation(String id, String contentType) throws IOException {
			mId = id;
			mContentType = contentType;
			// Created in the cache directory so that commit's rename stays within one directory,
			// and given the .tmp suffix so that open clears leftovers.
			mTemp = File.createTempFile("entry", TEMP_SUFFIX, mDirectory);
		}

		@Override
		public String getId() {
			return mId;
		}

		@Override
		public String getContentType() {
			return mContentType;
		}

		@Override
		public synchronized OutputStream getOutputStream() throws IOException {
			if (mIsDone) {
				throw new IOException("The reservation is finished");
			}
			// Opened once; every later call returns the same stream.
			if (mOutput == null) {
				mOutput = new FileOutputStream(mTemp);
			}
			return mOutput;
		}

		@Override
		public synchronized void commit() throws IllegalStateException, IOException {
			if (mIsDone) {
				throw new IllegalStateException("The reservation is finished");
			}
			// Marked done before the cache commit, so a second commit throws and a later abort
			// does nothing, even if the cache commit fails.
			mIsDone = true;
			if (mOutput != null) {
				// Closing flushes the data before the file is renamed.
				mOutput.close();
			}
			DownloadCacheImpl.this.commit(this);
		}

		@Override
		public synchronized void abort() throws IOException {
			// Repeated calls, and calls after commit, return at once.
			if (mIsDone) {
				return;
			}
			mIsDone = true;
			if (mOutput != null) {
				mOutput.close();
			}
			mTemp.delete();
		}
	}
}
