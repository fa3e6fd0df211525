/*
 * Package-level helpers for multipart boundaries and header copying. generateBoundary returns 16
 * characters drawn at random from the 62 digits and letters. putHeaderFields copies the
 * connection's response headers into the supplied map and lower-cases the keys if asked, keeping a
 * null key as null. It does nothing when the map is null.
 */
package com.sollavia.httpclient;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.Random;

class Util 
{
	private static final String BOUNDARY_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	private static final int NB_BOUNDARY_CHARS = BOUNDARY_CHARS.length();
	
	public static String generateBoundary()
	{
		final char [] rc = new char [16];
		
		final Random rnd = new Random();
		
		for (int i = 0 ; i < rc.length ; ++i)
			rc[i] = BOUNDARY_CHARS.charAt(rnd.nextInt(NB_BOUNDARY_CHARS));
		
		return new String(rc);
	}
	
	public static void putHeaderFields(final HttpURLConnection conn, final Map<String, List<String>> headers, final boolean toLowerCase)
	{
		if (headers != null)
		{
			for (final Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet())
			{
				String key = e.getKey();
				if (key != null && toLowerCase)
					key = key.toLowerCase();
				
				headers.put(key, e.getValue());
			}	
		}
	}	
}
