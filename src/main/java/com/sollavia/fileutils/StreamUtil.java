package com.sollavia.fileutils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers. force* methods return false on EOF before any byte, or throw EOFException if
 * EOF comes after part of the data.
 */
public final class StreamUtil {

	private StreamUtil() {
	}

	/**
	 * Fills the whole array.
	 */
	public static boolean forceRead(InputStream is, byte[] b) throws IOException {
		return com.sollavia.bxfile.util.StreamUtil.read(is, b);
	}

	public static boolean forceSkip(InputStream is, long n) throws IOException {
		return com.sollavia.bxfile.util.StreamUtil.skip(is, n);
	}

	/**
	 * Copies until the input ends; neither stream is closed.
	 */
	public static void copy(InputStream is, OutputStream os, int bufSize) throws IOException {
		byte[] buf = new byte[bufSize];
		int ret;

		while ((ret = is.read(buf)) != -1) {
			os.write(buf, 0, ret);
		}
	}
}
