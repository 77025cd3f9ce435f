package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the media casters an HTTP session or a repeater player uses running: each stream is locked once
 * (the running media caster is acquired) until unlockRepeaterStreams releases them all.
 */
public class HTTPStreamerMediaCasterStreamLock
{
	protected List<String> lockedNames = new ArrayList<String>();
	protected List<MediaCasterStreamItem> lockedItems = new ArrayList<MediaCasterStreamItem>();

	/**
	 * Locks the running media caster of streamName (nothing when none runs or it is locked already).
	 * streamType is the stream type the caster was asked for by (not needed to find a running one).
	 */
	public void lockRepeaterStreams(String streamName, IApplicationInstance appInstance, String packetizer, String repeater, String streamType)
	{
		MediaCasterStreamMap mediaCasterMap = appInstance.getMediaCasterStreams();
		WMSReadWriteLock rwlock = mediaCasterMap.getLock();
		rwlock.writeLock().lock();
		try
		{
			synchronized(this)
			{
				if (lockedNames.contains(streamName))
					return;
				MediaCasterStreamItem item = mediaCasterMap.getMediaCaster(streamName, packetizer, repeater);
				if (item == null)
					return;
				item.acquire();
				lockedNames.add(streamName);
				lockedItems.add(item);
			}
		}
		finally
		{
			rwlock.writeLock().unlock();
		}
	}

	/**
	 * Releases every media caster locked.
	 */
	public void unlockRepeaterStreams(IApplicationInstance appInstance)
	{
		List<MediaCasterStreamItem> items = null;
		synchronized(this)
		{
			items = new ArrayList<MediaCasterStreamItem>(lockedItems);
			lockedItems.clear();
			lockedNames.clear();
		}
		for (MediaCasterStreamItem item : items)
			item.release();
	}
}
