package com.lanteza.wms.mediacaster;

/**
 * A media caster: the definition of a media caster type of the virtual host (by its name, e.g. httprepeater),
 * or, parsed from the name of a stream a media caster pulls, the name the caster is known by.
 */
public class MediaCasterItem
{
	protected String name = null;

	public MediaCasterItem(String name)
	{
		this.name = name;
	}

	/**
	 * Parses the id string of a media caster stream (the name it was started with, with any query string
	 * and surrounding blanks dropped).
	 */
	public static MediaCasterItem parseIdString(String idStr)
	{
		String name = idStr == null ? "" : idStr.trim();
		int queryPos = name.indexOf('?');
		if (queryPos >= 0)
			name = name.substring(0, queryPos);
		return new MediaCasterItem(name);
	}

	public String getName()
	{
		return name;
	}
}
