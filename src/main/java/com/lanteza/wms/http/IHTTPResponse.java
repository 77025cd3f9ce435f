package com.lanteza.wms.http;

import java.io.OutputStream;

/**
 * An HTTP response an HTTP streamer fills.
 */
public interface IHTTPResponse
{
	public void setResponseCode(int responseCode);

	public void setHeader(String name, String value);

	/**
	 * Gets the stream the body is written to
	 */
	public OutputStream getOutputStream();

	/**
	 * Gets the size in bytes of the status line and headers
	 */
	public int getHeaderSize();
}
