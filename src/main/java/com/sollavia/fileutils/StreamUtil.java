package com.sollavia.fileutils;

import java.io.EOFException;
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
		int done = 0;

		// InputStream.read may return fewer bytes than asked, so it is called until all are in.
		while (done < b.length) {
			int ret = is.read(b, done, b.length - done);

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

	public static boolean forceSkip(InputStream is, long n) throws IOException {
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
