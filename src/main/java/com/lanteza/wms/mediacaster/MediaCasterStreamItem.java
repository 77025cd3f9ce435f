package com.lanteza.wms.mediacaster;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.HashMap;
import java.util.Map;

/**
 * A running media caster: an edge application repeating the live stream streamName (the stream's URL on its origin).
 * When the origin is an application of this server, the repeater's player plays the origin stream out (as chunked
 * messages) and they are handed to the repeater's receiver on a stream of the edge application, which rebuilds the
 * stream in the edge's packetizer. A remote origin would need a server-to-server connection, which this server has not.
 * The caster runs while it is acquired and stops when it has not been for IDLE_TIMEOUT ms.
 */
public class MediaCasterStreamItem implements Runnable
{
	public static final String REPEATER_PLAYERCLASS = "repeaterPlayerClass";
	public static final String REPEATER_RECEIVERCLASS = "repeaterReceiverClass";
	public static final long IDLE_TIMEOUT = 60000;
	public static final long PLAY_INTERVAL = 100;
	public static final int CHUNKSTREAM_ID = 5;

	protected MediaCasterStreamMap mediaCasterStreams = null;
	protected MediaCasterItem mediaCasterDef = null;
	protected String streamName = null;
	protected String packetizer = null;
	protected String repeater = null;
	protected int refCount = 0;
	protected long idleSince = 0;
	protected boolean running = false;
	protected MediaStream originStream = null;
	protected MediaStream edgeStream = null;
	protected NullLivePlayer player = null;
	protected NullLiveReceiver receiver = null;
	protected AMFObj tag = new AMFObj(CHUNKSTREAM_ID);
	protected long[] usercount = new long[1];
	protected int chunkSize = Client.DEFAULT_CHUNKSIZE;
	protected Map<Integer, ChunkStream> chunkStreams = new HashMap<Integer, ChunkStream>();
	protected String lastError = null;

	/**
	 * What is known of a chunk stream of the player's output: the header of its current message
	 * and how many of the message's bytes came so far.
	 */
	protected static class ChunkStream
	{
		protected int size = 0;
		protected int type = 0;
		protected long delta = 0;
		protected long timecode = 0;
		protected int received = 0;
		protected boolean extended = false;
	}

	public MediaCasterStreamItem(MediaCasterStreamMap mediaCasterStreams, String streamName, String packetizer, String repeater, MediaCasterItem mediaCasterDef)
	{
		this.mediaCasterStreams = mediaCasterStreams;
		this.streamName = streamName;
		this.packetizer = packetizer;
		this.repeater = repeater;
		this.mediaCasterDef = mediaCasterDef;
	}

	/**
	 * Starts repeating: finds the origin application on this server, makes the repeater's player on a stream of the
	 * origin and its receiver on a stream of the edge, and starts handing the player's output to the receiver.
	 * Returns false (logged) when it cannot.
	 */
	public boolean start()
	{
		IApplicationInstance appInstance = mediaCasterStreams.getAppInstance();
		String contextStr = appInstance.getContextStr() + "/" + streamName;
		LiveMediaStreamURL url = new LiveMediaStreamURL(streamName);
		if (url.getStreamName() == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamItem.class).warn("MediaCasterStreamItem.start[" + contextStr + "]: not an origin stream URL (set " + MediaStreamMediaCasterUtils.PROP_ORIGINURL + " of the application)");
			return false;
		}

