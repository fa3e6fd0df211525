package com.sollavia.fileutils;

import android.util.AtomicFile;

import java.io.File;

/**
 * Helpers for files written with AtomicFileOutputStream.
 */
public final class AtomicFileUtil {

	private AtomicFileUtil() {
	}

	/**
	 * Deletes the file together with any uncommitted or backup version of it.
	 */
	public static void deleteFile(File file) {
		new AtomicFile(file).delete();
	}
}
