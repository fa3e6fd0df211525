package com.sollavia.bxfile.dataseries;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Property of a BX data series or of one of its fields: a UID and its little-endian data
 */
public class Property {

	int mUid;

	/**
	 * Null when the property was written with length 0.
	 */
	byte[] mData;

	public Property(int uid, byte[] data) {
		mUid = uid;
		mData = data;
	}

	/**
	 * Signed, as Field.getInt8; the DataType codes are all small positive values.
	 */
	public byte getInt8() {
		return mData[0];
	}

	public double getDouble() {
		return ByteBuffer.wrap(mData).order(ByteOrder.LITTLE_ENDIAN).getDouble();
	}

	@Override
	public String toString() {
		return String.format("Property uid=%08X length=%d", mUid, mData == null ? 0 : mData.length);
	}
}
