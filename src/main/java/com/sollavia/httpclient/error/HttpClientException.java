/*
 * Checked base exception of the client; RobustUtil catches it to decide on retries, and
 * assertResponseCodeOk throws it for non-200 codes.
 */
package com.sollavia.httpclient.error;

public class HttpClientException extends Exception 
{
	public HttpClientException()
	{
		super();
	}

	public HttpClientException(String detailMessage) 
	{
		super(detailMessage);
	}

	public HttpClientException(String detailMessage, Throwable throwable) 
	{
		super(detailMessage, throwable);
	}

	public HttpClientException(Throwable throwable) 
	{
		super(throwable);
	}
}
