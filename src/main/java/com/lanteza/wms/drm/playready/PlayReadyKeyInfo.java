package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;

// the PlayReady key of a stream: key id, 128 bit content key, the algorithm (1 = AES-CTR) and the protection header
// the manifest hands to players
public class PlayReadyKeyInfo
{
	protected byte[] keyId = null;
	protected byte[] contentKey = null;
	protected int algorithmId = PlayReadyUtils.ALGORITHM_AESCTR;
	protected byte[] protectionHeaderBytes = null;

	public PlayReadyKeyInfo(byte[] keyId, byte[] contentKey, byte[] protectionHeaderBytes)
	{
		this.keyId = keyId;
		this.contentKey = contentKey;
		this.protectionHeaderBytes = protectionHeaderBytes;
	}

	public byte[] getKeyId()
	{
		return keyId;
	}

	// key id as a GUID string (8-4-4-4-12 hex digits)
	public String getKeyIdAsString()
	{
		String hex = BufferUtils.encodeHexString(keyId);
		if (hex == null || hex.length() != 32)
			return hex;
		return hex.substring(0, 8)+"-"+hex.substring(8, 12)+"-"+hex.substring(12, 16)+"-"+hex.substring(16, 20)+"-"+hex.substring(20);
	}

	public byte[] getContentKey()
	{
		return contentKey;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public byte[] getProtectionHeaderBytes()
	{
		return protectionHeaderBytes;
	}
}
