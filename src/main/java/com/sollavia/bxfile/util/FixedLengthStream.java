package com.sollavia.bxfile.util;

/**
 * A stream whose total length is known before reading, such as a BX file section.
 */
public interface FixedLengthStream {

	/**
	 * @return Total length of the stream in bytes
	 */
	long getLength();
}
