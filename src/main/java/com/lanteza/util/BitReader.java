/*
 * Reads bits from a byte array, most significant bit first, and builds the unsigned and signed
 * Exp-Golomb codes on top of that. bitPos counts the bits consumed across all calls, so values
 * must be read in stream order.
 */
package com.lanteza.util;

// reads an H.264 bit stream (RBSP, emulation prevention bytes already removed) most significant bit first
public class BitReader
{
	protected byte[] buffer = null;
	protected int length = 0;
	protected int bitPos = 0;

	public BitReader(byte[] buffer, int length)
	{
		this.buffer = buffer;
		this.length = length;
	}

	public int readBit()
	{
		// The limit is length, not buffer.length, so a buffer larger than length is never read
		// past length; reading the bit at position 8*length throws.
		if ((bitPos >> 3) >= length)
			throw new IndexOutOfBoundsException("BitReader: read past end");
		int bit = (buffer[bitPos >> 3] >> (7 - (bitPos & 7))) & 1;
		bitPos++;
		return bit;
	}

	public int readBits(int count)
	{
		int value = 0;
		for (int i = 0; i < count; i++)
			value = (value << 1) | readBit();
		return value;
	}

	// ue(v)
	public int readExpGolomb()
	{
		int zeros = 0;
		while (readBit() == 0)
			zeros++;
		if (zeros == 0)
			return 0;
		// Example: the bits 00101 give zeros=2, and readBits(2) reads 01=1, so the result is
		// (1<<2)-1+1 = 4.
		return (1 << zeros) - 1 + readBits(zeros);
	}

	// se(v)
	public int readSignedExpGolomb()
	{
		int code = readExpGolomb();
		// Odd codes map to positive values and even codes to zero or negative values: 0→0, 1→1,
		// 2→-1, 3→2, 4→-2.
		return (code & 1) != 0 ? (code + 1) / 2 : -(code / 2);
	}
}
