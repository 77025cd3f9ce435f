package com.lanteza.wms.rtp.model;

/**
 * The outcome of an RTSP request (status code and reason), handed to what the request shuts down.
 */
public class RTPRequestStatus
{
	protected int statusCode = 200;
	protected String reason = "OK";

	public int getStatusCode()
	{
		return statusCode;
	}

	public void setStatusCode(int statusCode)
	{
		this.statusCode = statusCode;
	}

	public String getReason()
	{
		return reason;
	}

	public void setReason(String reason)
	{
		this.reason = reason;
	}
}
