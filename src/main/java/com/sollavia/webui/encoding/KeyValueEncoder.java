package com.sollavia.webui.encoding;

import java.util.Map;

/**
 * Writes a map as "key:value;flag" (with the separators given to the constructor), the form
 * KeyValueDecoder reads. A null value writes the key alone. The separators, the end char and the
 * escape char itself are escaped with BaseDecoder.ESCAPE. No enclosing brackets are written.
 */
public class KeyValueEncoder
{
	private final char mCellSep;
	private final char mLineSep;
	private final char mEndChar;

	public KeyValueEncoder(char cellSep, char lineSep, char endChar)
	{
		mCellSep = cellSep;
		mLineSep = lineSep;
		mEndChar = endChar;
	}

	public String encode(Map<String, String> map)
	{
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (Map.Entry<String, String> entry : map.entrySet()) {
			if (!first) sb.append(mLineSep);
			first = false;
			escape(sb, entry.getKey());
			if (entry.getValue() != null) {
				sb.append(mCellSep);
				escape(sb, entry.getValue());
			}
		}
		return sb.toString();
	}

	private void escape(StringBuilder sb, String s)
	{
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == BaseDecoder.ESCAPE || c == mCellSep || c == mLineSep || c == mEndChar) {
				sb.append(BaseDecoder.ESCAPE);
			}
			sb.append(c);
		}
	}
}
