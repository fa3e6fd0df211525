package com.sollavia.bxfile.container;

import com.sollavia.bxfile.util.FixedLengthStream;
import com.sollavia.bxfile.util.StreamUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream representing one of BX file's sections.
 * 
 * In case of ambiguity, force* methods always return false on EOF, or throw
 * EOFException if partial data read. Non-force methods return values according
 * to standard InputStream semantics.
 */
public class BXSectionInputStream extends InputStream implements FixedLengthStream {

	/**
	 * All reads and skips go through the parent, which checks that this stream is still the active
	 * section and tracks its position.
	 */
	private final BXFileReader mParent;
	public final long sectionLength;

	@Override
	public long getLength() {
		return sectionLength;
	}

	public BXSectionInputStream(BXFileReader parent, long sectionLength) {
		this.mParent = parent;
		this.sectionLength = sectionLength;
	}

	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return mParent.readInSection(this, b, off, len);
	}
	
	public boolean forceRead(byte[] b, int off, int len) throws IOException {
		return StreamUtil.read(this, b, off, len);
	}
	
	public boolean forceRead(byte[] b) throws IOException {
		return StreamUtil.read(this, b);
	}

	public boolean forceSkip(long n) throws IOException {
		return StreamUtil.skip(this, n);
	}

	@Override
	public long skip(long n) throws IOException {
		return mParent.skipInSection(this, n);
	}

	private boolean mClosed;

	@Override
	public void close() throws IOException {
		// Closing moves the parent on to the next section header, so this stream cannot be used
		// again; closing it again does nothing.
		if (mClosed) {
			return;
		}
		mClosed = true;
		mParent.closeSection();
	}

	private byte[] mBuf = new byte[1];

	@Override
	public int read() throws IOException {
		if (mParent.readInSection(this, mBuf, 0, mBuf.length) == -1) {
			return -1;
		}

		// The mask yields 0 to 255 as InputStream.read requires, leaving -1 to mean end of
		// section.
		return mBuf[0] & 0xFF;
	}
}
