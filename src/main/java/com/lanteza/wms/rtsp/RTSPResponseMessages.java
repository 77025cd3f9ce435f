package com.lanteza.wms.rtsp;

import java.util.ArrayList;
import java.util.List;

/**
 * The responses to one RTSP request (the first is the answer; listeners may change it or add more).
 */
public class RTSPResponseMessages
{
	protected List<RTSPResponseMessage> messages = new ArrayList<RTSPResponseMessage>();

	public RTSPResponseMessages()
	{
		messages.add(new RTSPResponseMessage());
	}

	public RTSPResponseMessage getResponse()
	{
		return messages.get(0);
	}

	public void add(RTSPResponseMessage message)
	{
		messages.add(message);
	}

	public List<RTSPResponseMessage> getMessages()
	{
		return messages;
	}
}
