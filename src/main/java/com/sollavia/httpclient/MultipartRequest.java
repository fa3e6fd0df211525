/*
 * Sends a multipart/form-data POST built from MultipartField parts and captures the response into
 * a RequestResult's stream or a file. internalRun first picks a boundary, pushes it into every
 * field and sums their lengths, so the exact body size is known before the connection is opened.
 * It then writes every part followed by the closing boundary, reads the status code and headers,
 * and copies the response body, error bodies included, into the output stream. The public methods
 * wrap each attempt in a RobustUtil, creating a new RequestResult per onRun call.
 */
package com.sollavia.httpclient;

import com.sollavia.fileutils.StreamUtil;
import com.sollavia.httpclient.error.ConnectionException;
import com.sollavia.httpclient.error.HttpClientException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class MultipartRequest
{
	private static final String BOUNDARY_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	private static final int NB_BOUNDARY_CHARS = BOUNDARY_CHARS.length();

	/**
	 * Builds 16 characters, each drawn from the 62 letters and digits, using a new Random for each
	 * call.
	 */
	private static String generateBoundary()
	{
		char[] boundary = new char[16];
		Random rand = new Random();

		for(int i = 0;i < boundary.length;i++)
		{
			boundary[i] = BOUNDARY_CHARS.charAt( rand.nextInt(NB_BOUNDARY_CHARS) );
		}

		return new String(boundary);
	}

	private static void internalRun(URL url, RequestResult regResult, OutputStream out, MultipartField... fields) throws HttpClientException
	{
		HttpURLConnection connection = null;

		final String boundary = generateBoundary();

		long fieldsLength = 0;
		for(MultipartField field : fields)
		{
			// setBoundary must come before getLength, because it clears each field's cached bytes
			// and the length depends on the boundary text.
			field.setBoundary( boundary );
			fieldsLength += field.getLength();
		}

		byte[] endBoundaryBytes;

		try
		{
			// The closing delimiter is always 24 bytes: 2 for CRLF, 2 dashes, 16 boundary
			// characters, 2 dashes and 2 for CRLF.
			endBoundaryBytes = ( "\r\n" + "--" + boundary + "--" + "\r\n" ).getBytes( "UTF-8" );
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}

		// For one text part of 50 bytes and a file part of 120 header bytes plus 1000 file bytes,
		// the declared length is 50 + 1120 + 24 = 1194.
		long contentLength = fieldsLength + endBoundaryBytes.length;

		try
		{
			try
			{
				connection = (HttpURLConnection) url.openConnection();

				connection.setReadTimeout(10000);
				connection.setConnectTimeout(15000);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Connection", "keep-alive");
				connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				// The body size is known in advance, so it is sent with a fixed content length
				connection.setFixedLengthStreamingMode(contentLength);

				connection.setDoInput(true);
				connection.setDoOutput(true);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				throw new ConnectionException("Error while initializing", e);
			}

			// Closing the buffered stream also closes the connection's request stream, which ends
			// the body before the response is read.
			try (BufferedOutputStream output = new BufferedOutputStream(connection.getOutputStream()))
			{
				for(MultipartField field : fields)
				{
					field.writeToStream(output);
				}

				output.write(endBoundaryBytes);
				output.flush();
			}
			catch (IOException e)
			{
				throw new ConnectionException("Error while writing", e);
			}

			try
			{
				// connect is ignored once getOutputStream has opened the connection;
				// getResponseCode then waits for the server's reply.
				connection.connect();
				regResult.setCode(connection.getResponseCode());
			}
			catch (IOException e)
			{
				e.printStackTrace();
				throw new ConnectionException("Error while connecting", e);
			}

			regResult.putHeaders(connection.getHeaderFields());

			InputStream input = null;
			try
			{
				input = connection.getErrorStream();
				if(input==null)
				{
					input = connection.getInputStream();
				}

				StreamUtil.copy(input, out, 16384);
			}
			catch (IOException e)
			{
				throw new ConnectionException("Error while downloading "+e.toString()+" "+e.getMessage(), e);
			}
			finally
			{
				if(input!=null)
				{
					try
					{
						input.close();
					}
					catch (IOException e)
					{
						//Ignore
					}
				}
			}
		}
		finally
		{
			if(connection!=null)
			{
				connection.disconnect();
			}
		}
	}

	public static RequestResult toByteArray(final URL url, final MultipartField... fields) throws HttpClientException
	{
		return new RobustUtil<RequestResult>()
		{
			@Override
			protected RequestResult onRun() throws HttpClientException
			{
				RequestResult result = new RequestResult();

				// Each run builds a fresh result, but the same field objects are reused, getting a
				// new boundary and re-encoded bytes on every attempt.
				MultipartRequest.internalRun(url, result, result.getOutputStream(), fields);

				return result;
			}
		}.run();
	}

	public static RequestResult toFile(final URL url, final File outputFile, final MultipartField... fields) throws HttpClientException
	{
		return new RobustUtil<RequestResult>()
		{
			@Override
			protected RequestResult onRun() throws HttpClientException
			{
				try (FileOutputStream output = new FileOutputStream(outputFile))
				{
					RequestResult result = new RequestResult();

					MultipartRequest.internalRun(url, result, output, fields);

					return result;
				}
				catch (IOException e)
				{
					throw new ConnectionException("Error creating file", e);
				}
			}
		}.run();	
	}
}
