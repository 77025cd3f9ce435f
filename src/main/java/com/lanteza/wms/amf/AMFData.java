/*
 * Forms the base of AMF0 values. Subclasses write themselves to a DataOutputStream, while the
 * static deserialize reads one value from a ByteBuffer and recurses through AMFDataObj and
 * AMFDataList for objects and arrays. writeUTF and readUTF share the string length format, so
 * writing and reading must use the same short or long form.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A value in AMF0 encoding (type markers as in the AMF0 specification).
 */
public abstract class AMFData
{
	public static final int DATA_TYPE_NUMBER = 0;
	public static final int DATA_TYPE_BOOLEAN = 1;
	public static final int DATA_TYPE_STRING = 2;
	public static final int DATA_TYPE_OBJECT = 3;
	public static final int DATA_TYPE_NULL = 5;
	public static final int DATA_TYPE_UNDEFINED = 6;
	public static final int DATA_TYPE_MIXED_ARRAY = 8;
	public static final int DATA_TYPE_OBJECT_END = 9;
	public static final int DATA_TYPE_ARRAY = 10;
	public static final int DATA_TYPE_LONG_STRING = 12;

	public abstract int getType();

	public abstract Object getValue();

	public abstract void serialize(DataOutputStream out, AMFDataContextSerialize context) throws IOException;

	public static AMFDataContextSerialize createContextSerialize(int objectEncoding)
	{
		return new AMFDataContextSerialize(objectEncoding);
	}

	protected static void writeUTF(DataOutputStream out, String value, boolean withMarker) throws IOException
	{
		byte[] str = value.getBytes("UTF-8");
		// Strings longer than 65535 UTF-8 bytes switch to a 32-bit length. Without a marker, as
		// for property names, the 4-byte length is still written.
		if (str.length > 0xffff)
		{
			if (withMarker)
				out.writeByte(DATA_TYPE_LONG_STRING);
			out.writeInt(str.length);
		}
		else
		{
			if (withMarker)
				out.writeByte(DATA_TYPE_STRING);
			out.writeShort(str.length);
		}
		out.write(str);
	}

	protected static String readUTF(ByteBuffer data, boolean isLong)
	{
		// The short length is masked so it reads as unsigned, from 0 to 65535.
		int len = isLong ? data.getInt() : (data.getShort() & 0xffff);
		byte[] str = new byte[len];
		data.get(str);
		try
		{
			return new String(str, "UTF-8");
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			return new String(str);
		}
	}

	/**
	 * Reads one AMF0 value at the buffer's position.
	 */
	public static AMFData deserialize(ByteBuffer data)
	{
		// The marker is read as unsigned. The position moves past each value read, so repeated
		// calls walk a sequence of values.
		int type = data.get() & 0xff;
		switch (type)
		{
		case DATA_TYPE_NUMBER:
			return new AMFDataItem(data.getDouble());
		case DATA_TYPE_BOOLEAN:
			return new AMFDataItem(data.get() != 0);
		case DATA_TYPE_STRING:
			return new AMFDataItem(readUTF(data, false));
		case DATA_TYPE_LONG_STRING:
			return new AMFDataItem(readUTF(data, true));
		case DATA_TYPE_NULL:
		case DATA_TYPE_UNDEFINED:
			return new AMFDataItem();
		case DATA_TYPE_MIXED_ARRAY:
			// The ECMA array's 32-bit count is skipped, and its properties are read like an
			// object's up to the end marker, so it returns an AMFDataObj.
			data.getInt();
			return AMFDataObj.deserializeProperties(data);
		case DATA_TYPE_OBJECT:
			return AMFDataObj.deserializeProperties(data);
		case DATA_TYPE_ARRAY:
		{
			AMFDataList list = new AMFDataList();
			// The strict array's count says how many values follow, and each value is read by
			// recursion.
			int count = data.getInt();
			for (int i = 0; i < count; i++)
				list.add(deserialize(data));
			return list;
		}
		default:
			// Any other marker throws, with the buffer already advanced past the marker byte.
			throw new IllegalArgumentException("AMFData.deserialize: unsupported AMF0 type: " + type);
		}
	}
}
