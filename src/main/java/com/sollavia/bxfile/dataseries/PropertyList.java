package com.sollavia.bxfile.dataseries;

import java.util.ArrayList;

/**
 * Properties in the order they were read; a UID may occur more than once.
 */
public class PropertyList extends ArrayList<Property> {

	/**
	 * Returns the n-th (from 0) property with the given UID, or null if there are fewer.
	 */
	public Property find(int uid, int n) {
		for (Property prop : this) {
			if (prop.mUid == uid && n-- == 0) {
				return prop;
			}
		}

		return null;
	}
}
