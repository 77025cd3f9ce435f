package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFDataList;

/**
 * A call received from a client: the AMF0 values of the message body (name first).
 */
public class RequestFunction
{
	protected AMFDataList message = null;

	public RequestFunction(byte[] data, int offset, int len)
	{
		this.message = new AMFDataList(data, offset, len);
	}

	public AMFDataList getMessage()
	{
		return message;
	}
}
