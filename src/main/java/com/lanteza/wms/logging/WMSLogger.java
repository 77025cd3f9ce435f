package com.lanteza.wms.logging;

import org.apache.log4j.Logger;

import com.lanteza.wms.stream.IMediaStream;

public class WMSLogger
{
	protected Logger logger = null;

	public WMSLogger(Logger logger)
	{
		this.logger = logger;
	}

	public void info(String comment, IMediaStream stream, String category, String event, int status, String context)
	{
		this.logger.info(category + " " + event + " " + status + " " + (stream == null ? "-" : stream.getName()) + " " + (context == null ? "-" : context) + (comment == null ? "" : " " + comment));
	}

	public void info(Object message)
	{
		this.logger.info(message);
	}

	public void warn(Object message)
	{
		this.logger.warn(message);
	}

	public void error(Object message)
	{
		this.logger.error(message);
	}

	public void error(Object message, Throwable t)
	{
		this.logger.error(message, t);
	}

	public void debug(Object message)
	{
		this.logger.debug(message);
	}

	public boolean isDebugEnabled()
	{
		return this.logger.isDebugEnabled();
	}
}
