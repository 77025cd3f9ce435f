package com.lanteza.wms.client;

/**
 * Counts the connections of an application instance. Licence stand-in for the connection licence: the licence
 * server that would validate a new connection always refuses, so validateNewConnection is always false and the
 * check bytes the callers hand in are left as they are.
 */
public class ConnectionCounter
{
	protected long current = 0;
	protected long total = 0;
	protected long rejected = 0;

	public synchronized boolean validateNewConnection(ConnectionHolder connectionHolder, byte[] checkBytes)
	{
		return false;
	}

	public synchronized void acceptConnection(ConnectionHolder connectionHolder, byte[] checkBytes)
	{
		current++;
		total++;
	}

	public synchronized void rejectConnection(ConnectionHolder connectionHolder, int rejectedType, byte[] checkBytes)
	{
		rejected++;
	}

	public synchronized void disconnect(ConnectionHolder connectionHolder, byte[] checkBytes)
	{
		if (current > 0)
			current--;
	}
}
