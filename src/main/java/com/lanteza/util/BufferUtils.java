/*
 * Converts between big-endian integers and byte ranges, and between bytes and uppercase
 * hexadecimal text.
 */
package com.lanteza.util;

public class BufferUtils
{
	private static final char[] HEXCHARS = "0123456789ABCDEF".toCharArray();

	// big-endian integer of len bytes (1..4)
	public static int byteArrayToInt(byte[] bytes, int offset, int len)
	{
		int value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | (bytes[offset + i] & 0xff);
		return value;
	}

	// big-endian integer of len bytes (1..8)
	public static long byteArrayToLong(byte[] bytes, int offset, int len)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | (bytes[offset + i] & 0xff);
		return value;
	}

	public static void intToByteArray(int value, byte[] bytes, int offset, int len)
	{
		// Fills from the last byte backwards, so the lowest byte lands at offset+len-1 and higher
		// bytes beyond len are dropped; for example, 0x1234 with len 1 writes only 0x34.
		for (int i = len - 1; i >= 0; i--)
		{
			bytes[offset + i] = (byte)(value & 0xff);
			value >>>= 8;
		}
	}

	public static void longToByteArray(long value, byte[] bytes, int offset, int len)
	{
		for (int i = len - 1; i >= 0; i--)
		{
			bytes[offset + i] = (byte)(value & 0xff);
			value >>>= 8;
		}
	}

	public static String encodeHexString(byte[] bytes)
	{
		if (bytes == null)
			return "";
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++)
		{
			// The & 0x0f after the shift removes the sign bits of negative bytes; for example,
			// byte 0xAB gives 'A' and then 'B'.
			chars[i * 2] = HEXCHARS[(bytes[i] >> 4) & 0x0f];
			chars[i * 2 + 1] = HEXCHARS[bytes[i] & 0x0f];
		}
		return new String(chars);
	}

	public static byte[] decodeHexString(String hexStr)
	{
		if (hexStr == null)
			return null;
		// The length is rounded down, so an odd final character is ignored: "ABC" gives the single
		// byte 0xAB.
		int len = hexStr.length() / 2;
		byte[] bytes = new byte[len];
		for (int i = 0; i < len; i++)
			bytes[i] = (byte)((Character.digit(hexStr.charAt(i * 2), 16) << 4) | Character.digit(hexStr.charAt(i * 2 + 1), 16));
		return bytes;
	}
}
