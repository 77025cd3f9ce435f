/*
 * Holds the HTTP response a streamer fills and renders its head. The streamer writes the payload
 * into the body stream and sets the code and headers. The writer then sends getHeaderBytes
 * followed by the body's bytes. Headers keep insertion order, and names are stored as given.
 */
package com.lanteza.wms.server;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The HTTP response an HTTP streamer fills: status code, headers and body.
 */
public class RtmpResponseMessage
{
	protected int responseCode = 200;
	protected Map<String, String> headers = new LinkedHashMap<String, String>();
	protected ByteArrayOutputStream body = new ByteArrayOutputStream();

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public void setHeader(String name, String value)
	{
		headers.put(name, value);
	}

	public Map<String, String> getHeaders()
	{
		return headers;
	}

	public ByteArrayOutputStream getBody()
	{
		return body;
	}

	/**
	 * The status line and headers of the response as written, Content-Length included
	 */
	public byte[] getHeaderBytes()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("HTTP/1.1 " + responseCode + " " + reasonPhrase(responseCode) + "\r\n");
		for (Map.Entry<String, String> header : headers.entrySet())
			sb.append(header.getKey() + ": " + header.getValue() + "\r\n");
		// Content-Length is always sent, 0 for an empty body, and is read from the body's size at
		// this call, so the body must be complete first.
		sb.append("Content-Length: " + body.size() + "\r\n\r\n");
		// Encoded with the platform default charset.
		return sb.toString().getBytes();
	}

	public static String reasonPhrase(int code)
	{
		switch (code)
		{
			case 200:
				return "OK";
			case 206:
				return "Partial Content";
			case 400:
				return "Bad Request";
			case 403:
				return "Forbidden";
			case 404:
				return "Not Found";
			case 413:
				return "Request Entity Too Large";
			default:
				// Unlisted codes get a generic phrase: 304 gives "OK", 500 gives "Error".
				return code < 400 ? "OK" : "Error";
		}
	}
}
