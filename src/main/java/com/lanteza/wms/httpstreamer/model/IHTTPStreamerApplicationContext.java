package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;

/**
 * The context of an HTTP streamer in an application instance, with its settings.
 */
public interface IHTTPStreamerApplicationContext
{
	public void init(IApplicationInstance appInstance, HTTPStreamerItem streamerItem);

	public IApplicationInstance getAppInstance();

	public WMSProperties getProperties();
}
