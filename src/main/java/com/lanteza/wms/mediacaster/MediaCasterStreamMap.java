package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.HashMap;
import java.util.Map;

/**
 * The running media casters of an application instance, by stream name, packetizer and repeater.
 * Callers hold getLock().writeLock() around getMediaCaster/acquire.
 */
public class MediaCasterStreamMap
{
	protected IApplicationInstance appInstance = null;
	protected WMSReadWriteLock lock = new WMSReadWriteLock();
	protected Map<String, MediaCasterStreamItem> mediaCasters = new HashMap<String, MediaCasterStreamItem>();

	public MediaCasterStreamMap(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public WMSReadWriteLock getLock()
	{
		return lock;
	}

	protected static String getKey(String streamName, String packetizer, String repeater)
	{
		return streamName + "/" + packetizer + "/" + repeater;
	}

	/**
	 * The running media caster of the stream, or null.
	 */
	public MediaCasterStreamItem getMediaCaster(String streamName, String packetizer, String repeater)
	{
		return mediaCasters.get(getKey(streamName, packetizer, repeater));
	}

	/**
	 * The media caster of the stream, started with mediaCasterDef when none runs, and acquired
	 * (the caller releases it). Null when it cannot start (logged).
	 */
	public MediaCasterStreamItem acquire(String streamName, String packetizer, String repeater, MediaCasterItem mediaCasterDef)
	{
		String key = getKey(streamName, packetizer, repeater);
		MediaCasterStreamItem item = mediaCasters.get(key);
		if (item == null)
		{
			item = new MediaCasterStreamItem(this, streamName, packetizer, repeater, mediaCasterDef);
			if (!item.start())
				return null;
			mediaCasters.put(key, item);
		}
		item.acquire();
		return item;
	}

	/**
	 * Drops a media caster that stopped.
	 */
	public void remove(MediaCasterStreamItem item)
	{
		lock.writeLock().lock();
		try
		{
			String key = getKey(item.getStreamName(), item.getPacketizer(), item.getRepeater());
			if (mediaCasters.get(key) == item)
				mediaCasters.remove(key);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
}
