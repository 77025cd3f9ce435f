/*
 * Holds an application's name, virtual host and settings, and creates application instances on
 * first request, caching them by name. getAppInstance and isAppInstanceLoaded synchronize on the
 * application, so threads asking for the same new name share one instance.
 */
package com.lanteza.wms.application;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.util.HashMap;
import java.util.Map;

/**
 * An application of a virtual host with its settings; its application instances are made on first use.
 */
public class Application implements IApplication
{
	protected String name = null;
	protected VHost vhost = null;
	protected WMSProperties properties = new WMSProperties();
	protected Map<String, IApplicationInstance> appInstances = new HashMap<String, IApplicationInstance>();

	public Application(VHost vhost, String name, WMSProperties properties)
	{
		this.vhost = vhost;
		this.name = name;
		WMSProperties.cloneProperties(properties, this.properties);
	}

	public String getName()
	{
		return name;
	}

	public VHost getVHost()
	{
		return vhost;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public synchronized IApplicationInstance getAppInstance(String name)
	{
		IApplicationInstance appInstance = appInstances.get(name);
		if (appInstance == null)
		{
			// The new instance reads its settings from this application's properties in its
			// constructor, while this lock is held.
			appInstance = new ApplicationInstance(this, name);
			appInstances.put(name, appInstance);
			// The log line is written only when an instance is created, not when a cached one is
			// returned.
			WMSLoggerFactory.getLogger(Application.class).info("Application.getAppInstance: loaded " + appInstance.getContextStr());
		}
		return appInstance;
	}

	public synchronized boolean isAppInstanceLoaded(String name)
	{
		return appInstances.containsKey(name);
	}
}
