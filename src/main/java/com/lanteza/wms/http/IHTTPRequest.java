package com.lanteza.wms.http;

import java.util.List;

/**
 * An HTTP request as an HTTP streamer sees it. Header "context" is the request path with its query.
 */
public interface IHTTPRequest
{
	public String getHeader(String name);

	public List<String> getHeaderNames();

	public String getRemoteAddr();
}
