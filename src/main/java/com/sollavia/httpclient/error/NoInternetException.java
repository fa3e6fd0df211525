/*
 * Thrown by RobustUtil before any attempt when no internet connection is reported.
 */
package com.sollavia.httpclient.error;

public class NoInternetException extends HttpClientException 
{
}
