/*
 * Keeps one virtual host's applications in a map guarded by a read/write lock, and its stream
 * types, media caster list, HTTP streaming context, media readers and packetizer definitions in
 * objects created with it. Applications are added under the write lock and looked up under the
 * read lock. Packetizer items are guarded by this object's own monitor instead. The constructor
 * registers the two built-in MP4 readers.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.HashMap;
import java.util.Map;

/**
 * The virtual host of the server with its applications, the live stream packetizers they may use and the
 * server's media readers (mp4: H.264/AAC MP4 files; mp4smooth: the same for Smooth Streaming).
 */
public class VHost implements IVHost
{
	protected String name = null;
	protected String homePath = null;
	/**
	 * Keyed by application name; adding a second application of the same name replaces the first.
	 * It is read and written only under applicationLock.
	 */
	protected Map<String, Application> applications = new HashMap<String, Application>();
	protected WMSReadWriteLock applicationLock = new WMSReadWriteLock();
	protected HTTPStreamerContext httpStreamerContext = new HTTPStreamerContext();
	protected StreamTypes streamTypes = new StreamTypes();
	protected MediaCasterList mediaCasterList = new MediaCasterList();
	/**
	 * Maps an extension to a reader class name. getMediaReaders hands out this map itself, so
	 * entries added through it are seen here.
	 */
	protected Map<String, String> mediaReaders = new HashMap<String, String>();
	/**
	 * Keyed by item name. It is guarded by the synchronized methods, not by applicationLock.
	 */
	protected Map<String, LiveStreamPacketizerItem> liveStreamPacketizerItems = new HashMap<String, LiveStreamPacketizerItem>();

	public VHost(String name, String homePath)
	{
		this.name = name;
		this.homePath = homePath;
		mediaReaders.put("mp4", "com.lanteza.wms.mediareader.h264.MediaReaderH264");
		mediaReaders.put("mp4smooth", "com.lanteza.wms.httpstreamer.smoothstreaming.file.MediaReaderH264SmoothStreamer");
	}

	public String getName()
	{
		return name;
	}

	public String getHomePath()
	{
		return homePath;
	}

	public void addApplication(Application application)
	{
		// The lock is taken before the try, so the finally unlocks only a lock that was really
		// acquired.
		applicationLock.writeLock().lock();
		try
		{
			applications.put(application.getName(), application);
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
	}

	public IApplication getApplication(String name)
	{
		applicationLock.readLock().lock();
		try
		{
			// Gives null for an unknown name. The read lock lets lookups run side by side but
			// waits while addApplication holds the write lock.
			return applications.get(name);
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
	}

	public boolean isApplicationLoaded(String name)
	{
		// Loaded here means only that the name is in the map.
		return getApplication(name) != null;
	}

	public WMSReadWriteLock getApplicationLock()
	{
		// Handed out so that callers can hold it across several steps on the applications.
		return applicationLock;
	}

	public HTTPStreamerContext getHTTPStreamerContext()
	{
		return httpStreamerContext;
	}

	public StreamTypes getStreamTypes()
	{
		return streamTypes;
	}

	public MediaCasterList getMediaCasterList()
	{
		return mediaCasterList;
	}

	public Map<String, String> getMediaReaders()
	{
		return mediaReaders;
	}

	public synchronized void addLiveStreamPacketizerItem(LiveStreamPacketizerItem item)
	{
		liveStreamPacketizerItems.put(item.getName(), item);
	}

	public synchronized LiveStreamPacketizerItem getLiveStreamPacketizerItem(String name)
	{
		return liveStreamPacketizerItems.get(name);
	}
}
