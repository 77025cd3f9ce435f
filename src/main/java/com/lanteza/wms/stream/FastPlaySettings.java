package com.lanteza.wms.stream;

/**
 * Fast play (fast forward / rewind) of a played stream: speed, direction and where it started.
 */
public class FastPlaySettings
{
	protected double multiplier = 1;
	protected int direction = 1;
	protected long startTC = 0;
	protected long startTCOffset = 0;

	public FastPlaySettings(double multiplier, int direction, long startTC, long startTCOffset)
	{
		this.multiplier = multiplier;
		this.direction = direction;
		this.startTC = startTC;
		this.startTCOffset = startTCOffset;
	}

	public double getMultiplier()
	{
		return multiplier;
	}

	public int getDirection()
	{
		return direction;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}
}
