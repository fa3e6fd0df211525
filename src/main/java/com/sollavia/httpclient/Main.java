/*
 * Entry point whose main method does nothing.
 */
package com.sollavia.httpclient;

public class Main
{
	public static void main(String[] args) throws Exception
	{
	}
}
