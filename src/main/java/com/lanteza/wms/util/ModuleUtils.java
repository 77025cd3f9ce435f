/*
 * Splits a prefixed stream name at its first colon, e.g. "mp4:sample.mp4" gives {"sample.mp4",
 * "mp4"}; with no colon, or one in first place, the name stays whole and defaultExt is returned.
 */
package com.lanteza.wms.util;

public class ModuleUtils
{
	public static String[] decodeStreamExtension(String streamName, String defaultExt)
	{
		String name = streamName;
		String ext = defaultExt;
		int pos = name == null ? -1 : name.indexOf(':');
		if (pos > 0)
		{
			ext = name.substring(0, pos);
			name = name.substring(pos + 1);
		}
		return new String[] {name, ext};
	}
}
