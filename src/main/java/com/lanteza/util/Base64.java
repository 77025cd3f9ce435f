/*
 * Encodes bytes as standard Base64 on a single line and ignores the options argument.
 */
package com.lanteza.util;

public class Base64
{
	public static final int DONT_BREAK_LINES = 8;

	public static String encodeBytes(byte[] data, int options)
	{
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