		if (!isLocalHost(url.getHost()))
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamItem.class).warn("MediaCasterStreamItem.start[" + contextStr + "]: remote origin not available: repeating from another server needs a server-to-server connection this server does not have");
			return false;
		}

		IApplication originApp = appInstance.getVHost().getApplication(url.getAppName());
		IApplicationInstance originInstance = originApp == null ? null : originApp.getAppInstance(url.getAppInstanceName());
		if (originInstance == null || originInstance == appInstance)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamItem.class).warn("MediaCasterStreamItem.start[" + contextStr + "]: origin application not found (or is this application): " + url.getAppName() + "/" + url.getAppInstanceName());
			return false;
		}

		MediaStreamMap edgeStreams = appInstance.getStreams();
		player = (NullLivePlayer)edgeStreams.createLiveStreamRepeater(repeater, REPEATER_PLAYERCLASS);
		receiver = (NullLiveReceiver)edgeStreams.createLiveStreamRepeater(repeater, REPEATER_RECEIVERCLASS);
		if (player == null || receiver == null)
			return false;

		Client client = new Client(0, streamName, "");
		chunkSize = client.getSendChunkSize();

		MediaStreamMap originStreams = originInstance.getStreams();
		originStream = createStream(originStreams, url.getStreamName());
		originStream.setClient(client);
		player.init(originStream, originStreams);

		edgeStream = createStream(edgeStreams, streamName);
		receiver.init(edgeStream);

		WMSLoggerFactory.getLogger(MediaCasterStreamItem.class).info("MediaCasterStreamItem.start[" + contextStr + "]: repeating " + originInstance.getContextStr() + "/" + url.getStreamName() + " (" + repeater + ")");

		running = true;
		idleSince = System.currentTimeMillis();
		Thread thread = new Thread(this, "MediaCaster:" + contextStr);
		thread.setDaemon(true);
		thread.start();
		return true;
	}

	protected MediaStream createStream(MediaStreamMap streams, String name)
	{
		MediaStream stream = (MediaStream)streams.getStreamClientless(streams.getNextStreamIndex(), null);
		stream.setPlay(true);
		stream.setName(name);
		stream.setLiveStreamPacketizer(packetizer);
		stream.setLiveStreamRepeater(repeater);
		return stream;
	}

	/**
	 * Whether host is an address of this machine.
	 */
	protected static boolean isLocalHost(String host)
	{
		try
		{
			InetAddress address = InetAddress.getByName(host);
			return address.isLoopbackAddress() || address.isAnyLocalAddress() || NetworkInterface.getByInetAddress(address) != null;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public void run()
	{
		while (isRunning())
		{
			play();

			synchronized(this)
			{
				if (refCount <= 0 && System.currentTimeMillis() - idleSince >= IDLE_TIMEOUT)
					break;
			}

			try
			{
				Thread.sleep(PLAY_INTERVAL);
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
		stop();
	}

	/**
	 * Plays what the origin has new and hands it to the edge.
	 */
	protected void play()
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			player.play(out, null, null, tag, usercount);
			byte[] bytes = out.toByteArray();
			if (bytes.length > 0)
				relay(bytes, 0, bytes.length);
			lastError = null;
		}
		catch (Exception e)
		{
			if (lastError == null || !lastError.equals(e.toString()))
				WMSLoggerFactory.getLogger(MediaCasterStreamItem.class).error("MediaCasterStreamItem.play[" + streamName + "]: " + e.toString());
			lastError = e.toString();
		}
	}

	/**
	 * Reads the player's output, chunks of chunkSize bytes each with its chunk header (and extended timestamp), and hands each chunk's bytes
	 * to the receiver by message type (8 audio, 9 video, else data) with the size and timecode of its message.
	 */
	protected void relay(byte[] buffer, int offset, int len)
	{
		int pos = offset;
		int end = offset + len;
		while (pos < end)
		{
			int first = buffer[pos++] & 0xff;
			int fmt = first >> 6;
			int cid = first & 0x3f;
			if (cid == 0)
			{
				cid = 64 + (buffer[pos++] & 0xff);
			}
			else if (cid == 1)
			{
				cid = 64 + (buffer[pos] & 0xff) + ((buffer[pos + 1] & 0xff) << 8);
				pos += 2;
			}

			ChunkStream chunkStream = chunkStreams.get(cid);
			if (chunkStream == null)
			{
				chunkStream = new ChunkStream();
				chunkStreams.put(cid, chunkStream);
			}

			long timecode = 0;
			if (fmt <= 2)
			{
				timecode = BufferUtils.byteArrayToLong(buffer, pos, 3);
				pos += 3;
			}
			if (fmt <= 1)
			{
				chunkStream.size = BufferUtils.byteArrayToInt(buffer, pos, 3);
				chunkStream.type = buffer[pos + 3] & 0xff;
				pos += 4;
			}
			if (fmt == 0)
				pos += 4;
			// a timecode field of 0xffffff: the timecode follows as an extended timestamp, in each chunk of the message
			if (chunkStream.received == 0)
				chunkStream.extended = timecode == 0xffffffL;
			if (chunkStream.extended)
			{
				timecode = BufferUtils.byteArrayToLong(buffer, pos, 4);
				pos += 4;
			}

			if (chunkStream.received == 0)
			{
				if (fmt == 0)
				{
					chunkStream.timecode = timecode;
					chunkStream.delta = 0;
				}
				else
				{
					if (fmt <= 2)
						chunkStream.delta = timecode;
					chunkStream.timecode += chunkStream.delta;
				}
			}

			int count = Math.min(Math.min(chunkSize, chunkStream.size - chunkStream.received), end - pos);
			switch (chunkStream.type)
			{
				case 8:
					receiver.addAudioData(buffer, pos, count, chunkStream.size, chunkStream.timecode);
					break;
				case 9:
					receiver.addVideoData(buffer, pos, count, chunkStream.size, chunkStream.timecode);
					break;
				default:
					receiver.addDataData(buffer, pos, count, chunkStream.size, chunkStream.timecode);
					break;
			}
			pos += count;
			chunkStream.received += count;
			if (chunkStream.received >= chunkStream.size)
				chunkStream.received = 0;
		}
	}

	public synchronized void acquire()
	{
		refCount++;
	}

	public synchronized void release()
	{
		refCount--;
		if (refCount <= 0)
			idleSince = System.currentTimeMillis();
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	/**
	 * Stops repeating: closes the player and the receiver (the edge drops its packetizer of the stream) and leaves the map.
	 */
	public void stop()
	{
		synchronized(this)
		{
			if (!running)
				return;
			running = false;
		}
		mediaCasterStreams.remove(this);
		try
		{
			player.close();
			receiver.close();
			originStream.close();
			edgeStream.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamItem.class).error("MediaCasterStreamItem.stop[" + streamName + "]: " + e.toString());
		}
		WMSLoggerFactory.getLogger(MediaCasterStreamItem.class).info("MediaCasterStreamItem.stop[" + streamName + "]: stopped");
	}

	public String getStreamName()
	{
		return streamName;
	}

	public String getPacketizer()
	{
		return packetizer;
	}

	public String getRepeater()
	{
		return repeater;
	}
}
