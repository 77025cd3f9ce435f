/*
 * Splits a query string into an ordered key/value map and joins such a map back into a string,
 * with no URL decoding or encoding.
 */
package com.lanteza.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class HTTPUtils
{
	public static Map<String, String> splitQueryStr(String queryStr)
	{
		Map<String, String> ret = new LinkedHashMap<String, String>();
		if (queryStr == null)
			return ret;
		for (String part : queryStr.split("&"))
		{
			if (part.length() == 0)
				continue;
			// Only the first '=' splits the part, so a=b=c maps a to b=c; a repeated key
			// overwrites the earlier value but keeps the earlier position.
			int pos = part.indexOf('=');
			if (pos < 0)
				ret.put(part, "");
			else
				ret.put(part.substring(0, pos), part.substring(pos + 1));
		}
		return ret;
	}

	public static String assembleQueryStr(Map<String, String> queryMap)
	{
		StringBuilder ret = new StringBuilder();
		for (Map.Entry<String, String> entry : queryMap.entrySet())
		{
			if (ret.length() > 0)
				ret.append('&');
			ret.append(entry.getKey());
			// An empty or null value is written as the bare key, so a= comes back as a.
			if (entry.getValue() != null && entry.getValue().length() > 0)
				ret.append('=').append(entry.getValue());
		}
		return ret.toString();
	}
}
