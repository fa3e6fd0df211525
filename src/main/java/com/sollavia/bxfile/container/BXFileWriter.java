/*
 * Writes a BX file. It starts with an 8-byte little-endian header holding the magic word and spec
 * version, followed by sections. beginSection writes each section's UID and a placeholder length.
 * Writes through the returned BXSectionOutputStream go through writeInSection, which counts the
 * bytes. Closing that stream calls endSection, which seeks back to patch the real length into the
 * header. Only one section may be open at a time. After any I/O failure the file stream is closed,
 * and later calls throw IllegalStateException.
 */
package com.sollavia.bxfile.container;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * BX File writer
 */
public class BXFileWriter implements Closeable {

	/**
	 * Becomes null once closed or after a failed write; assertFOS rejects use after that.
	 */
	private FileOutputStream mFOS;

	/**
	 * File offset where the open section's header begins; endSection seeks to this offset plus 4
	 * to patch the length.
	 */
	private long mCurrentSectionPos;
	/**
	 * Body bytes written so far; must fit the header's unsigned 32-bit length field.
	 */
	private long mCurrentSectionLength;

	private BXSectionOutputStream mCurrentSection;

	/**
	 * Starts writing a BX file
	 * @param file The file
	 * @throws IOException
	 */
	public BXFileWriter(File file) throws IOException {
		mFOS = new FileOutputStream(file);

		// header
		try {
			mFOS.write(ByteBuffer.allocate(8)
					.order(ByteOrder.LITTLE_ENDIAN)
					.putInt(Consts.MAGIC_WORD)
					.putInt(Consts.SPEC_VERSION)
					.array());
		}
		catch (IOException e) {
			closeFOS();
			throw e;
		}
	}

	private void closeFOS() {
		if (mFOS != null) {
			try {
				mFOS.close();
			} catch (IOException e) {
				// ignore
			}

			mFOS = null;
		}
	}

	private void assertFOS() {
		if (mFOS == null) {
			throw new IllegalStateException("File stream closed");
		}
	}

	/**
	 * Starts writing the next section
	 * @param uid Section's UID
	 * @return OutputStream (writes will be relative to the section's beginning)
	 * @throws IOException
	 */
	public BXSectionOutputStream beginSection(int uid) throws IOException {
		assertFOS();

		if (mCurrentSection != null) {
			throw new IllegalStateException("beginSection called with an open section");
		}

		try {
			// Recorded before the header is written, so for the first section this is 8, just past
			// the file header.
			mCurrentSectionPos = mFOS.getChannel().position();

			// -1 is stored as 0xFFFFFFFF, which BXFileReader treats as a section running to the
			// end of the file until endSection overwrites it.
			mFOS.write(ByteBuffer.allocate(8)
					.order(ByteOrder.LITTLE_ENDIAN)
					.putInt(uid)
					.putInt(-1 /* section length */)
					.array());
		} catch (IOException e) {
			closeFOS();
			throw e;
		}

		mCurrentSectionLength = 0;

		mCurrentSection = new BXSectionOutputStream(this);
		return mCurrentSection;
	}

	////////////////////////////////////////////////////////////////////////////
	///////////////////// methods used by BXSectionOutputStream ////////////////
	////////////////////////////////////////////////////////////////////////////

	void writeInSection(BXSectionOutputStream section,
			byte[] buf, int write_offset,
			int write_len) throws IOException {
		assertFOS();

		if (section != mCurrentSection) {
			throw new IllegalStateException("Writing to a section which is not the active one");
		}

		try {
			mFOS.write(buf, write_offset, write_len);
		}
		catch (IOException e) {
			closeFOS();
			throw e;
		}

		mCurrentSectionLength += write_len;

		// The check runs after the bytes are written, so an oversized section closes the file.
		if (mCurrentSectionLength > 0xFFFFFFFFL) {
			closeFOS();
			throw new RuntimeException("Section too large");
		}
	}

	void endSection(BXSectionOutputStream section)
			throws IOException {
		assertFOS();

		if (mCurrentSection == null) {
			throw new IllegalStateException(
					"endSection called with no open section");
		}

		if (section != mCurrentSection) {
			throw new IllegalStateException(
					"endSection being called with the wrong section");
		}

		try {
			// Plus 4 skips the UID to reach the length field; a section starting at 8 has its
			// length at 12.
			mFOS.getChannel().position(mCurrentSectionPos + 4);

			mFOS.write(ByteBuffer.allocate(4)
					.order(ByteOrder.LITTLE_ENDIAN)
					.putInt((int) mCurrentSectionLength)
					.array());

			// Moves back to the end so the next beginSection appends after this body.
			mFOS.getChannel().position(mFOS.getChannel().size());
		} catch (IOException e) {
			closeFOS();
			throw e;
		}

		mCurrentSection = null;
	}

	@Override
	public void close() throws IOException {
		// Closes an open section first so its length is patched; errors there are ignored so the
		// file still closes.
		if (mCurrentSection != null) {
			try {
				mCurrentSection.close();
			} catch (IOException e) {
				// ignore this
			}
		}

		closeFOS();
	}

}
