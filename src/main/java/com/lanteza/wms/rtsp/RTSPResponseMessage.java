/*
 * Holds one RTSP response and turns it into wire bytes. Callers set the status, headers and body,
 * then toBytes writes the RTSP/1.0 status line, each header in insertion order, a Content-Length
 * taken from the UTF-8 body, the blank line and the body. Header names are kept exactly as given,
 * so getHeader is case-sensitive.
 */
package com.lanteza.wms.rtsp;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An RTSP response: status, headers and body.
 */
public class RTSPResponseMessage
{
	/**
	 * A new response is 200 OK until setStatus changes it.
	 */
	protected int statusCode = 200;
	protected String reason = "OK";
	protected Map<String, String> headers = new LinkedHashMap<String, String>();
	protected String body = null;

	public int getStatusCode()
	{
		return statusCode;
	}

	public String getReason()
	{
		return reason;
	}

	public void setStatus(int statusCode, String reason)
	{
		this.statusCode = statusCode;
		this.reason = reason;
	}

	public String getHeader(String name)
	{
		return headers.get(name);
	}

	public void setHeader(String name, String value)
	{
		headers.put(name, value);
	}

	public String getBody()
	{
		return body;
	}

	public void setBody(String body)
	{
		this.body = body;
	}

	public byte[] toBytes()
	{
		// Content-Length counts UTF-8 bytes, not characters: a body of "é" gives 2.
		byte[] bodyBytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		StringBuilder sb = new StringBuilder();
		sb.append("RTSP/1.0 ").append(statusCode).append(' ').append(reason).append("\r\n");
		for (Map.Entry<String, String> header : headers.entrySet())
			sb.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
		// A null or empty body sends no Content-Length and nothing after the blank line.
		if (bodyBytes.length > 0)
			sb.append("Content-Length: ").append(bodyBytes.length).append("\r\n");
		sb.append("\r\n");
		byte[] head = sb.toString().getBytes(StandardCharsets.UTF_8);
		byte[] ret = new byte[head.length + bodyBytes.length];
		System.arraycopy(head, 0, ret, 0, head.length);
		System.arraycopy(bodyBytes, 0, ret, head.length, bodyBytes.length);
		return ret;
	}
}
