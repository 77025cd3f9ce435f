/*
 * Receives a byte range buffer[offset..offset+len) with a byReference flag whose handling is left
 * to the implementer.
 */
package com.lanteza.util;

public interface IFasterByteArrayWriteReference
{
	public void write(byte[] buffer, int offset, int len, boolean byReference);
}
