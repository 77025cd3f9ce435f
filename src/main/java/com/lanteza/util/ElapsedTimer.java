/*
 * Measures the wall-clock milliseconds that have passed since the object was created.
 */
package com.lanteza.util;

public class ElapsedTimer
{
	protected long startTime = System.currentTimeMillis();

	public long getTime()
	{
		return System.currentTimeMillis() - startTime;
	}
}
