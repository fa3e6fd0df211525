/*
 * Splits an href into an optional leading bracketed block of modifiers, decoded with ':', ';' and
 * ']' passed as separators and terminator, and the url after it. toString writes the bracketed
 * block back only when modifiers exist.
 */
package com.sollavia.webui;

import com.sollavia.webui.encoding.KeyValueDecoder;
import com.sollavia.webui.encoding.KeyValueEncoder;

import java.util.HashMap;

public class WUIHref
{
	public final HashMap<String, String> modifiers;
	public String url;

	public WUIHref()
	{
		modifiers = new HashMap<>();
		url = "";
	}

	public WUIHref(String href)
	{
		// Only an href starting with '[' carries modifiers; a null or empty href keeps url as
		// given, possibly null, with no modifiers.
		if (href != null && href.length() > 0 && href.charAt(0) == '[') {
			KeyValueDecoder dec = new KeyValueDecoder(':', ';', ']');
			modifiers = dec.decode(href, 1, href.length());
			// The url is everything after the decoder's reported end position plus one.
			this.url = href.substring(dec.getEndPos()+1);
		}
		else {
			modifiers = new HashMap<>();
			this.url = href;
		}
	}

	@Override
	public String toString()
	{
		if (modifiers.isEmpty()) {
			return url;
		}
		else {
			KeyValueEncoder enc = new KeyValueEncoder(':', ';', ']');
			return '[' + enc.encode(modifiers) + ']' + url;
		}
	}

	public boolean hasModifier(String key)
	{
		return modifiers.containsKey(key);
	}

	public String getModifier(String key)
	{
		return modifiers.get(key);
	}
}
