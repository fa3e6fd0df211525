package com.sollavia.bxfile.container;

import com.sollavia.bxfile.util.StreamUtil;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * BX File reader
 */
public class BXFileReader implements Closeable {

	/**
	 * Null once the reader is closed; any I/O failure also closes it, so a reader never continues
	 * from an unknown file position.
	 */
	private FileInputStream mFIS;

	private int mCurrentSectionUID;
	/**
	 * Position counts body bytes consumed in the current section, from 0 up to
	 * mCurrentSectionLength.
	 */
	private long mCurrentSectionPos, mCurrentSectionLength;
	private BXSectionInputStream mCurrentSection;
	private boolean mIsEOF;

	/**
	 * Opens the BX file for reading
	 * @param file The file
	 * @throws IOException
	 */
	public BXFileReader(File file) throws IOException {
		mFIS = new FileInputStream(file);

		// header
		ByteBuffer buf = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);

		// The file header is two little-endian ints (magic word, spec version), and the first
		// section header follows immediately.
		try {
			if (!StreamUtil.read(mFIS, buf.array())) {
				throw new InvalidBXFileException();
			}

			if (buf.getInt(0) != Consts.MAGIC_WORD) {
				throw new InvalidBXFileException("Invalid magic word");
			}

			if (buf.getInt(4) != Consts.SPEC_VERSION) {
				throw new InvalidBXFileException("Unsupported spec version");
			}

			readSectionHeader();
		}
		catch (IOException e) {
			// The caller never receives an instance to close, so the stream is closed here before
			// rethrowing.
			closeFIS();
			throw e;
		}
	}

	private void closeFIS() {
		if (mFIS != null) {
			try {
				mFIS.close();
			}
			catch (IOException e) {
				// ignore
			}

			mFIS = null;
		}
	}

	private void assertFIS() {
		if (mFIS == null) {
			throw new IllegalStateException("File stream closed");
		}
	}

	private void readSectionHeader() throws IOException {
		ByteBuffer buf = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);

		try {
			if (!StreamUtil.read(mFIS, buf.array())) {
				// Running out of bytes exactly at a section boundary is a normal end of file, not
				// an error.
				mIsEOF = true;
				return;
			}

			mCurrentSectionUID = buf.getInt(0);
			mCurrentSectionPos = 0;
			// The mask reads the 32-bit length as unsigned, so values up to 0xFFFFFFFE stay
			// positive.
			mCurrentSectionLength = buf.getInt(4) & 0xFFFFFFFFL;

			// The writer stores -1 here until endSection patches in the real length, so a section
			// that was never ended runs to the end of the file.
			if (mCurrentSectionLength == 0xFFFFFFFFL) {
				// last section; determine length from file length
				mCurrentSectionLength = mFIS.getChannel().size() - mFIS.getChannel().position();
			}
		}
		catch (IOException e) {
			closeFIS();
			throw e;
		}
	}

	/**
	 * Returns whether the end of the file has been reached
	 * @return Boolean
	 */
	public boolean isEOF() {
		return mIsEOF;
	}

	/**
	 * Returns the UID associated with the current section
	 * @return Section UID
	 */
	public int getSectionUID() {
		if (mIsEOF) {
			throw new IllegalStateException("EOF");
		}

		return mCurrentSectionUID;
	}

	/**
	 * Returns the length of the current section
	 * @return Length in bytes
	 */
	public long getSectionLength() {
		if (mIsEOF) {
			throw new IllegalStateException("EOF");
		}

		return mCurrentSectionLength;
	}

	/**
	 * Skips over the current section
	 * @throws IOException
	 */
	public void skipSection() throws IOException {
		assertFIS();

		if (mCurrentSection != null) {
			throw new IllegalStateException("skipSection called with an open section");
		}

		if (mIsEOF) {
			throw new IllegalStateException("EOF");
		}

		try {
			// the section header was already read, so skip only the section body
			if (mFIS.skip(mCurrentSectionLength) < mCurrentSectionLength) {
				throw new IOException("EOF while skipping section");
			}

			// proceed to the next section
			readSectionHeader();
		}
		catch (IOException e) {
			closeFIS();
			throw e;
		}
	}

	/**
	 * Opens the current section for reading. There may only be one section open at a time.
	 * @return The InputStream (reads will be relative to the section's beginning)
	 * @throws IOException On I/O error
	 * @throws EOFException When at EOF
	 */
	public BXSectionInputStream openSection() throws IOException {
		assertFIS();

		if (mIsEOF) {
			throw new EOFException();
		}

		if (mCurrentSection != null) {
			throw new IllegalStateException("openSection called with an open section");
		}

		// Reads through this stream are bounded by the section length, and it must be closed
		// before the next section can be opened or skipped.
		mCurrentSection = new BXSectionInputStream(this, mCurrentSectionLength);

		return mCurrentSection;
	}

	////////////////////////////////////////////////////////////////////////////
	///////////////////// methods used by BXSectionInputStream /////////////////
	////////////////////////////////////////////////////////////////////////////

	int readInSection(BXSectionInputStream section, byte[] buf, int read_offset,
			int read_maxlen) throws IOException {
		assertFIS();

		// Only the most recently opened stream may read, so a stale stream from an earlier section
		// is rejected.
		if (section != mCurrentSection) {
			throw new IllegalStateException(
					"Reading from a section which is not the active one");
		}

		// A zero-length request returns 0 before the end check, as InputStream requires.
		if (read_maxlen == 0) {
			return 0;
		}

		// Clamp so a read never crosses into the next section header; e.g. length 10, pos 8,
		// request 5 reads 2.
		if (mCurrentSectionPos + read_maxlen > mCurrentSectionLength) {
			read_maxlen = (int) (mCurrentSectionLength - mCurrentSectionPos);
		}

		// The section is fully consumed, so end of stream is reported even though the file
		// continues.
		if (read_maxlen == 0) {
			return -1;
		}

		int ret;

		try {
			ret = mFIS.read(buf, read_offset, read_maxlen);
		}
		catch (IOException e) {
			closeFIS();
			throw e;
		}
		
		if (ret > 0) {
			mCurrentSectionPos += ret;
		}

		return ret;
	}

	long skipInSection(BXSectionInputStream section, long n)
			throws IOException {
		assertFIS();

		if (section != mCurrentSection) {
			throw new IllegalStateException(
					"Reading from a section which is not the active one");
		}

		if (n == 0) {
			return 0;
		}

		if (mCurrentSectionPos + n > mCurrentSectionLength) {
			n = mCurrentSectionLength - mCurrentSectionPos;
		}

		if (n == 0) {
			return 0;
		}

		long ret;

		try {
			ret = mFIS.skip(n);
		}
		catch (IOException e) {
			closeFIS();
			throw e;
		}

		if (ret > 0) {
			mCurrentSectionPos += ret;
		}

		return ret;
	}

	void closeSection() throws IOException {
		assertFIS();

		if (mCurrentSection == null) {
			throw new IllegalStateException(
					"closeSection called without an open section");
		}

		// seek to end of section (accounts for incomplete reads)
		try {
			// Skipping the unread remainder puts the file position on the next section header,
			// whether or not the caller read the whole body.
			if (!StreamUtil.skip(mFIS, mCurrentSectionLength
					- mCurrentSectionPos)) {
				// seeking beyond the end of the file, so this must be the last
				// section
				mIsEOF = true;
			}
			else {
				// read the header of the next section
				readSectionHeader();
			}
		}
		catch (IOException e) {
			closeFIS();
			throw e;
		}

		// Cleared only on success; after an exception the file stream is already closed.
		mCurrentSection = null;
	}

	@Override
	public void close() throws IOException {
		closeFIS();
	}

}
