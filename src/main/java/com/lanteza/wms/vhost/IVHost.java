package com.lanteza.wms.vhost;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.Map;

/**
 * A virtual host: its applications, its HTTP streaming context, stream types, media caster types and media readers.
 */
public interface IVHost
{
	public String getName();

	/**
	 * Gets the home folder of the virtual host (its conf folder is below it)
	 */
	public String getHomePath();

	/**
	 * Gets an application by name (null if the virtual host has none of that name)
	 */
	public IApplication getApplication(String name);

	public boolean isApplicationLoaded(String name);

	/**
	 * Gets the lock of the applications of the virtual host
	 */
	public WMSReadWriteLock getApplicationLock();

	public HTTPStreamerContext getHTTPStreamerContext();

	public StreamTypes getStreamTypes();

	public MediaCasterList getMediaCasterList();

	/**
	 * Gets the media reader classes by media extension (e.g. mp4)
	 */
	public Map<String, String> getMediaReaders();
}
