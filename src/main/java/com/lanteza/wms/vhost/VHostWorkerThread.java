package com.lanteza.wms.vhost;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * A worker thread of a virtual host; it remembers the application instance it works for (for logging).
 */
public class VHostWorkerThread extends Thread
{
	protected IVHost vhost = null;
	protected IApplicationInstance appInstance = null;

	public VHostWorkerThread(IVHost vhost, Runnable runnable)
	{
		super(runnable);
		this.vhost = vhost;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
}
