package com.sollavia.bxfile.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads and skips that either complete or tell why not: they return false on EOF before any byte,
 * or throw EOFException if EOF comes after part of the data.
 */
public final class StreamUtil {

	private StreamUtil() {
	}

	public static boolean read(InputStream is, byte[] b) throws IOException {
		return read(is, b, 0, b.length);
	}

	public static boolean read(InputStream is, byte[] b, int off, int len) throws IOException {
		int done = 0;

		// InputStream.read may return fewer bytes than asked, so it is called until all are in.
		while (done < len) {
			int ret = is.read(b, off + done, len - done);

			if (ret == -1) {
				if (done == 0) {
					return false;
				}

				throw new EOFException();
			}

			done += ret;
		}

		return true;
	}

	public static boolean skip(InputStream is, long n) throws IOException {
		long done = 0;

		while (done < n) {
			long ret = is.skip(n - done);

			if (ret > 0) {
				done += ret;
				continue;
			}

			// A skip of 0 may or may not be EOF, so one byte is read to tell.
			if (is.read() == -1) {
				if (done == 0) {
					return false;
				}

				throw new EOFException();
			}

			done++;
		}

		return true;
	}
}
