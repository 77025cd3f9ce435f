package com.lanteza.wms.client;

import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;

/**
 * Counts the connections of an application instance. The check bytes the callers hand in are mixed with the
 * licence numbers r1/r2 (MediaStreamBase.sinfo) for the callers' licence checks; without a licence there are no
 * such numbers and validating, accepting and disconnecting fail.
 */
public class ConnectionCounter
{
	protected long current = 0;
	protected long total = 0;
	protected long rejected = 0;

	protected static byte[] licenceBytes(String name)
	{
		return ((BigInteger)MediaStreamBase.sinfo.get(name)).toByteArray();
	}

	public synchronized boolean validateNewConnection(ConnectionHolder connectionHolder, byte[] checkBytes)
	{
		byte[] r1Bytes = licenceBytes("r1");
		byte[] r2Bytes = licenceBytes("r2");
		for (int i = 0; i < checkBytes.length; i++)
		{
			checkBytes[i] ^= r2Bytes[(i + 3) % r2Bytes.length];
			checkBytes[i] ^= r1Bytes[(i + 8) % r1Bytes.length];
			checkBytes[i] ^= r2Bytes[(i + 2) % r2Bytes.length];
			checkBytes[i] ^= r1Bytes[(i + 1) % r1Bytes.length];
		}
		return true;
	}

	public synchronized void acceptConnection(ConnectionHolder connectionHolder, byte[] checkBytes)
	{
		mixR2(checkBytes);
		current++;
		total++;
	}

	public synchronized void rejectConnection(ConnectionHolder connectionHolder, int rejectedType, byte[] checkBytes)
	{
		rejected++;
	}

	public synchronized void disconnect(ConnectionHolder connectionHolder, byte[] checkBytes)
	{
		mixR2(checkBytes);
		if (current > 0)
			current--;
	}

	protected void mixR2(byte[] checkBytes)
	{
		byte[] r2Bytes = licenceBytes("r2");
		for (int i = 0; i < checkBytes.length; i++)
			checkBytes[i] ^= r2Bytes[(i + 8) % r2Bytes.length];
	}
}
