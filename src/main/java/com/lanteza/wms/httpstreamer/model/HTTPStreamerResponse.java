/*
 * Passes an HTTP streamer's response calls straight to the wrapped RtmpResponseMessage and exposes
 * its body as the output stream.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;

/**
 * The HTTP response of an RtmpResponseMessage as an HTTP streamer fills it.
 */
public class HTTPStreamerResponse implements IHTTPResponse
{
	protected RtmpResponseMessage response = null;

	public HTTPStreamerResponse(RtmpResponseMessage response)
	{
		this.response = response;
	}

	public void setResponseCode(int responseCode)
	{
		response.setResponseCode(responseCode);
	}

	public void setHeader(String name, String value)
	{
		response.setHeader(name, value);
	}

	public OutputStream getOutputStream()
	{
		return response.getBody();
	}

	public int getHeaderSize()
	{
		// Measured from getHeaderBytes on each call.
		return response.getHeaderBytes().length;
	}
}
