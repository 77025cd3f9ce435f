package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * HTTP streaming in a virtual host: the HTTP streamers (definitions and running adapters), the sessions of their
 * players and the encryption keys of the live streams.
 */
public class HTTPStreamerContext
{
	public static final int ENCKEY_SIZE = 16;

	protected HTTPStreamerSessions sessions = new HTTPStreamerSessions();
	protected Map<String, HTTPStreamerItem> httpStreamerItems = new HashMap<String, HTTPStreamerItem>();
	protected List<IHTTPStreamerAdapter> httpStreamerAdapters = new ArrayList<IHTTPStreamerAdapter>();
	protected Map<String, byte[]> encKeys = new HashMap<String, byte[]>();
	protected SecureRandom random = new SecureRandom();

	public HTTPStreamerSessions getSessions()
	{
		return sessions;
	}

	public synchronized void addHTTPStreamerItem(HTTPStreamerItem httpStreamerItem)
	{
		httpStreamerItems.put(httpStreamerItem.getName(), httpStreamerItem);
	}

	public synchronized HTTPStreamerItem getHTTPStreamerItem(String name)
	{
		return httpStreamerItems.get(name);
	}

	public synchronized void addHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		httpStreamerAdapters.add(httpStreamerAdapter);
	}

	/**
	 * Gets (a copy of) the running HTTP streamers in the order they were added
	 */
	public synchronized List<IHTTPStreamerAdapter> getHTTPStreamerAdapters()
	{
		return new ArrayList<IHTTPStreamerAdapter>(httpStreamerAdapters);
	}

	/**
	 * Gets the AES-128 key of a live stream of an application instance, made the first time it is asked for
	 */
	public synchronized byte[] getEncKey(IApplicationInstance appInstance, String streamName)
	{
		String key = appInstance.getContextStr() + "/" + streamName;
		byte[] encKey = encKeys.get(key);
		if (encKey == null)
		{
			encKey = new byte[ENCKEY_SIZE];
			random.nextBytes(encKey);
			encKeys.put(key, encKey);
		}
		return encKey;
	}
}
