/*
 * Writes the data series format that BXDataSeriesReader parses. Field declarations and properties
 * come first, each with a 9-byte little-endian header of token byte, UID and length; a property's
 * bytes follow its header. Packets follow, each opened by a one-byte data token. A property
 * written after a field declaration belongs to that field. Once writePacketStart runs, no further
 * declarations or properties are accepted.
 */
package com.sollavia.bxfile.dataseries;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BXDataSeriesWriter {
	
	private final OutputStream mOS;

	private final static byte FIELD_TOKEN = 1;
	private final static byte PROPERTY_TOKEN = 2;
	private final static byte[] DATA_TOKEN = { 3 };
	
	private boolean mWritingPackets = false;
	
	/**
	 * Expected packet size from the declarations, and bytes written into the current packet so
	 * far.
	 */
	private int mPacketLength = 0;
	private int mCurPacketLength = 0;
	
	/**
	 * Shared 8-byte little-endian scratch buffer; each typed write fills index 0 and copies only
	 * the bytes it needs.
	 */
	private ByteBuffer mBuf;

	public BXDataSeriesWriter(OutputStream os) {
		mOS = os;
		mBuf = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
	}

	public void writeProperty(int uid, byte[] data, int off, int len) throws IOException {
		if (mWritingPackets) {
			throw new IllegalStateException();
		}

		ByteBuffer bb = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN)
			.put(PROPERTY_TOKEN)
			.putInt(uid)
			.putInt(len)
			;

		mOS.write(bb.array());

		mOS.write(data, off, len);
	}

	public void writeProperty(int uid, byte[] data) throws IOException {
		writeProperty(uid, data, 0, data.length);
	}

	public void writePropertyString(int uid, String value) throws IOException {
		writeProperty(uid, value.getBytes("UTF-8"));
	}

	public void writePropertyDouble(int uid, double value) throws IOException {
		mBuf.putDouble(0, value);
		writeProperty(uid, mBuf.array(), 0, 8);
	}

	public void writePropertyFloat(int uid, float value) throws IOException {
		mBuf.putFloat(0, value);
		writeProperty(uid, mBuf.array(), 0, 4);
	}

	public void writePropertyInt16(int uid, short value) throws IOException {
		mBuf.putShort(0, value);
		writeProperty(uid, mBuf.array(), 0, 2);
	}

	public void writePropertyUInt16(int uid, int value) throws IOException {
		// Only the low 16 bits are kept, so 65535 is written as FF FF.
		mBuf.putShort(0, (short) value);
		writeProperty(uid, mBuf.array(), 0, 2);
	}

	public void writePropertyUInt8(int uid, int value) throws IOException {
		mBuf.put(0, (byte) value);
		writeProperty(uid, mBuf.array(), 0, 1);
	}

	public void writeFieldDeclaration(int uid, int len) throws IOException {
		if (mWritingPackets) {
			throw new IllegalStateException("Already started writing packets");
		}

		ByteBuffer bb = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN)
			.put(FIELD_TOKEN)
			.putInt(uid)
			.putInt(len)
			;

		mOS.write(bb.array());

		// For example, declarations of 2 and 4 bytes make each packet 6 bytes.
		mPacketLength += len;
	}

	public void writePacketStart() throws IOException {
		// A packet must be closed with writePacketEnd before the next starts.
		if (mCurPacketLength != 0) {
			throw new IllegalStateException();
		}

		mWritingPackets = true;
		mOS.write(DATA_TOKEN);
	}

	public void writePacket(byte[] data, int off, int len) throws IOException {
		mOS.write(data, off, len);
		
		mCurPacketLength += len;
	}

	public void writePacket(byte[] data) throws IOException {
		writePacket(data, 0, data.length);
	}

	public void writePacketUInt8(int v) throws IOException {
		mBuf.put(0, (byte) v);		
		writePacket(mBuf.array(), 0, 1);
	}
	
	public void writePacketInt16(short v) throws IOException {
		mBuf.putShort(0, v);
		writePacket(mBuf.array(), 0, 2);
	}
	
	public void writePacketUInt16(int v) throws IOException {
		mBuf.putShort(0, (short) v);
		writePacket(mBuf.array(), 0, 2);
	}

	public void writePacketFloat(float v) throws IOException {
		mBuf.putFloat(0, v);
		writePacket(mBuf.array(), 0, 4);
	}

	public void writePacketEnd() throws IOException {
		// Checks that the value writes since writePacketStart add up to the declared field
		// lengths, then resets for the next packet.
		if (mCurPacketLength != mPacketLength) {
			throw new IllegalStateException("Packet length mismatch");
		}

		mCurPacketLength = 0;
	}
}
