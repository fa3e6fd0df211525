package com.sollavia.fileutils;

import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;

/**
 * Writes a new version of a file aside; close() commits it in place of the old one in a single
 * step, so readers see either the old or the new content, never part of it.
 */
public class AtomicFileOutputStream extends FilterOutputStream {

	private final AtomicFile mFile;
	private boolean mClosed = false;

	/**
	 * Set when a write fails; close() then drops the new version and the old one stays.
	 */
	private boolean mFailed = false;

	public AtomicFileOutputStream(File file) throws IOException {
		this(new AtomicFile(file));
	}

	private AtomicFileOutputStream(AtomicFile file) throws IOException {
		super(file.startWrite());
		mFile = file;
	}

	@Override
	public void write(int b) throws IOException {
		try {
			out.write(b);
		}
		catch (IOException e) {
			mFailed = true;
			throw e;
		}
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// FilterOutputStream would write the array one byte at a time.
		try {
			out.write(b, off, len);
		}
		catch (IOException e) {
			mFailed = true;
			throw e;
		}
	}

	@Override
	public void close() throws IOException {
		if (mClosed) {
			return;
		}

		mClosed = true;

		if (mFailed) {
			mFile.failWrite((FileOutputStream) out);
		}
		else {
			mFile.finishWrite((FileOutputStream) out);
		}
	}
}
