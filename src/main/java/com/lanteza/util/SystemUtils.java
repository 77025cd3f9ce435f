/*
 * Holds the default time zone and locale, and replaces ${name} placeholders with values first from
 * a context map and then from the process environment.
 */
package com.lanteza.util;

import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class SystemUtils
{
	public static TimeZone defaultTimeZone = TimeZone.getTimeZone("GMT");
	public static Locale defaultLocale = Locale.US;

	public static String expandEnvironmentVariables(String value, Map<String, String> context)
	{
		String ret = value;
		// Context entries are applied first, so they win over environment variables of the same
		// name; a null context value becomes an empty string.
		for (Map.Entry<String, String> entry : context.entrySet())
			ret = ret.replace("${" + entry.getKey() + "}", entry.getValue() == null ? "" : entry.getValue());
		for (Map.Entry<String, String> entry : System.getenv().entrySet())
			ret = ret.replace("${" + entry.getKey() + "}", entry.getValue());
		return ret;
	}
}
