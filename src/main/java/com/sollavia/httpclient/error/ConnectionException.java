/*
 * Signals a failure while setting up, sending or reading an HTTP exchange; as an
 * HttpClientException it can be retried by RobustUtil.
 */
package com.sollavia.httpclient.error;

public class ConnectionException extends HttpClientException 
{
	public ConnectionException() 
	{
		super();
	}

	public ConnectionException(String detailMessage) 
	{
		super(detailMessage);
	}

	public ConnectionException(String detailMessage, Throwable throwable) 
	{
		super(detailMessage, throwable);
	}

	public ConnectionException(Throwable throwable) 
	{
		super(throwable);
	}
}
