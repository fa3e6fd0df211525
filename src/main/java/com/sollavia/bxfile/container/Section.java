/*
 * UID values naming section kinds, written into each section header by beginSection(uid) and
 * returned by getSectionUID.
 */
package com.sollavia.bxfile.container;

public class Section {

	public static class UID {

		public final static int OXICALC_DATA_SERIES		= 1;
		public final static int PLETH_DATA_SERIES		= 2;
		public final static int BELT_SIGNAL_DATA_SERIES	= 3;
		public final static int BELT_ACCEL_DATA_SERIES	= 4;
		
		public final static int BLE_PACKETS				= 256;
		public final static int MEMORY_DUMP				= 257;
		
		public final static int CUSTOM_DATA_SERIES		= 65535;
		public final static int METADATA				= 65534;
	}
}
