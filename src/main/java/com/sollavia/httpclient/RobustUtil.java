package com.sollavia.httpclient;

import com.sollavia.httpclient.error.HttpClientException;
import com.sollavia.httpclient.error.NoInternetException;

public abstract class RobustUtil<T> 
{
	protected abstract T onRun() throws HttpClientException;
	
	/**
	 * Repeats onRun until it succeeds, shouldTryAgain refuses or the thread is interrupted, waiting
	 * 200 ms between attempts and rethrowing the last exception.
	 */
	public T run() throws HttpClientException
	{
		// Checked only once, before the first attempt.
		if (!HttpClientConfig.get().hasInternetConnection())
		    throw new NoInternetException();

		final long startTime = System.currentTimeMillis();
		int nbTry = 0;
		HttpClientException lastException;
		
		while (true)
		{
			try
			{
				return onRun();
			}
			catch (final HttpClientException e)
			{
				if (!HttpClientConfig.get().shouldTryAgain(startTime, ++nbTry))
					throw e;
				lastException = e;
			}
			
			try
			{
			    Thread.sleep(200);
			}
			catch (InterruptedException e)
			{
				// An interrupted wait cancels the retries: the flag is kept for the caller
				Thread.currentThread().interrupt();
				throw lastException;
			}
				
		}
	}
}
