package com.sollavia.bxfile.container;

class Consts {

	/**
	 * Compared with the first four file bytes, read as a little-endian int.
	 */
	public final static int MAGIC_WORD = 0x4C465842; // "BXFL" in little-endian byte order

	/**
	 * The reader rejects any file whose version differs from this exactly.
	 */
	public final static int SPEC_VERSION = 1;
}
