/*
 * Formats bytes as their count in braces followed by lowercase hex, for example {2}0aff.
 */
package com.lanteza.util;

public class DebugUtils
{
	public static String formatBytesShort(byte[] data)
	{
		if (data == null)
			return "null";
		StringBuilder str = new StringBuilder("{" + data.length + "}");
		for (int i = 0; i < data.length; i++)
			str.append(String.format("%02x", data[i] & 0xff));
		return str.toString();
	}
}
