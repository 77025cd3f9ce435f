package com.lanteza.wms.rtsp;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An RTSP request: request line, headers (names case-insensitive) and body.
 */
public class RTSPRequestMessage
{
	protected String method = null;
	protected String uri = null;
	protected String version = null;
	protected Map<String, String> headers = new LinkedHashMap<String, String>();
	protected String body = "";

	/**
	 * @param head the request line and header lines (without the empty line)
	 * @param body the body (Content-Length bytes), may be empty
	 */
	public RTSPRequestMessage(String head, String body)
	{
		String[] lines = head.split("\r?\n");
		String[] requestLine = lines[0].trim().split("\\s+");
		if (requestLine.length != 3)
			throw new IllegalArgumentException("RTSPRequestMessage: bad request line: " + lines[0]);
		method = requestLine[0].toUpperCase();
		uri = requestLine[1];
		version = requestLine[2];
		for (int i = 1; i < lines.length; i++)
		{
			int colon = lines[i].indexOf(':');
			if (colon > 0)
				headers.put(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
		}
		this.body = body == null ? "" : body;
	}

	public String getMethod()
	{
		return method;
	}

	public String getURI()
	{
		return uri;
	}

	public String getVersion()
	{
		return version;
	}

	public String getHeader(String name)
	{
		return headers.get(name.toLowerCase());
	}

	public String getBody()
	{
		return body;
	}
}
