/*
 * A plain text part: boundary line, Content-Disposition header, blank line and the content,
 * encoded together as UTF-8 and cached until the boundary changes.
 */
package com.sollavia.httpclient;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class MultipartText extends MultipartField
{
	public final String name;
	public final String content;

	private byte[] mContent;

	public MultipartText(String name, String content)
	{
		this.name = name;
		this.content = content;
	}

	private byte[] get()
	{
		if(mContent != null)
		{
			return mContent;
		}

		// No CRLF follows the content, because the next part or the closing delimiter starts with
		// one; getLength and writeToStream share this cached array, so their byte counts agree.
		String header =
			"\r\n" +
			"--" + mBoundary + "\r\n" +
			String.format("Content-Disposition: form-data; name=\"%s\"\r\n", name) + "\r\n" +
			content;

		try
		{
			mContent = header.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}

		return mContent;
	}

	@Override
	protected void invalidate()
	{
		mContent = null;
	}

	@Override
	public long getLength()
	{
		return get().length;
	}

	@Override
	public void writeToStream(OutputStream output) throws IOException
	{
		output.write(get());
	}
}
