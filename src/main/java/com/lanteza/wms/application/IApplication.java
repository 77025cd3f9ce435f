package com.lanteza.wms.application;

/**
 * An application of a virtual host (e.g. vod, live): it hands out its application instances by name.
 */
public interface IApplication
{
	public String getName();

	/**
	 * Gets the application instance, loading it if it is not loaded yet
	 */
	public IApplicationInstance getAppInstance(String name);

	public boolean isAppInstanceLoaded(String name);
}
