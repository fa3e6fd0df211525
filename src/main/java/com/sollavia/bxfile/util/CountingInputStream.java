package com.sollavia.bxfile.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read or skipped through it.
 */
public class CountingInputStream extends FilterInputStream {

	private long mCount = 0;

	public CountingInputStream(InputStream in) {
		super(in);
	}

	/**
	 * @return Bytes consumed so far
	 */
	public long getCount() {
		return mCount;
	}

	@Override
	public int read() throws IOException {
		int ret = super.read();

		if (ret != -1) {
			mCount++;
		}

		return ret;
	}

	/**
	 * Reads until the array is full or the stream ends, so a short count always means EOF (a
	 * BufferedInputStream underneath may otherwise stop at its buffer's end).
	 */
	@Override
	public int read(byte[] b) throws IOException {
		int done = 0;

		while (done < b.length) {
			int ret = read(b, done, b.length - done);

			if (ret == -1) {
				return done == 0 ? -1 : done;
			}

			done += ret;
		}

		return done;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int ret = super.read(b, off, len);

		if (ret > 0) {
			mCount += ret;
		}

		return ret;
	}

	@Override
	public long skip(long n) throws IOException {
		long ret = super.skip(n);

		if (ret > 0) {
			mCount += ret;
		}

		return ret;
	}
}
