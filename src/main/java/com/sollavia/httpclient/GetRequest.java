/*
 * Performs HTTP GET requests and streams the response body either into a RequestResult's own
 * output stream or into a file. Both public entry points wrap the shared internalRun in a
 * RobustUtil and call its run, creating a fresh RequestResult inside onRun. internalRun records
 * the status code and headers on the result, then copies the body into the given stream, and
 * disconnects the connection in a finally block once it has been opened.
 */
package com.sollavia.httpclient;

import com.sollavia.fileutils.StreamUtil;
import com.sollavia.httpclient.error.ConnectionException;
import com.sollavia.httpclient.error.HttpClientException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetRequest
{
	/**
	 * Connection or copy failures surface as ConnectionException; the output stream is never
	 * closed here, so the caller remains responsible for it.
	 */
	private static void internalRun(URL url, RequestResult regResult, OutputStream out) throws HttpClientException
	{
		HttpURLConnection connection = null;
		
		try
		{	
			try
			{
				connection = (HttpURLConnection) url.openConnection();
				
				connection.setReadTimeout(10000);
				connection.setConnectTimeout(15000);
				connection.setRequestMethod("GET");
				connection.setDoInput(true);

				connection.connect();
				regResult.setCode(connection.getResponseCode());
			}
			catch (IOException e)
			{
				throw new ConnectionException("Error while connecting", e);
			}
			
			// Headers are read only after getResponseCode succeeded, so connection is non-null at
			// this point.
			regResult.putHeaders(connection.getHeaderFields());
			
			InputStream input = null;
			try
			{
				// getErrorStream returns the body of an error response, or null otherwise, so
				// error bodies are copied into out just like successful ones.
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
	
	public static RequestResult toByteArray(final URL url) throws HttpClientException
	{
		return new RobustUtil<RequestResult>()
		{
			@Override
			protected RequestResult onRun() throws HttpClientException
			{
				RequestResult result = new RequestResult();
				
				GetRequest.internalRun(url, result, result.getOutputStream());
				
				return result;
			}
		}.run();
	}
	
	public static RequestResult toFile(final URL url, final File outputFile) throws HttpClientException
	{
		return new RobustUtil<RequestResult>()
		{
			@Override
			protected RequestResult onRun() throws HttpClientException
			{
				// The file is opened and truncated before the request starts, and
				// try-with-resources closes it whether internalRun returns or throws.
				try (FileOutputStream output = new FileOutputStream(outputFile))
				{
					RequestResult result = new RequestResult();
					
					GetRequest.internalRun(url, result, output);
					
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
