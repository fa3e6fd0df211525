/*
 * Maps button style names to style resource ids, falling back to R.style.WUIButton for null or
 * unknown names.
 */
package com.sollavia.webui;

import java.util.HashMap;

public class WUIButtonStyle {

	private static final HashMap<String,Integer> STYLES = new HashMap<String,Integer>();
	static {
		STYLES.put("button_menu", R.style.WUIButtonMenu);
		// Extras are added after "button_menu", so an extra under that key replaces it.
		WUIConfig.get().putExtraButtonStyles(STYLES);
	}
	
	public static int get(String styleName)
	{
		if(styleName == null) return R.style.WUIButton;
		
		Integer resId = STYLES.get(styleName);
		if(resId == null) return R.style.WUIButton;
		
		return resId;
	}
	
}
