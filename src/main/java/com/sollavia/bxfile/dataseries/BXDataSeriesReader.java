/*
 * Parses the header of a data series stream, which is a run of one-byte tokens. Token 1 declares a
 * field with a UID and a byte length. Token 2 carries a property with a UID, a length and that
 * many bytes. Token 3 ends the header. A property attaches to the most recently declared field, or
 * to the series itself if no field is declared yet. The constructor consumes bytes up to and
 * including the first data token; readPacket then reads packets from the same counting stream.
 */
package com.sollavia.bxfile.dataseries;

import com.sollavia.bxfile.util.CountingInputStream;
import com.sollavia.bxfile.util.FixedLengthStream;
import com.sollavia.bxfile.util.StreamUtil;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;

public class BXDataSeriesReader {

	long mStartPos;
	long mDataPos;
	long mLength = 0;
	/**
	 * Sum of the declared field lengths: the size of one packet, not counting its data token.
	 */
	long mPacketLength = 0;
	private final CountingInputStream mIS;
	
	long mSectionLength;
	
	FieldList mFields = new FieldList();
	PropertyList mProps = new PropertyList();
	
	/**
	 * Stays -1 unless the stream length is known and a data token was reached.
	 */
	long mPacketCount = -1;
	
	public BXDataSeriesReader(InputStream is) throws IOException {
		if (is instanceof FixedLengthStream) {
			mSectionLength = ((FixedLengthStream) is).getLength();
		}
		else {
			mSectionLength = -1;
		}

		int tok;

		// Counts the bytes consumed, so checkLength and the packet count know how much of the
		// section remains.
		mIS = new CountingInputStream(is);

		Field lastField = null;

		while ((tok = mIS.read()) != -1) {
			switch (tok) {
			case 1: { // field token
				ByteBuffer buf = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);

				if (!StreamUtil.read(mIS, buf.array())) {
					throw new EOFException();
				}

				int uid = buf.getInt(0);
				int length = buf.getInt(4);

				checkLength(length);

				mPacketLength += length;

				lastField = new Field(uid, length, null);
				mFields.add(lastField);

				break;
			}
			case 2: // property token
				ByteBuffer buf = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);

				if (!StreamUtil.read(mIS, buf.array())) {
					throw new EOFException();
				}

				int uid = buf.getInt(0);
				int length = buf.getInt(4);

				checkLength(length);

				byte[] data = null;

				if (length > 0) {
					data = new byte[length];
					
					if (mIS.read(data) < length) {
						throw new EOFException();
					}
				}

				Property prop = new Property(uid, data);

				if (lastField != null) {
					// add to last field
					lastField.mProps.add(prop);
				} else {
					// add to top-level props
					mProps.add(prop);
				}

				break;
			case 3: // data token
				// got end marker

				// calculate packet count from remaining section length
				if (mSectionLength != -1) {
					// The +1 adds back the first data token already counted. With a 45-byte
					// header, count is 46; with 6 packets of 8 bytes plus token, section length is
					// 99, giving (99-46+1)/9 = 6.
					mPacketCount = (mSectionLength - mIS.getCount() + 1) / (mPacketLength + 1 /* data token */);
				}

				// Runs only once every property token has been read, so all properties are
				// attached by then.
				mFields.fetchCommonProperties();

				// quit parsing properties
				return;
			default:
				throw new IOException("Invalid data series token");
			}
		}
	}

	private void checkLength(int length) throws IOException {
		// Rejects negative lengths and, when the section length is known, lengths beyond the bytes
		// still left; with an unknown length only the sign is checked.
		if (length < 0 || (mSectionLength != -1 && length > mSectionLength - mIS.getCount())) {
			throw new IOException("Invalid data series length");
		}
	}

	public Field findField(int uid, int n) {
		return mFields.find(uid, n);
	}
	
	public Property findProperty(int uid, int n) {
		return mProps.find(uid, n);
	}

	public boolean readPacket() throws IOException {
		return mFields.readFromStream(mIS);
	}

	public List<Field> getFields() {
		return Collections.unmodifiableList(mFields);
	}
	
	public List<Property> getProperties() {
		return Collections.unmodifiableList(mProps);
	}

	public long getPacketCount() {
		return mPacketCount;
	}
}
