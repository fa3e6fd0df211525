package com.sollavia.webui.encoding;

/**
 * Reads a small table from text: cells are split by cellSep and lines by lineSep, and reading
 * stops at the first endChar ('\0' for none). A backslash takes the next char literally, so
 * "a\:b" is the one cell "a:b". Subclasses get onBegin, then onCell for each cell in order, and
 * onEnd builds the result.
 */
public abstract class BaseDecoder<T>
{
	public static final char ESCAPE = '\\';

	private final char mCellSep;
	private final char mLineSep;
	private final char mEndChar;
	private int mEndPos;

	protected BaseDecoder(char cellSep, char lineSep, char endChar)
	{
		mCellSep = cellSep;
		mLineSep = lineSep;
		mEndChar = endChar;
	}

	protected abstract void onBegin();

	protected abstract void onCell(int line, int column, String cellValue);

	protected abstract T onEnd();

	/**
	 * A null text decodes as an empty one.
	 */
	public T decode(String s)
	{
		if (s == null) s = "";
		return decode(s, 0, s.length());
	}

	/**
	 * Decodes s from start up to end (exclusive). A line with nothing in it, such as the one after
	 * a trailing lineSep, gives no cells.
	 */
	public T decode(String s, int start, int end)
	{
		onBegin();
		mEndPos = start - 1;

		StringBuilder cell = new StringBuilder();
		int line = 0;
		int column = 0;
		boolean ended = false;
		for (int i = start; i < end && !ended; i++) {
			char c = s.charAt(i);
			mEndPos = i;
			if (c == ESCAPE && i + 1 < end) {
				i++;
				mEndPos = i;
				cell.append(s.charAt(i));
			}
			else if (c == mEndChar) {
				ended = true;
			}
			else if (c == mCellSep) {
				onCell(line, column, cell.toString());
				cell.setLength(0);
				column++;
			}
			else if (c == mLineSep) {
				if (column > 0 || cell.length() > 0) {
					onCell(line, column, cell.toString());
					line++;
				}
				cell.setLength(0);
				column = 0;
			}
			else {
				cell.append(c);
			}
		}
		if (column > 0 || cell.length() > 0) {
			onCell(line, column, cell.toString());
		}

		return onEnd();
	}

	/**
	 * The index in the decoded text of the last char read: the endChar when one was found, else
	 * the char just before end (start - 1 when nothing was read). The rest of the text starts at
	 * getEndPos() + 1.
	 */
	public int getEndPos()
	{
		return mEndPos;
	}
}
