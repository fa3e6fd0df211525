package com.sollavia.fileutils;

import java.io.File;

/**
 * File name extension helpers.
 */
public final class FileExt {

	private FileExt() {
	}

	/**
	 * Returns the file in the same directory with its last extension replaced (or, if it has none,
	 * added); e.g. a.b.m4a with ".preview" gives a.b.preview.
	 * @param newExt The new extension, dot included
	 */
	public static File change(File file, String newExt) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');

		if (dot >= 0) {
			name = name.substring(0, dot);
		}

		return new File(file.getParentFile(), name + newExt);
	}
}
