package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the licence information the server was started with: "s" (String, the encrypted licence text),
 * "k", "r1", "r2" (BigInteger keys). Adapters and packetizers decrypt it in their constructors.
 * With no licence installed the map stays empty, so every such check fails and the component refuses.
 */
public class MediaStreamBase
{
	public static Map<String, Object> sinfo = new HashMap<String, Object>();
}
