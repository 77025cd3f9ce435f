package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;

/**
 * The context of an HTTP streamer in an application instance; its settings are the HTTP streamer settings of the
 * application instance.
 */
public class HTTPStreamerApplicationContextBase implements IHTTPStreamerApplicationContext
{
	protected IApplicationInstance appInstance = null;
	protected HTTPStreamerItem streamerItem = null;
	protected WMSProperties properties = new WMSProperties();

	public void init(IApplicationInstance appInstance, HTTPStreamerItem streamerItem)
	{
		this.appInstance = appInstance;
		this.streamerItem = streamerItem;
		WMSProperties.cloneProperties(appInstance.getHTTPStreamerProperties(), properties);
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
