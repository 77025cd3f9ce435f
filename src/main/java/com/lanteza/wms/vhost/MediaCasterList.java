package com.lanteza.wms.vhost;

import com.lanteza.wms.mediacaster.MediaCasterItem;

import java.util.HashMap;
import java.util.Map;

/**
 * The media caster types of a virtual host by name (e.g. httprepeater).
 */
public class MediaCasterList
{
	protected Map<String, MediaCasterItem> mediaCasterDefs = new HashMap<String, MediaCasterItem>();

	public synchronized void addMediaCasterDef(MediaCasterItem mediaCasterItem)
	{
		mediaCasterDefs.put(mediaCasterItem.getName(), mediaCasterItem);
	}

	public synchronized MediaCasterItem getMediaCasterDef(String name)
	{
		return mediaCasterDefs.get(name);
	}
}
