package com.lanteza.wms.application;

import java.util.HashMap;

/**
 * Named settings (of a virtual host, application, stream type, HTTP streamer...): values are kept as given and
 * read back as string, int or boolean with a default.
 */
public class WMSProperties extends HashMap<String, Object>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Copies all the settings of src into dst (src may be null)
	 */
	public static void cloneProperties(WMSProperties src, WMSProperties dst)
	{
		if (src != null)
			dst.putAll(src);
	}

	public String getPropertyStr(String name)
	{
		return getPropertyStr(name, null);
	}

	public String getPropertyStr(String name, String defaultValue)
	{
		Object value = get(name);
		return value == null ? defaultValue : value.toString();
	}

	public int getPropertyInt(String name, int defaultValue)
	{
		Object value = get(name);
		if (value instanceof Number)
			return ((Number)value).intValue();
		try
		{
			return value == null ? defaultValue : Integer.parseInt(value.toString().trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		Object value = get(name);
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		return value == null ? defaultValue : Boolean.parseBoolean(value.toString().trim());
	}
}
