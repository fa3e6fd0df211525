/*
 * Base for one part of a multipart body; setBoundary stores the boundary and calls invalidate so
 * subclasses drop bytes encoded with the old one.
 */
package com.sollavia.httpclient;

import java.io.IOException;
import java.io.OutputStream;

public abstract class MultipartField
{
	protected String mBoundary = "";

	public void setBoundary(String boundary)
	{
		mBoundary = boundary;
		invalidate();
	}
	
	protected abstract void invalidate();
	
	public abstract long getLength();
	
	public abstract void writeToStream(OutputStream output) throws IOException;
}
