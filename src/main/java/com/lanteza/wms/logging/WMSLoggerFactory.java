package com.lanteza.wms.logging;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

import com.lanteza.wms.application.IApplicationInstance;

public class WMSLoggerFactory
{
	public static WMSLogger getLogger(Class<?> cls)
	{
		return new WMSLogger(cls == null ? Logger.getRootLogger() : Logger.getLogger(cls));
	}

	public static WMSLogger getLoggerObj(IApplicationInstance appInstance)
	{
		return getLogger(null);
	}

	public static void putGlobalLogValue(String key, Object value)
	{
		if (value != null)
			MDC.put(key, value);
	}

	public static void removeGlobalLogValue(String key)
	{
		MDC.remove(key);
	}
}
