/*
 * Keeps running byte and message totals for input, output and loss. Every method that changes or
 * copies the totals is synchronized on the instance, and addDifference lets one counter accumulate
 * the change between two snapshots of another.
 */
package com.lanteza.util;

public class IOPerformanceCounter implements Cloneable
{
	protected long messagesInBytes = 0;
	protected long messagesInCount = 0;
	protected long messagesOutBytes = 0;
	protected long messagesOutCount = 0;
	protected long messagesLossBytes = 0;
	protected long messagesLossCount = 0;

	public synchronized long incrementMessagesIn(long bytes)
	{
		messagesInCount++;
		return messagesInBytes += bytes;
	}

	/**
	 * Output and loss take their message count from the caller, while input always adds exactly
	 * one message; each method returns the new byte total.
	 */
	public synchronized long incrementMessagesOut(long bytes, long count)
	{
		messagesOutCount += count;
		return messagesOutBytes += bytes;
	}

	/**
	 * The argument order here is count then bytes, the reverse of incrementMessagesOut.
	 */
	public synchronized long incrementMessagesLoss(long count, long bytes)
	{
		messagesLossCount += count;
		return messagesLossBytes += bytes;
	}

	public synchronized void addDifference(IOPerformanceCounter now, IOPerformanceCounter last)
	{
		// A null last stands for a zero counter, so all of now is added; for example, 500 in-bytes
		// now and 300 last adds 200.
		IOPerformanceCounter base = last == null ? new IOPerformanceCounter() : last;
		messagesInBytes += now.messagesInBytes - base.messagesInBytes;
		messagesInCount += now.messagesInCount - base.messagesInCount;
		messagesOutBytes += now.messagesOutBytes - base.messagesOutBytes;
		messagesOutCount += now.messagesOutCount - base.messagesOutCount;
		messagesLossBytes += now.messagesLossBytes - base.messagesLossBytes;
		messagesLossCount += now.messagesLossCount - base.messagesLossCount;
	}

	public synchronized IOPerformanceCounter clone()
	{
		try
		{
			// Object.clone copies all six long fields, which makes a complete copy because the
			// class holds no references.
			return (IOPerformanceCounter)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public long getMessagesInBytes()
	{
		return messagesInBytes;
	}

	public long getMessagesOutBytes()
	{
		return messagesOutBytes;
	}
}
