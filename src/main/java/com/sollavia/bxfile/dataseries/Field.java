package com.sollavia.bxfile.dataseries;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Field of a BX data series packet
 */
public class Field {

	int mUid;
	byte[] mData;
	PropertyList mProps;
	
	/**
	 * Cached by fetchCommonProperties, so they go stale if properties are added to mProps
	 * afterwards.
	 */
	private Property mPropDataType;
	private Property mPropPhysA, mPropPhysB;
	private Property mPropInvalidValue;
	
	/**
	 * UID for common field types
	 */
	public static class UID {
		public final static int LED_RED				= 0x20000;
		public final static int LED_IR				= 0x20001;
		public final static int STATUS				= 0x20002;
		public final static int HEART_RATE			= 0x20003;
		public final static int SPO2				= 0x20004;
		public final static int PULSE_INDEX			= 0x20005;
		public final static int PACKET_ID			= 0x20006;		
		public final static int TIME				= 0x20007;
		public final static int BATTERY_VOLTAGE		= 0x20008;
		public final static int MOVEMENT			= 0x20009;
		public final static int RESPIRATORY_SIGNAL_AFE	= 0x2000A;
		public final static int ACCELERATION_X		= 0x2000B;
		public final static int ACCELERATION_Y		= 0x2000C;
		public final static int ACCELERATION_Z		= 0x2000D;
		public final static int AFE_GAIN_RED		= 0x2000E;
		public final static int AFE_GAIN_IR			= 0x2000F;
		public final static int BATTERY_PERCENTAGE	= 0x20010;
		public final static int SQI_RCORR			= 0x20011;
		public final static int PLETH_RATIO			= 0x20012;
		public final static int DESSATURATION		= 0x20013;
		
		public final static int CUSTOM					= 0x2FFFF;
	}
	
	public Field(int uid, int length, PropertyList props) {
		mUid = uid;
		
		// Size is fixed at the declared length; the getters read from index 0 and assume the
		// buffer is at least as wide as the type.
		mData = new byte[length];

		if (props != null) {
			mProps = props;
		}
		else {
			mProps = new PropertyList();
		}
		
		fetchCommonProperties();
	}

	public void fetchCommonProperties() {
		// resolve common properties
		mPropInvalidValue = findProperty(0x10008, 0); // invalid value
		mPropDataType = findProperty(0x10002, 0); // data type
		mPropPhysA = findProperty(0x10003, 0); // physical conversion offset
		mPropPhysB = findProperty(0x10004, 0); // physical conversion factor
	}

	public Property findProperty(int uid, int n) {
		return mProps.find(uid, n);
	}
	
	public int getUInt8() {
		return mData[0] & 0xFF;
	}

	public int getUInt16() {
		// Little-endian: byte 0 is the low byte; e.g. bytes 0x34, 0x12 give 0x1234.
		return (mData[0] & 0xFF) | ((mData[1] & 0xFF) << 8);
	}

	public long getUInt32() {
		// Widening with the mask gives an unsigned value; e.g. bytes FF FF FF FF give 4294967295
		// instead of -1.
		return getInt32() & 0xFFFFFFFFL;
	}
	
	public byte getInt8() {
		return mData[0];
	}
	
	public short getInt16() {
		return (short)(mData[0] & 0xFF | ((mData[1] & 0xFF) << 8) );
	}
	
	public int getInt32() {
		return (mData[0] & 0xFF) | ((mData[1] & 0xFF) << 8) | ((mData[2] & 0xFF) << 16) | ((mData[3] & 0xFF) << 24);
	}
	
	public float getFloat() {
		return ByteBuffer.wrap(mData).order(ByteOrder.LITTLE_ENDIAN).getFloat();
	}
	
	public double getDouble() {
		return ByteBuffer.wrap(mData).order(ByteOrder.LITTLE_ENDIAN).getDouble();
	}
	
	public double getImplValue() throws Exception {
		if (mPropDataType == null) {
			throw new Exception("Data type property missing");
		}
		
		switch (mPropDataType.getInt8()) {
		case DataType.UINT8:
			return getUInt8();
		case DataType.UINT16:
			return getUInt16();
		case DataType.UINT32:
			return getUInt32();			
		case DataType.INT8:
			return getInt8();
		case DataType.INT16:
			return getInt16();
		case DataType.INT32:
			return getInt32();			
		case DataType.FLOAT:
			return getFloat();
		case DataType.DOUBLE:
			return getDouble();			
		}
		
		// An unknown data type code yields NaN rather than an exception.
		return Double.NaN;
	}
	
	/**
	 * Tells whether the value associated with this field is invalid (as determined by this field's invalid value property,
	 * or NaN for floating point types)
	 * @return True if invalid value, false otherwise
	 */
	public boolean isInvalidValue() {
		if (mPropInvalidValue != null) {
			// The comparison is byte-exact, so the invalid value must have the same length as the
			// field.
			return Arrays.equals(mData, mPropInvalidValue.mData);
		}
		
		// Without an explicit invalid value, only a NaN in a float or double field counts as
		// invalid.
		if (mPropDataType != null) {
			switch (mPropDataType.getInt8()) {
			case DataType.FLOAT:
				return Float.isNaN(getFloat());
			case DataType.DOUBLE:
				return Double.isNaN(getDouble());
			}
		}
		
		return false;
	}
	
	/**
	 * Converts the field to a physical value using its PHYS_A and PHYS_B properties
	 * @return Physical value, or NaN if the value is invalid
	 * @throws Exception 
	 */
	public double asPhysValue() throws Exception {
		// Validity is checked first, so NaN is returned even when the conversion properties are
		// missing.
		if (isInvalidValue()) {
			return Double.NaN;
		}
		
		if (mPropPhysA == null || mPropPhysB == null) {
			throw new Exception("Physical conversion properties missing");
		}
		
		// Physical value is A + raw * B; e.g. A = -10, B = 0.5, raw 40 gives 10.
		return mPropPhysA.getDouble() + getImplValue() * mPropPhysB.getDouble();
	}
	
	/**
	 * Tells whether this field can be converted to a physical value (ie. whether it has the DATA_TYPE, PHYS_A and PHYS_B properties)
	 * @return True if field has a physical value, false otherwise
	 */
	public boolean hasPhysValue() {
		// Data values are not checked here, so asPhysValue can still return NaN for an invalid
		// value.
		return (mPropDataType != null && mPropPhysA != null && mPropPhysB != null);
	}
	
	public int getUid() {
		return mUid;
	}
	
	@Override
	public String toString() {
		StringBuilder out = new StringBuilder(String.format("Field uid=%08X length=%d", mUid, mData.length));
		
		for (Property prop : mProps) {
			out.append("\n  ");
			out.append(prop.toString());
		}
		
		return out.toString();
	}
}
