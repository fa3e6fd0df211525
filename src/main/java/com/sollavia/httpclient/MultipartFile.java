/*
 * Writes a file as one multipart part: a cached UTF-8 header followed by the raw file bytes,
 * reporting progress to an optional listener after each chunk is written.
 */
package com.sollavia.httpclient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class MultipartFile extends MultipartField
{
	public final String name;
	public final File file;
	public final UploadProgressListener listener;

	private byte[] mHeader;

	public MultipartFile(String name, File file, UploadProgressListener listener)
	{
		this.name = name;
		this.file = file;
		this.listener = listener;
	}

	@Override
	protected void invalidate()
	{
		mHeader = null;
	}

	@Override
	public long getLength()
	{
		// Must equal the number of bytes writeToStream produces, since the request declares this
		// total up front; the header length is counted in encoded bytes, not characters.
		return getHeader().length + file.length();
	}

	@Override
	public void writeToStream(OutputStream output) throws IOException
	{
		output.write(getHeader());

		byte[] buffer = new byte[8192];

		try (FileInputStream fileInput = new FileInputStream(file))
		{
			long total = 0;
			long length = file.length();

			// Each read moves up to 8192 bytes; for a 20000-byte file the listener typically sees
			// totals of 8192, 16384 and 20000 against a length of 20000.
			for(int byteRead; (byteRead = fileInput.read(buffer)) != -1;)
			{
				output.write(buffer, 0, byteRead);

				total += byteRead;

				if(listener!=null)
				{
					listener.onUploadProgress(total, length);
				}
			}
		}
	}

	/**
	 * Encoded once per boundary: setBoundary clears the cache through invalidate().
	 */
	public byte[] getHeader()
	{
		if(mHeader != null)
		{
			return mHeader;
		}

		// The leading CRLF ends the previous part's content, which is written without its own
		// trailing line break.
		String header =
			"\r\n" +
			"--" + mBoundary + "\r\n" +
			"Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + file.getName() + "\"" + "\r\n" +
			"Content-Type: application/octet-stream" + "\r\n" +
			"Content-Transfer-Encoding: binary" + "\r\n" +
			"\r\n";

		try
		{
			mHeader = header.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}

		return mHeader;
	}

	public static interface UploadProgressListener
	{
		void onUploadProgress(long nbBytesSent, long totalBytes);
	}
}
