/*
 * Codes for the data type property that Field.getImplValue uses to choose byte width and
 * signedness.
 */
package com.sollavia.bxfile.dataseries;

public class DataType {
	public final static byte UINT8	= 1;
	public final static byte UINT16	= 2;
	public final static byte UINT32	= 3;
	public final static byte INT8	= 4;
	public final static byte INT16	= 5;
	public final static byte INT32	= 6;
	public final static byte FLOAT	= 7;
	public final static byte DOUBLE	= 8;
}
