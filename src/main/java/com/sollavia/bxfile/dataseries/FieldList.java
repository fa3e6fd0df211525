package com.sollavia.bxfile.dataseries;

import com.sollavia.bxfile.util.StreamUtil;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Fields in declaration order, which is also the order of their data within a packet.
 */
public class FieldList extends ArrayList<Field> {

	/**
	 * Returns the n-th (from 0) field with the given UID, or null if there are fewer.
	 */
	public Field find(int uid, int n) {
		for (Field field : this) {
			if (field.mUid == uid && n-- == 0) {
				return field;
			}
		}

		return null;
	}

	public void fetchCommonProperties() {
		for (Field field : this) {
			field.fetchCommonProperties();
		}
	}

	/**
	 * Reads one packet body into the fields, then the data token (3) that starts the next packet,
	 * so the stream is again at a packet body, as BXDataSeriesReader leaves it after the header.
	 * @return True if a packet was read, false at the end of the stream
	 * @throws EOFException If the stream ends inside a packet
	 */
	public boolean readFromStream(InputStream is) throws IOException {
		boolean started = false;

		for (Field field : this) {
			if (!StreamUtil.read(is, field.mData)) {
				if (started) {
					throw new EOFException();
				}

				return false;
			}

			started |= field.mData.length > 0;
		}

		int tok = is.read();

		if (tok != -1 && tok != 3) {
			throw new IOException("Invalid data series token");
		}

		return true;
	}
}
