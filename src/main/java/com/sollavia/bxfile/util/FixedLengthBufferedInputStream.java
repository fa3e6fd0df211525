package com.sollavia.bxfile.util;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * BufferedInputStream that keeps the length of the stream it wraps, so a reader can still tell
 * the section length through the buffer.
 */
public class FixedLengthBufferedInputStream extends BufferedInputStream implements FixedLengthStream {

	/**
	 * -1 when the wrapped stream's length is unknown.
	 */
	private final long mLength;

	public FixedLengthBufferedInputStream(InputStream in) {
		super(in);

		if (in instanceof FixedLengthStream) {
			mLength = ((FixedLengthStream) in).getLength();
		}
		else {
			mLength = -1;
		}
	}

	@Override
	public long getLength() {
		return mLength;
	}
}
