package com.lanteza.wms.response;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages queued for a client, sent when the client goes idle.
 */
public class ResponseFunctions
{
	protected List<ResponseFunction> responses = new ArrayList<ResponseFunction>();

	public void add(ResponseFunction response)
	{
		synchronized(responses)
		{
			responses.add(response);
		}
	}

	public int size()
	{
		synchronized(responses)
		{
			return responses.size();
		}
	}

	/**
	 * Takes all queued messages out of the queue.
	 */
	public List<ResponseFunction> removeAll()
	{
		synchronized(responses)
		{
			List<ResponseFunction> ret = new ArrayList<ResponseFunction>(responses);
			responses.clear();
			return ret;
		}
	}
}
