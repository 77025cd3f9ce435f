package com.lanteza.wms.vhost;

import com.lanteza.wms.application.WMSProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * The stream types of a virtual host (e.g. live, httprepeater-edge), each a named set of properties; a type
 * nobody set properties for has none.
 */
public class StreamTypes
{
	protected Map<String, StreamTypeDef> streamDefs = new HashMap<String, StreamTypeDef>();

	public synchronized StreamTypeDef getStreamDef(String name)
	{
		StreamTypeDef streamDef = streamDefs.get(name);
		if (streamDef == null)
		{
			streamDef = new StreamTypeDef(name);
			streamDefs.put(name, streamDef);
		}
		return streamDef;
	}

	public static class StreamTypeDef
	{
		protected String name = null;
		protected WMSProperties properties = new WMSProperties();

		public StreamTypeDef(String name)
		{
			this.name = name;
		}

		public String getName()
		{
			return name;
		}

		public WMSProperties getProperties()
		{
			return properties;
		}
	}
}
