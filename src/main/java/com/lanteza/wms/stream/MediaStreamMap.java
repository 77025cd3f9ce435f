package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * The streams of an application instance: the published ones by name, and the live stream packetizers
 * of the published streams (by stream name and packetizer name).
 */
public class MediaStreamMap
{
	protected IApplicationInstance appInstance = null;
	protected int nextStreamIndex = 1;
	protected Map<String, MediaStream> publishedStreams = new HashMap<String, MediaStream>();
	protected Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();
	protected Object liveStreamPacketizerLock = new Object();

	public MediaStreamMap(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public IVHost getVHost()
	{
		return appInstance.getVHost();
	}

	public String getAppName()
	{
		return appInstance.getApplication().getName();
	}

	public String getAppInstanceName()
	{
		return appInstance.getName();
	}

	public synchronized int getNextStreamIndex()
	{
		return nextStreamIndex++;
	}

	/**
	 * Creates a stream that belongs to no client (a published RTSP stream or an HTTP player's stream).
	 */
	public IMediaStream getStreamClientless(int id, String streamType)
	{
		MediaStreamLive stream = new MediaStreamLive();
		stream.init(this, id, new WMSProperties());
		stream.setStreamType(streamType);
		stream.setLiveStreamPacketizerList(appInstance.getLiveStreamPacketizerList());
		return stream;
	}

	/**
	 * Finds a published stream by its name.
	 */
	public synchronized MediaStream getStream(String name)
	{
		return publishedStreams.get(name);
	}

	public synchronized void setStreamName(MediaStream stream, String name)
	{
		String oldName = stream.getName();
		if (oldName != null && publishedStreams.get(oldName) == stream)
			publishedStreams.remove(oldName);
		if (name != null && name.length() > 0)
			publishedStreams.put(name, stream);
	}

	public synchronized void clearStreamName(String name, MediaStream stream)
	{
		if (publishedStreams.get(name) == stream)
			publishedStreams.remove(name);
	}

	/**
	 * The object encoding the players of the stream understand: AMF0 (no AMF3 players here).
	 */
	public int broadcastGetObjectEncoding(MediaStream stream)
	{
		return 0;
	}

	/**
	 * Sends a data message to the players of a published stream: it goes into the stream as a data packet
	 * (type 15 for AMF3 players, else 18), tcOffset ms after the stream's latest audio/video time.
	 */
	public void broadcastPlayMessage(MediaStream stream, int tcOffset, ByteBuffer message, int objectEncoding)
	{
		byte[] msg = new byte[message.remaining()];
		message.get(msg);
		synchronized(stream)
		{
			stream.setDataType(objectEncoding > 0 ? 15 : 18);
			stream.setDataTC(Math.max(stream.getAudioTC(), stream.getVideoTC()) + tcOffset, true);
			stream.setDataSize(msg.length);
			stream.startDataPacket();
			stream.addDataData(msg, 0, msg.length);
		}
	}

	public Object getLiveStreamPacketizerLock()
	{
		return liveStreamPacketizerLock;
	}

	/**
	 * Finds the packetizer packetizerName of a stream; with create, makes it from the application's packetizer
	 * definition if there is none. A packetizer that refuses to be made (licence) is logged and null is returned.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String packetizerName, boolean create)
	{
		if (streamName == null || packetizerName == null)
			return null;

		String key = streamName + "/" + packetizerName;
		synchronized(liveStreamPacketizerLock)
		{
			ILiveStreamPacketizer packetizer = liveStreamPacketizers.get(key);
			if (packetizer != null || !create)
				return packetizer;

			LiveStreamPacketizerItem item = appInstance.getLiveStreamPacketizerItem(packetizerName);
			if (item == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).warn("MediaStreamMap.getLiveStreamPacketizer[" + appInstance.getContextStr() + "/" + streamName + "]: Live stream packetizer not defined: " + packetizerName);
				return null;
			}

			try
			{
				packetizer = (ILiveStreamPacketizer)Class.forName(item.getClassName()).getDeclaredConstructor().newInstance();
			}
			catch (InvocationTargetException e)
			{
				String reason = e.getCause() instanceof LicensingException ? "licence refused: " + e.getCause().getMessage() : e.getCause().toString();
				WMSLoggerFactory.getLogger(MediaStreamMap.class).warn("MediaStreamMap.getLiveStreamPacketizer[" + appInstance.getContextStr() + "/" + streamName + "]: " + packetizerName + " not started: " + reason);
				return null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).error("MediaStreamMap.getLiveStreamPacketizer[" + appInstance.getContextStr() + "/" + streamName + "]: " + packetizerName + ": " + e.toString());
				return null;
			}

			packetizer.init(streamName, MediaStream.BASE_STREAM_EXT, appInstance, item);
			liveStreamPacketizers.put(key, packetizer);
			return packetizer;
		}
	}

	/**
	 * Makes the player (classKey repeaterPlayerClass) or receiver (repeaterReceiverClass) of the live stream
	 * repeater repeaterName: the class named by that property of the application's repeater definition.
	 * Null (logged) when it is not defined or cannot be made.
	 */
	public Object createLiveStreamRepeater(String repeaterName, String classKey)
	{
		LiveStreamPacketizerItem item = repeaterName == null ? null : appInstance.getLiveStreamPacketizerItem(repeaterName);
		String className = item == null ? null : item.getProperties().getPropertyStr(classKey, null);
		if (className == null)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).warn("MediaStreamMap.createLiveStreamRepeater[" + appInstance.getContextStr() + "]: " + classKey + " of live stream repeater not defined: " + repeaterName);
			return null;
		}
		try
		{
			return Class.forName(className).getDeclaredConstructor().newInstance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).error("MediaStreamMap.createLiveStreamRepeater[" + appInstance.getContextStr() + "]: " + repeaterName + ": " + e.toString());
			return null;
		}
	}

	public void removeLiveStreamPacketizer(String streamName, String packetizerName)
	{
		ILiveStreamPacketizer packetizer = null;
		synchronized(liveStreamPacketizerLock)
		{
			packetizer = liveStreamPacketizers.remove(streamName + "/" + packetizerName);
		}
		if (packetizer != null)
			packetizer.shutdown();
	}
}
