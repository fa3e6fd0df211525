/*
 * Converts color strings to ARGB ints, parsing "#RRGGBB" as hex with full alpha and looking other
 * strings up among predefined names supplied by WUIConfig. A null string, a malformed hex value or
 * an unknown name returns the given default.
 */
package com.sollavia.webui;

import java.util.HashMap;

public class WUIColor {
	
	private static HashMap<String,Integer> mPredefinedColors = new HashMap<String,Integer>();
	static {
		
		WUIConfig.get().putExtraPredefinedColors(mPredefinedColors);
		
	}
	
	private WUIColor() {}
	
	public static int getColor(String str, int def)
	{
		
		if(str == null) return def;
		
		if(str.startsWith("#")) {
	
			// Only the seven-character form is accepted, so "#abc" or "#AARRGGBB" fall through to
			// def; "#ff8000" yields 0xffff8000.
			if(str.length() == 7) {
					
				long l;
				try {
					l = Long.parseLong(str.substring(1),16);
				} catch (NumberFormatException e) {
					return def;
				}
				
				int res = (int) (l & 0xffffff);
					
				return res | 0xff000000;
				
			}
			
		} else {
			
			Integer res = mPredefinedColors.get(str);
			
			if(res != null) return res;
			
		}
		
		return def;
	
	}

}
