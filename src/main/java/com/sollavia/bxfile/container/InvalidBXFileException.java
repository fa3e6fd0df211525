/*
 * IOException for a file whose header is too short, or has a wrong magic word or spec version.
 */
package com.sollavia.bxfile.container;

import java.io.IOException;

public class InvalidBXFileException extends IOException {

	public InvalidBXFileException() {
		super("Invalid BX file");
	}
	
	public InvalidBXFileException(String message) {
		super(message);
	}

}
