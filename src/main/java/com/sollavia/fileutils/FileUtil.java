/*
 * Reads a whole file into a String by copying its bytes into memory and decoding them with the
 * given charset, and replaces a file's content with a string's encoded bytes. Each method opens
 * and closes its own file stream.
 */
package com.sollavia.fileutils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Whole-file reads and writes.
 */
public final class FileUtil {

	private FileUtil() {
	}

	public static String readFullyToString(File file, Charset charset) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		try (InputStream in = new FileInputStream(file)) {
			// Copies in 16384-byte chunks until EOF. The in-memory output needs no closing.
			StreamUtil.copy(in, out, 16384);
		}

		return new String(out.toByteArray(), charset);
	}

	/**
	 * Replaces the file's content with the text.
	 */
	public static void writeFully(File file, String text, Charset charset) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes(charset));
		}
	}
}
