package com.sollavia.fileutils;

import android.util.AtomicFile;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;

/**
 * Reads the last version of a file that AtomicFileOutputStream committed.
 */
public class AtomicFileInputStream extends FilterInputStream {

	/**
	 * @throws java.io.FileNotFoundException If no version was ever committed
	 */
	public AtomicFileInputStream(File file) throws IOException {
		// openRead first drops the leftovers of a write that was never committed.
		super(new AtomicFile(file).openRead());
	}
}
