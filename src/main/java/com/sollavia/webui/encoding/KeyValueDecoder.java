package com.sollavia.webui.encoding;

import java.util.HashMap;

/**
 * Decodes "key:value;flag" into a map, with the separators given to the constructor. Each line
 * is one entry; a key with no value, like "flag", maps to null. Cells after the value are
 * ignored. KeyValueEncoder writes the same form.
 */
public class KeyValueDecoder extends BaseDecoder<HashMap<String, String>>
{
	private HashMap<String, String> mMap;
	private String mKey;

	public KeyValueDecoder(char cellSep, char lineSep, char endChar)
	{
		super(cellSep, lineSep, endChar);
	}

	@Override
	protected void onBegin()
	{
		mMap = new HashMap<>();
	}

	@Override
	protected void onCell(int line, int column, String cellValue)
	{
		if (column == 0) {
			mKey = cellValue;
			mMap.put(mKey, null);
		}
		else if (column == 1) {
			mMap.put(mKey, cellValue);
		}
	}

	@Override
	protected HashMap<String, String> onEnd()
	{
		return mMap;
	}
}
