package com.sollavia.bxfile.container;

import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStream representing one of BX file's sections
 */
public class BXSectionOutputStream extends OutputStream {

	private final BXFileWriter mParent;

	public BXSectionOutputStream(BXFileWriter parent) {
		this.mParent = parent;
	}
	
	/**
	 * A single byte goes through the array path so the parent counts it in the section length.
	 */
	@Override
	public void write(int b) throws IOException {
		mBuf[0] = (byte)b;
		write(mBuf);
	}

	@Override
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		mParent.writeInSection(this, b, off, len);
	}

	private boolean mClosed;

	@Override
	public void close() throws IOException {
		// Closing patches this section's length into its header; it must happen before the next
		// beginSection. Closing it again does nothing.
		if (mClosed) {
			return;
		}
		mClosed = true;
		mParent.endSection(this);
	}

	private byte[] mBuf = new byte[1];
}
