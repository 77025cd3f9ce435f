package com.lanteza.wms.amf;

/**
 * Settings for one serialization: the encoding of the message and the one the receiver expects. Values are
 * always written in AMF0, which AMF3 receivers also read (a message for them starts with a 0 byte).
 */
public class AMFDataContextSerialize
{
	protected int objectEncoding = 0;
	protected int targetEncoding = 0;

	public AMFDataContextSerialize(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public void setTargetEncoding(int targetEncoding)
	{
		this.targetEncoding = targetEncoding;
	}
}
