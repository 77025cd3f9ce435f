package com.lanteza.wms.request;

import java.nio.charset.StandardCharsets;

/**
 * Licence stand-in: fS would decrypt the licence string with the licence key. No licence key exists and the
 * licence server stand-in always refuses, so nothing is ever decrypted. fN turns a message from ModuleConnect.getN into text.
 */
public class RTMPRequestAdapter
{
	public static String fS(byte[] key, String info)
	{
		return "";
	}

	public static String fN(byte[] message)
	{
		return new String(message, StandardCharsets.UTF_8);
	}
}
