package com.lanteza.wms.amf;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of AMF0 values: the parts of a message (name, ids, arguments), or an AMF0 strict array.
 */
public class AMFDataList extends AMFData
{
	protected List<AMFData> items = new ArrayList<AMFData>();

	public AMFDataList()
	{
	}

	/**
	 * Reads the AMF0 values one after another from data[offset..offset+len).
	 */
	public AMFDataList(byte[] data, int offset, int len)
	{
		ByteBuffer buffer = ByteBuffer.wrap(data, offset, len);
		while (buffer.hasRemaining())
			items.add(deserialize(buffer));
	}

	public void add(AMFData item)
	{
		items.add(item);
	}

	public AMFData get(int index)
	{
		return items.get(index);
	}

	public int size()
	{
		return items.size();
	}

	@Override
	public int getType()
	{
		return DATA_TYPE_ARRAY;
	}

	@Override
	public Object getValue()
	{
		return items;
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize context) throws IOException
	{
		out.writeByte(DATA_TYPE_ARRAY);
		out.writeInt(items.size());
		for (AMFData item : items)
			item.serialize(out, context);
	}

	/**
	 * Serializes the values one after another (a message body), after the bytes of prefix (may be null).
	 */
	public byte[] serialize(AMFDataContextSerialize context, byte[] prefix)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			if (prefix != null)
				out.write(prefix);
			for (AMFData item : items)
				item.serialize(out, context);
			out.flush();
		}
		catch (IOException e)
		{
		}
		return bytes.toByteArray();
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof AMFDataList && ((AMFDataList)other).items.equals(items);
	}

	@Override
	public int hashCode()
	{
		return items.hashCode();
	}

	@Override
	public String toString()
	{
		return items.toString();
	}
}
