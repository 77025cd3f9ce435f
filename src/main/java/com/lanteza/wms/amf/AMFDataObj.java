/*
 * Keeps an AMF0 object as an insertion-ordered map of names to values. serialize writes each name
 * without a marker, then its value, and closes with an empty name and the end marker;
 * deserializeProperties reads that same layout back, one value at a time through
 * AMFData.deserialize.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An AMF0 anonymous object: named properties in insertion order.
 */
public class AMFDataObj extends AMFData
{
	protected Map<String, AMFData> members = new LinkedHashMap<String, AMFData>();

	public void put(String name, AMFData value)
	{
		members.put(name, value);
	}

	@Override
	public int getType()
	{
		return DATA_TYPE_OBJECT;
	}

	@Override
	public Object getValue()
	{
		return members;
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize context) throws IOException
	{
		out.writeByte(DATA_TYPE_OBJECT);
		for (Map.Entry<String, AMFData> entry : members.entrySet())
		{
			writeUTF(out, entry.getKey(), false);
			entry.getValue().serialize(out, context);
		}
		// The empty name (two zero bytes) followed by marker 9 ends the object.
		out.writeShort(0);
		out.writeByte(DATA_TYPE_OBJECT_END);
	}

	static AMFDataObj deserializeProperties(ByteBuffer data)
	{
		AMFDataObj obj = new AMFDataObj();
		while (true)
		{
			String name = readUTF(data, false);
			// An empty name alone does not end the object: the next byte must also be the end
			// marker. That byte is checked without moving the position; otherwise the empty name
			// is stored as a property.
			if (name.length() == 0 && (data.get(data.position()) & 0xff) == DATA_TYPE_OBJECT_END)
			{
				data.get();
				break;
			}
			// A repeated name replaces the earlier value and keeps the earlier position.
			obj.put(name, deserialize(data));
		}
		return obj;
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof AMFDataObj && ((AMFDataObj)other).members.equals(members);
	}

	@Override
	public int hashCode()
	{
		return members.hashCode();
	}

	@Override
	public String toString()
	{
		return members.toString();
	}
}
