package com.lanteza.wms.stream.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;

/**
 * Names of the streams media casters pull.
 */
public class MediaStreamMediaCasterUtils
{
	/** Stream property of an edge application: the URL of its origin application (scheme://host:port/application[/instance]). */
	public static final String PROP_ORIGINURL = "repeaterOriginUrl";

	public static final String DEFAULT_APPINSTANCE = "_definst_";

	/**
	 * The name of the media caster that pulls streamName for an application: the stream's URL on the origin the
	 * application names (instance _definst_ when the origin URL names none). Names that are URLs already, and all
	 * names of an application without an origin, stay as they are.
	 */
	public static String mapMediaCasterName(IApplicationInstance appInstance, IClient client, String streamName)
	{
		if (streamName == null || streamName.indexOf("://") >= 0 || appInstance == null)
			return streamName;

		String originUrl = appInstance.getStreamProperties().getPropertyStr(PROP_ORIGINURL, null);
		if (originUrl == null || originUrl.trim().length() == 0)
			return streamName;

		LiveMediaStreamURL origin = new LiveMediaStreamURL(originUrl.trim());
		if (origin.getHost() == null || origin.getAppName() == null)
			return streamName;

		StringBuilder sb = new StringBuilder();
		sb.append(origin.getScheme());
		sb.append("://");
		sb.append(origin.getHost());
		if (origin.getPort() >= 0)
			sb.append(":" + origin.getPort());
		sb.append("/");
		sb.append(origin.getAppName());
		sb.append("/");
		sb.append(origin.getAppInstanceName() == null ? DEFAULT_APPINSTANCE : origin.getAppInstanceName());
		sb.append("/");
		sb.append(streamName);
		return sb.toString();
	}
}
