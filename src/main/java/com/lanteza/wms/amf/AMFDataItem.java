/*
 * Stores one AMF0 number, boolean, string or null as a type code plus a boxed value, writes it
 * with its marker, and compares items by both the code and the value.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A plain AMF0 value: number, boolean, string or null.
 */
public class AMFDataItem extends AMFData
{
	/**
	 * The default is null with no value; the String constructor also falls back to null when given
	 * a null string.
	 */
	protected int type = DATA_TYPE_NULL;
	protected Object value = null;

	public AMFDataItem()
	{
	}

	public AMFDataItem(String value)
	{
		this.type = value == null ? DATA_TYPE_NULL : DATA_TYPE_STRING;
		this.value = value;
	}

	public AMFDataItem(double value)
	{
		this.type = DATA_TYPE_NUMBER;
		this.value = new Double(value);
	}

	public AMFDataItem(boolean value)
	{
		this.type = DATA_TYPE_BOOLEAN;
		this.value = Boolean.valueOf(value);
	}

	@Override
	public int getType()
	{
		return type;
	}

	@Override
	public Object getValue()
	{
		return value;
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize context) throws IOException
	{
		switch (type)
		{
		case DATA_TYPE_NUMBER:
			out.writeByte(DATA_TYPE_NUMBER);
			// The cast matches the constructor, which always stores numbers as Double.
			out.writeDouble(((Double)value).doubleValue());
			break;
		case DATA_TYPE_BOOLEAN:
			out.writeByte(DATA_TYPE_BOOLEAN);
			out.writeByte(((Boolean)value).booleanValue() ? 1 : 0);
			break;
		case DATA_TYPE_STRING:
			writeUTF(out, (String)value, true);
			break;
		// Any type other than number, boolean or string is written as a bare null marker.
		default:
			out.writeByte(DATA_TYPE_NULL);
			break;
		}
	}

	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof AMFDataItem))
			return false;
		AMFDataItem item = (AMFDataItem)other;
		// Items are equal only when their type codes match, so the number 1 and the string "1"
		// differ.
		return item.type == type && (value == null ? item.value == null : value.equals(item.value));
	}

	@Override
	public int hashCode()
	{
		return type + (value == null ? 0 : value.hashCode());
	}

	@Override
	public String toString()
	{
		return String.valueOf(value);
	}
}
