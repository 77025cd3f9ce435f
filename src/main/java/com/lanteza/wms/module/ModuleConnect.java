package com.lanteza.wms.module;

import java.nio.charset.StandardCharsets;

/**
 * Licence stand-in: the licence data that the product's licence server would hand out does not exist here.
 * lc holds no connection licence and the messages are plain text, so every licence check refuses.
 */
public class ModuleConnect
{
	public static byte[] lc = new byte[16];

	protected static String[] messages = {"License refused: no license key is installed", "License limit: no streaming time is licensed", "LicensedProduct"};

	public static byte[] getN(int id)
	{
		String message = messages[0];
		if (id == 116)
			message = messages[2];
		else if (id == 121)
			message = messages[1];
		return message.getBytes(StandardCharsets.UTF_8);
	}
}
