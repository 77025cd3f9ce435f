package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.server.RtmpRequestMessage;

import java.util.List;

/**
 * The HTTP request of an RtmpRequestMessage as an HTTP streamer reads it; header "context" is the request path
 * with its query, without the leading "/".
 */
public class HTTPStreamerRequest implements IHTTPRequest
{
	protected RtmpRequestMessage request = null;

	public HTTPStreamerRequest(RtmpRequestMessage request)
	{
		this.request = request;
	}

	public RtmpRequestMessage getRTMPRequest()
	{
		return request;
	}

	public String getHeader(String name)
	{
		if (name.equalsIgnoreCase("context"))
		{
			String path = request.getPath();
			return path != null && path.startsWith("/") ? path.substring(1) : path;
		}
		return request.getHeader(name);
	}

	public List<String> getHeaderNames()
	{
		return request.getHeaderNames();
	}

	public String getRemoteAddr()
	{
		return request.getRemoteAddr();
	}
}
