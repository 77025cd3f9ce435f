package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;

// the PlayReady protection header of a protected file: the DRM system id and its header data
public class PlayReadyMediaInfo
{
	protected byte[] systemId = null;
	protected byte[] extraData = null;

	public PlayReadyMediaInfo(byte[] systemId, byte[] extraData)
	{
		this.systemId = systemId;
		this.extraData = extraData;
	}

	// system id as a GUID string (8-4-4-4-12 hex digits), null if unknown
	public String getSystemIdAsString()
	{
		if (systemId == null || systemId.length != 16)
			return null;
		String hex = BufferUtils.encodeHexString(systemId).toUpperCase();
		return hex.substring(0, 8)+"-"+hex.substring(8, 12)+"-"+hex.substring(12, 16)+"-"+hex.substring(16, 20)+"-"+hex.substring(20);
	}

	public byte[] getExtraData()
	{
		return extraData;
	}
}
