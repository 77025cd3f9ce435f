package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The HTTP streamer sessions of a virtual host by session id; sessions that time out are shut down.
 */
public class HTTPStreamerSessions
{
	protected Map<String, IHTTPStreamerSession> sessions = new HashMap<String, IHTTPStreamerSession>();
	protected SecureRandom random = new SecureRandom();

	/**
	 * Gets a new session id no session has (debugInfo names what asks for it, for the debug log)
	 */
	public synchronized String getNextSessionId(String debugInfo)
	{
		String sessionId = null;
		do
		{
			sessionId = Integer.toString(1 + random.nextInt(Integer.MAX_VALUE - 1));
		}
		while (sessions.containsKey(sessionId));
		WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).debug("HTTPStreamerSessions.getNextSessionId[" + debugInfo + "]: " + sessionId);
		return sessionId;
	}

	public synchronized void addSession(IHTTPStreamerSession httpSession)
	{
		sessions.put(httpSession.getSessionId(), httpSession);
	}

	public synchronized IHTTPStreamerSession getSession(String sessionId)
	{
		return sessions.get(sessionId);
	}

	public synchronized int size()
	{
		return sessions.size();
	}

	public void notifySessionCreate(IHTTPStreamerSession httpSession)
	{
		WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).info("HTTPStreamerSessions.notifySessionCreate: " + httpSession.getClass().getSimpleName() + " " + httpSession.getSessionId());
	}

	/**
	 * Shuts down and removes the sessions that timed out at the time given (milliseconds)
	 */
	public void removeTimedOutSessions(long curTimeMillis)
	{
		List<IHTTPStreamerSession> timedOut = new ArrayList<IHTTPStreamerSession>();
		synchronized(this)
		{
			for (IHTTPStreamerSession httpSession : sessions.values())
			{
				if (httpSession.isTimedOut(curTimeMillis))
					timedOut.add(httpSession);
			}
			for (IHTTPStreamerSession httpSession : timedOut)
				sessions.remove(httpSession.getSessionId());
		}
		for (IHTTPStreamerSession httpSession : timedOut)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).info("HTTPStreamerSessions.removeTimedOutSessions: " + httpSession.getSessionId());
			httpSession.shutdown();
		}
	}
}
