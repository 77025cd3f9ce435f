package com.lanteza.wms.server;

/**
 * Licence stand-in: the product limits come from the licence server. It always refuses, so no
 * streaming time is licensed (check returns 0 ms).
 */
public class PLims
{
	protected static PLims instance = new PLims();

	public static PLims getInstance()
	{
		return instance;
	}

	public long check(int productId, byte[] licenceBytes)
	{
		return 0;
	}
}
