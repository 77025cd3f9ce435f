package com.lanteza.wms.stream;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Class MediaStream.
 */
public abstract class MediaStream implements IMediaStream
{

	/** The Constant BASE_STREAM_EXT. */
	public static final String BASE_STREAM_EXT = "flv";

	/** The Constant MP3_STREAM_EXT. */
	public static final String MP3_STREAM_EXT = "mp3";
	

	/** The Constant ID3_STREAM_EXT. */
	public static final String ID3_STREAM_EXT = "id3";

	/** The Constant MP4_STREAM_EXT. */
	public static final String MP4_STREAM_EXT = "mp4";

	/** The Constant SMIL_STREAM_EXT. */
	public static final String SMIL_STREAM_EXT = "smil";
	
	
	/** The Constant SEND_CONTROL0. */
	public static final int SEND_CONTROL0 = 0;
	
	/** The Constant SEND_CONTROL1. */
	public static final int SEND_CONTROL1 = 1;
	
	/** The Constant SEND_CONTROL3. */
	public static final int SEND_CONTROL3 = 3;	
	
	/** The Constant SEND_CONTROL4. */
	public static final int SEND_CONTROL4 = 4;
	
	/** The Constant STREAM_DEFAULTNAME. */
	public static final String STREAM_DEFAULTNAME = "";

	/** The src. */
	protected int src = 0;
	
	/** The name. */
	protected String name = STREAM_DEFAULTNAME;
	
	/** The is video base. */
	protected boolean isVideoBase = false;

	/** The is audio base. */
	protected boolean isAudioBase = false;
	
	/** The is data base. */
	protected boolean isDataBase = false;

	/** The audio size. */
	protected int audioSize = 0;
	
	/** The video size. */
	protected int videoSize = 0;
		
	/** The data size. */
	protected int dataSize = 0;

	/** The audio tc. */
	protected long audioTC = 0;
	
	/** The video tc. */
	protected long videoTC = 0;

	/** The data tc. */
	protected long dataTC = 0;
	
	/** The base tc. */
	protected long baseTC = 0;

	/** The data type. */
	protected int dataType = 18;
	
	/** The parent. */
	protected MediaStreamMap parent = null;

	/** The client. */
	protected IClient client = null;
	
	/** The net connection. */
	protected INetConnection netConnection = null;
	
	/** The is record. */
	protected boolean isRecord = false;
		
	protected boolean isAppend = false;

	/** The is play. */
	protected boolean isPlay = false;
	
	/** The is clustered. */
	protected boolean isClustered = false;

	/** The play start. */
	protected double playStart = 0;
	
	/** The play len. */
	protected double playLen = -1;
	
	/** The ext. */
	protected String ext = BASE_STREAM_EXT;
	
	/** The play transition. */
	protected int playTransition = 0;
	
	/** The is playing. */
	protected boolean isPlaying = true;
	
	/** The is open. */
	protected boolean isOpen = false;
	
	/** The buffer time. */
	protected int bufferTime = 0;
	
	/** The player. */
	protected IMediaStreamPlay player = null;

	/** The properties. */
	protected WMSProperties properties = new WMSProperties();
	
	/** The stream type. */
	protected String streamType = "default";
	
	/** The fast play settings. */
	protected FastPlaySettings fastPlaySettings = null;
	
	protected boolean receiveAudio = true;
	protected boolean receiveVideo = true;
	protected int receiveVideoFPS = -1;
	
	/** The callbacks. */
	protected Map callbacks = new HashMap();

	/** The action listeners. */
	protected List actionListeners = new ArrayList();
	
	/** The media io performance. */
	protected IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();

	/** The audio bytes. */
	protected int audioBytes = 0;
		
	/** The video bytes. */
	protected int videoBytes = 0;
	
	/** The data bytes. */
	protected int dataBytes = 0;
	
	/** The query str. */
	protected String queryStr = "";
	
	/** The elapsed time. */
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	
	/** The send play stop log event. */
	protected boolean sendPlayStopLogEvent = false;
	
	/** The send record stop log event. */
	protected boolean sendRecordStopLogEvent = false;
	
	/** The send publish stop log event. */
	protected boolean sendPublishStopLogEvent = false;
	
	/** The meta data provider. */
	protected IMediaStreamMetaDataProvider metaDataProvider = null;
	
	/** The header size. */
	protected int headerSize = 0;
	
	/** The rtp stream. */
	protected RTPStream rtpStream = null;
	
	/** The http streamer session. */
	protected IHTTPStreamerSession httpStreamerSession = null;
	
	protected String liveStreamPacketizerList = null;
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;

	/**
	 * Reset.
	 */
	protected void reset()
	{
	}
	
	/**
	 * Inits the.
	 *
	 * @param streams the streams
	 * @param id the id
	 * @param streamProperties the stream properties
	 */
	public void init(MediaStreamMap streams, int id, WMSProperties streamProperties)
	{
		parent = streams;
		src = id;
		
		WMSProperties.cloneProperties(streamProperties, properties);
		
		IApplicationInstance appInstance = streams.getAppInstance();
		if(appInstance != null)
		{
			WMSProperties instProperties = appInstance.getStreamProperties();
			WMSProperties.cloneProperties(instProperties, properties);
		}
		
		isAppend = properties.getPropertyBoolean("appendFile", isAppend);
	}

	/**
	 * Gets the buffer time.
	 *
	 * @return the buffer time
	 */
	public int getBufferTime()
	{
		return bufferTime;
	}

	/**
	 * Sets the buffer time.
	 *
	 * @param bufferTime the new buffer time
	 */
	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
		if (player != null)
			player.setBufferTime(bufferTime);
	}

	/**
	 * Checks if is playing.
	 *
	 * @return true, if is playing
	 */
	public boolean isPlaying()
	{
		return isPlaying;
	}

	/**
	 * Sets the checks if is playing.
	 *
	 * @param playing the new checks if is playing
	 */
	public void setIsPlaying(boolean playing)
	{
		isPlaying = playing;
	}

	/**
	 * Gets the audio size.
	 *
	 * @return the audio size
	 */
	public int getAudioSize()
	{
		return audioSize;
	}

	/**
	 * Gets the video size.
	 *
	 * @return the video size
	 */
	public int getVideoSize()
	{
		return videoSize;
	}
	
	/**
	 * Gets the data size.
	 *
	 * @return the data size
	 */
	public int getDataSize()
	{
		return dataSize;
	}

	/**
	 * Start audio packet.
	 */
	public void startAudioPacket()
	{

	}

	/**
	 * Start video packet.
	 */
	public void startVideoPacket()
	{
		
	}

	/**
	 * Start data packet.
	 */
	public void startDataPacket()
	{
	}
	
	/**
	 * Sets the audio size.
	 *
	 * @param bytes the new audio size
	 */
	public void setAudioSize(int bytes)
	{
		audioSize = bytes;
	}

	/**
	 * Sets the video size.
	 *
	 * @param bytes the new video size
	 */
	public void setVideoSize(int bytes)
	{
		videoSize = bytes;
	}
	
	/**
	 * Sets the data size.
	 *
	 * @param bytes the new data size
	 */
	public void setDataSize(int bytes)
	{
		dataSize = bytes;		
	}

	/**
	 * Gets the src.
	 *
	 * @return the src
	 */
	public int getSrc()
	{
		return src;
	}

	/**
	 * Sets the src.
	 *
	 * @param src the new src
	 */
	public void setSrc(int src)
	{
		this.src = src;
	}

	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Sets the name.
	 *
	 * @param name the new name
	 */
	public void setName(String name)
	{
		setName(name, null, BASE_STREAM_EXT, STREAM_DEFAULTNAME, -2, -1, 1);
	}

	public void setName(String name, String ext)
	{
		setName(name, null, ext, STREAM_DEFAULTNAME, -2, -1, 1);
	}
	
	public void setJustName(String name)
	{
		this.name = name;
	}
	
	public void switchName(String name, String alternateName, String ext, String queryString, double start, double length, int transition)
	{
		if (player != null)
			player.switchName(name, alternateName, ext, queryString, start, length, transition);
	}
	
	public void stopName(String name, String alternateName, String ext, String queryString, double start, double length, int transition)
	{
		if (player != null)
			player.stopName(name, alternateName, ext, queryString, start, length, transition);
	}
	
	public void setName(String name, String alternateName, String ext, String queryString, double start, double length, int transition)
	{
		if (!isPlay)
			parent.setStreamName(this, name);
		this.name = name;
		
		this.ext = ext;
		this.playStart = start;
		this.playLen = length;
		this.playTransition = transition;
		this.queryStr = queryString;
		
		if (player != null)
			player.setName(name, alternateName, ext, queryString, start, length, transition);
	}
	
	/**
	 * Shutdown.
	 */
	public void shutdown()
	{
		if (parent != null)
		{
			IApplicationInstance appInstance = parent.getAppInstance();
			if (appInstance != null)
			{
				appInstance.removePlayStreamByName(this);
			}
		}
		
		if (player != null)
    		player.shutdown();
		player = null;
		
		if (!isPlay)
			parent.clearStreamName(name, this);
	}

	/**
	 * Gets the audio tc.
	 *
	 * @return the audio tc
	 */
	public long getAudioTC()
	{
		return audioTC;
	}

	/**
	 * Sets the audio tc.
	 *
	 * @param tc the new audio tc
	 */
	public void setAudioTC(long tc)
	{		
		audioTC = tc;
	}

	/**
	 * Sets the audio tc.
	 *
	 * @param tc the tc
	 * @param isAbsolute the is absolute
	 */
	public void setAudioTC(long tc, boolean isAbsolute)
	{
		if (isAbsolute)
			audioTC = tc;
		else
		{
			audioTC += tc;
		}
	}

	/**
	 * Gets the data type.
	 *
	 * @return the data type
	 */
	public int getDataType()
	{
		return dataType;
	}

	/**
	 * Sets the data type.
	 *
	 * @param type the new data type
	 */
	public void setDataType(int type)
	{
		dataType = type;
	}
	
	/**
	 * Gets the data tc.
	 *
	 * @return the data tc
	 */
	public long getDataTC()
	{
		return dataTC;
	}

	/**
	 * Sets the data tc.
	 *
	 * @param tc the tc
	 * @param isAbsolute the is absolute
	 */
	public void setDataTC(long tc, boolean isAbsolute)
	{
		if (isAbsolute)
			dataTC = tc;
		else
		{
			dataTC += tc;
		}
	}
	
	/**
	 * Sets the data tc.
	 *
	 * @param tc the new data tc
	 */
	public void setDataTC(long tc)
	{
		dataTC = tc;
	}

	/**
	 * Gets the video tc.
	 *
	 * @return the video tc
	 */
	public long getVideoTC()
	{
		return videoTC;
	}

	/**
	 * Sets the video tc.
	 *
	 * @param tc the tc
	 * @param isAbsolute the is absolute
	 */
	public void setVideoTC(long tc, boolean isAbsolute)
	{
		if (isAbsolute)
			videoTC = tc;
		else
		{
			videoTC += tc;
		}
	}

	/**
	 * Sets the video tc.
	 *
	 * @param tc the new video tc
	 */
	public void setVideoTC(long tc)
	{
		videoTC = tc;
	}

	/**
	 * Checks if is record.
	 *
	 * @return true, if is record
	 */
	public boolean isRecord()
	{
		return isRecord;
	}

	/**
	 * Sets the record.
	 *
	 * @param isRecord the new record
	 */
	public void setRecord(boolean isRecord)
	{
		this.isRecord = isRecord;
	}

	/**
	 * Checks if is play.
	 *
	 * @return true, if is play
	 */
	public boolean isPlay()
	{
		return isPlay;
	}

	/**
	 * Sets the play.
	 *
	 * @param isPlay the new play
	 */
	public void setPlay(boolean isPlay)
	{
		this.isPlay = isPlay;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaStream#idle()
	 */
	public boolean idle()
	{
		return true;
	}

	/**
	 * Gets the client.
	 *
	 * @return the client
	 */
	public IClient getClient()
	{
		return client;
	}

	/**
	 * 
	 * Gets Client(ClientId)
	 */
	public int getClientId()
	{
		return client == null ? -1 : client.getClientId();
	}

	/**
	 * Sets the client.
	 *
	 * @param client the new client
	 */
	public void setClient(IClient client)
	{
		this.client = client;
	}

	/**
	 * Gets the streams.
	 *
	 * @return the streams
	 */
	public MediaStreamMap getStreams()
	{
		return parent;
	}

	/**
	 * Packet complete.
	 */
	public void packetComplete()
	{
	}

	/**
	 * Send play reset.
	 *
	 * @param name the name
	 * @return the int
	 */
	public int sendPlayReset(String name)
	{
		return sendPlayReset(null, name);
	}
	
	/**
	 * Send play reset.
	 *
	 * @param output the output
	 * @param name the name
	 * @return the int
	 */
	public int sendPlayReset(OutputStream output, String name)
	{
		int totalSize = 0;
		ResponseFunctions responses = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
		ResponseFunction request = null;

		request = new ResponseFunction(this, getRespAMFDataObj());
		request.createDefaultMessage("onStatus", 0.0);
		request.setSrc(src);
		AMFDataObj amfDataObj = new AMFDataObj();
		amfDataObj.put("level", new AMFDataItem("status"));
		amfDataObj.put("code", new AMFDataItem("NetStream.Play.Reset"));
		amfDataObj.put("description", new AMFDataItem("Playing and resetting " + name+"."));
		amfDataObj.put("clientid", new AMFDataItem(clientId));
		request.addBody(amfDataObj);
		
		if (output == null)
		{
			responses.add(request);
		}
		else
		{
			totalSize+=request.write(output, true, ((Client)client).getSendChunkSize());
		}
		
		return totalSize;
	}


	/**
	 * Gets the burst start stop.
	 *
	 * @param isStart the is start
	 * @return the burst start stop
	 */
	public byte[] getBurstStartStop(boolean isStart)
	{
		byte[] rc = null;
		int command = 31;
		if (isStart)
			command = 32;
		
		rc =  new byte[] {
			2, 0, 0, 0, 0, 0, 6, 4, 0, 0, 0, 0, 
			0, (byte)command, 
			(byte)((0xff & (src >> 24))),
			(byte)((0xff & (src >> 16))),
			(byte)((0xff & (src >> 8))),
			(byte)((0xff & src))
		};
		
		return rc;
	}
	
	/**
	 * Send control bytes.
	 *
	 * @param type the type
	 * @param output the output
	 * @return the int
	 */
	public int sendControlBytes(int type, OutputStream output)
	{
		
		byte[] data = null;
		
		int totalSize = 0;
		
		// Control message for this stream: the type goes in byte 13, followed by the stream id
		switch (type)
		{
		case SEND_CONTROL0:
			data =  new byte[] {
					2, 0, 0, 0, 0, 0, 6,
					4, 0, 0, 0, 0, 0, 0,
					(byte)((0xff & (src >> 24))),
					(byte)((0xff & (src >> 16))),
					(byte)((0xff & (src >> 8))),
					(byte)((0xff & src))
				};
			break;

		case SEND_CONTROL1:
			data =  new byte[] {
					2, 0, 0, 0, 0, 0, 6, 4, 0, 0, 0, 0, 
					0, 1, 
					(byte)((0xff & (src >> 24))),
					(byte)((0xff & (src >> 16))),
					(byte)((0xff & (src >> 8))),
					(byte)((0xff & src))
				};
			break;

		case SEND_CONTROL3:
			data =  new byte[] {
					2, 0, 0, 0, 0, 0, 10, 4, 0, 0, 0, 0, 
					0, 3, 
					(byte)((0xff & (src >> 24))),
					(byte)((0xff & (src >> 16))),
					
					(byte)((0xff & (src >> 8))),
					(byte)((0xff & src)),
					0,0,0,100
				};
			break;
			
		case SEND_CONTROL4:
			data =  new byte[] {
					2, 0, 0, 0, 0, 0, 6, 4, 0, 0, 0, 0, 
					0, 4, 
					(byte)((0xff & (src >> 24))),
					(byte)((0xff & (src >> 16))),
					(byte)((0xff & (src >> 8))),
					(byte)((0xff & src))
				};
			break;
		}
		
		if (data != null)
		{
			ResponseFunction resp = new ResponseFunction(getClient());
			resp.addBytes(data);
			
			if (output == null)
			{
				IClient client = getClient();
				if(client != null)
				{
					ResponseFunctions responses = client.getRespFunctions();
					responses.add(resp);
				}
			}
			else
			{
				totalSize+=resp.write(output, ((Client)client).getSendChunkSize());
			}
		}
		return totalSize;
	}
	
	/**
	 * Send stream not found.
	 *
	 * @param name the name
	 * @return the int
	 */
	public int sendStreamNotFound(String name)
	{
		return sendStreamNotFound(null, name);		
	}
	
	/**
	 * Send stream not found.
	 *
	 * @param output the output
	 * @param name the name
	 * @return the int
	 */
	public int sendStreamNotFound(OutputStream output, String name)
	{
		
		int totalSize = 0;
		ResponseFunctions responses = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
		ResponseFunction request = null;

		request = new ResponseFunction(this, getRespAMFDataObj());
		request.createDefaultMessage("onStatus", 0.0);
		request.setSrc(src);
		AMFDataObj amfDataObj = new AMFDataObj();
		amfDataObj.put("level", new AMFDataItem("error"));
		amfDataObj.put("code", new AMFDataItem("NetStream.Play.StreamNotFound"));
		amfDataObj.put("description", new AMFDataItem("Failed to play " + name+"; stream not found."));
		amfDataObj.put("clientid", new AMFDataItem(clientId));
		amfDataObj.put("details", new AMFDataItem(name));
		request.addBody(amfDataObj);
		
		if (output == null)
		{
			responses.add(request);
		}
		else
		{
			totalSize+=request.write(output, ((Client)client).getSendChunkSize());
		}
		
		return totalSize;
	}

	public int sendPlayStop(long tc, String name)
	{
		return sendPlayStop(null, tc, name);
	}
	
	/**
	 * Send play stop.
	 *
	 * @param name the name
	 * @return the int
	 */
	public int sendPlayStop(OutputStream output, long tc, String name)
	{
		int totalSize = 0;
		ResponseFunctions responses = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
		ResponseFunction request = null;
		
		totalSize += sendControlBytes(SEND_CONTROL1, output);

		request = new ResponseFunction(this, getRespAMFDataObj());
		request.createDefaultMessage("onStatus", 0.0);
		request.setSrc(src);
		if (tc >= 0)
			request.setTimecode(tc);
		AMFDataObj amfDataObj = new AMFDataObj();
		amfDataObj.put("level", new AMFDataItem("status"));
		amfDataObj.put("code", new AMFDataItem("NetStream.Play.Stop"));
		amfDataObj.put("description", new AMFDataItem("Stopped playing " + name+"."));
		amfDataObj.put("clientid", new AMFDataItem(clientId));
		amfDataObj.put("reason", new AMFDataItem(""));
		amfDataObj.put("details", new AMFDataItem(name));
		request.addBody(amfDataObj);
		
		if (output == null)
		{
			responses.add(request);
		}
		else
		{
			totalSize+=request.write(output, tc >= 0, ((Client)client).getSendChunkSize());
		}

		return totalSize;
	}
	
	private AMFDataObj getNetStreamPlayStart(String name)
	{
		double clientId = getClient().getClientId();

		AMFDataObj amfDataObj = new AMFDataObj();
		amfDataObj.put("level", new AMFDataItem("status"));
		amfDataObj.put("code", new AMFDataItem("NetStream.Play.Start"));
		amfDataObj.put("description", new AMFDataItem("Started playing " + name+"."));
		amfDataObj.put("clientid", new AMFDataItem(clientId));
		
		boolean isFastPlay = fastPlaySettings!=null;
		double fastPlayMultiplier = fastPlaySettings!=null?fastPlaySettings.getMultiplier():1;
		long fastPlayOffset = fastPlaySettings==null?0:fastPlaySettings.getStartTC()+fastPlaySettings.getStartTCOffset();
		int fastPlayDirection = fastPlaySettings==null?1:fastPlaySettings.getDirection();
		amfDataObj.put("isFastPlay", new AMFDataItem(isFastPlay));
		if(isFastPlay)
		{
			amfDataObj.put("fastPlayMultiplier", new AMFDataItem(fastPlayMultiplier));
			amfDataObj.put("fastPlayOffset", new AMFDataItem(fastPlayOffset));
			amfDataObj.put("fastPlayDirection", new AMFDataItem(fastPlayDirection));
		}
		
		return amfDataObj;
	}

	public int sendPlaySeek(long position, long tc,String name)
	{
		return sendPlaySeek(null, position, tc,name, null);
	}
	
	public int sendPlaySeek(OutputStream output, long position, long tc,String name)
	{
		return sendPlaySeek(output, position, tc,name, null);
	}

	
	/**
	 * Send play seek.
	 *
	 * @param position the position
	 * @param name the name
	 * @return the int
	 */
	public int sendPlaySeek(OutputStream output, long position, long tc,String name, List<Integer> seekTypes)
	{
		int totalSize = 0;
		ResponseFunctions responses = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
		ResponseFunction request = null;
		
		totalSize += sendControlBytes(SEND_CONTROL1, output);
		totalSize += sendControlBytes(SEND_CONTROL4, output);
		totalSize += sendControlBytes(SEND_CONTROL0, output);
		
		if(seekTypes!=null)
		{
			sendOnStatusSeekTypes(seekTypes,output,tc,position);
		}
		else
		{
			request = new ResponseFunction(this, getRespAMFDataObj());
			request.createDefaultMessage("onStatus", 0.0);
			request.setSrc(src);
			request.setTimecode(tc);
			
			AMFDataObj amfDataObj = new AMFDataObj();
			amfDataObj.put("level", new AMFDataItem("status"));
			amfDataObj.put("code", new AMFDataItem("NetStream.Seek.Notify"));
			amfDataObj.put("description", new AMFDataItem("Seeking "+position+" (Stream ID: " + src + ")."));
			amfDataObj.put("details", new AMFDataItem(name));
			amfDataObj.put("clientid", new AMFDataItem(clientId));
			request.addBody(amfDataObj);
			
			if (output == null)
			{
				responses.add(request);
			}
			else
			{
				totalSize+=request.write(output, true, ((Client)client).getSendChunkSize());
			}
		}

		request = new ResponseFunction(this, getRespAMFDataObj());
		request.createDefaultMessage("onStatus", 0.0);
		request.setSrc(src);
		request.addBody(getNetStreamPlayStart(name));
		
		if (output == null)
		{
			responses.add(request);
		}
		else
		{
			totalSize+=request.write(output, ((Client)client).getSendChunkSize());
		}
		

		ResponseFunction respSampleAccess = getSampleAccessResponse();
		if(respSampleAccess!=null)
		{
			if (output == null)
			{
				responses.add(respSampleAccess);
			}
			else
			{
				totalSize+=respSampleAccess.write(output, ((Client)client).getSendChunkSize());
			}
		}

		return totalSize;
	}
	
	
	/**
	 * Send play start.
	 *
	 * @param name the name
	 * @return the int
	 */
	public int sendPlayStart(String name,long tc)
	{
		return sendPlayStart(null, name, false,tc,null);
	}
	
	public int sendPlaySwitch(String name,long tc)
	{
		return sendPlayStart(null, name, false,tc,null);
	}
	
	public int sendPlaySwitch(OutputStream output, String name, boolean startPlay,long tc)
	{
		return sendPlayStart(output, name, startPlay,tc,null);
	}
	
	
	public int sendPlayStart(OutputStream output, String name, boolean startPlay,long tc)
	{
		return sendPlayStart(output, name, startPlay,tc,null);
	}
	
	/**
	 * Send play start.
	 *
	 * @param output the output
	 * @param name the name
	 * @param startPlay the start play
	 * @return the int
	 */
	public int sendPlayStart(OutputStream output, String name, boolean startPlay,long tc,List<Integer> seekTypes)
	{
		return sendPlayStart(output,name,startPlay,false,tc,seekTypes);
	}
	
	
	/**
	 * Send play start
	 * 
	 * @param output
	 * @param name
	 * @param startPlay
	 * @param suppressControlBurst
	 * @param tc
	 * @param seekTypes
	 * @return
	 */
	public int sendPlayStart(OutputStream output, String name, boolean startPlay,boolean suppressControlBurst,long tc,List<Integer> seekTypes)
	{
		int totalSize = 0;
		ResponseFunctions responses = getClient().getRespFunctions();
		ResponseFunction request = null;
		
		if (startPlay)
			totalSize += sendControlBytes(SEND_CONTROL1, output);
		
		if(!suppressControlBurst)
			totalSize += sendControlBytes(SEND_CONTROL4, output);
		
		if (!startPlay)
			totalSize += sendControlBytes(SEND_CONTROL0, output);

		if(seekTypes!=null)
		{
			sendOnStatusSeekTypes(seekTypes,output,tc,tc);
		}

		request = new ResponseFunction(this, getRespAMFDataObj());
		request.createDefaultMessage("onStatus", 0.0);
		request.setSrc(src);
		
		request.addBody(getNetStreamPlayStart(name));
		
		if (output == null)
		{
			responses.add(request);
		}
		else
		{
			totalSize+=request.write(output, ((Client)client).getSendChunkSize());
		}

		ResponseFunction respSampleAccess = getSampleAccessResponse();
		if(respSampleAccess!=null)
		{
			if (output == null)
			{
				responses.add(respSampleAccess);
			}
			else
			{
				totalSize+=respSampleAccess.write(output, ((Client)client).getSendChunkSize());
			}
		}
		
		return totalSize;
	}

	private ResponseFunction getSampleAccessResponse()
	{
		ResponseFunction request = null;
		
		boolean isFlashVersion90115 = true;
		if(client!=null)
			isFlashVersion90115 = client.isFlashVersion90115();
		
		if(isFlashVersion90115)
		{

			boolean[] access = getAccess(client,name);
			
			request = new ResponseFunction(this, getRespAMFDataObj());
			request.createPlayStatusMessage("|RtmpSampleAccess");
			request.setSrc(src);
			request.setType(18);
			request.addBody(new AMFDataItem(access[2]));
			request.addBody(new AMFDataItem(access[3]));
		}
		
		return request;
	}

	/**
	 * Send live play start.
	 *
	 * @param output the output
	 * @param name the name
	 * @param tc the tc
	 * @param tco the tco
	 * @return the int
	 */
	public int sendLivePlayStart(OutputStream output, String name,long tc,long tco)
	{
		int totalSize = 0;
		ResponseFunctions responses = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
		ResponseFunction request = null;
		
		totalSize += sendControlBytes(SEND_CONTROL0, output);

		{

			request = new ResponseFunction(this, getRespAMFDataObj());
			request.createDefaultMessage("onStatus", 0.0);
			request.setSrc(src);
			request.setTimecode(tc);
			AMFDataObj amfDataObj = new AMFDataObj();
			amfDataObj.put("level", new AMFDataItem("status"));
			amfDataObj.put("code", new AMFDataItem("NetStream.Play.Reset"));
			amfDataObj.put("description", new AMFDataItem("Playing and resetting " + name+"."));
			amfDataObj.put("clientid", new AMFDataItem(clientId));
			request.addBody(amfDataObj);
		
			if (output == null)
			{
				responses.add(request);
			}
			else
			{
				totalSize+=request.write(output, true, ((Client)client).getSendChunkSize());
			}
		}
		
		request = new ResponseFunction(this, getRespAMFDataObj());
		request.createDefaultMessage("onStatus", 0.0);
		request.setSrc(src);
		AMFDataObj streamBeginObj = getNetStreamPlayStart(name);
		streamBeginObj.put("timecodeOffset",new AMFDataItem(tco));
		request.addBody(streamBeginObj);
		request.setTimecode(tc);

		
		if (output == null)
		{
			responses.add(request);
		}
		else
		{
			totalSize+=request.write(output, true, ((Client)client).getSendChunkSize());
		}
		
		ResponseFunction respSampleAccess = getSampleAccessResponse();
		if(respSampleAccess!=null)
		{
			if (output == null)
			{
				responses.add(respSampleAccess);
			}
			else
			{
				totalSize+=respSampleAccess.write(output, ((Client)client).getSendChunkSize());
			}
		}

		
		return totalSize;
	}
	
	public int sendVODPlaySwitch(OutputStream output, String name,long tc)
	{
		int totalSize = 0;
		ResponseFunctions responses = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
		ResponseFunction request = null;
		
		{

			request = new ResponseFunction(this, getRespAMFDataObj());
			request.createDefaultMessage("onStatus", 0.0);
			request.setSrc(src);
			request.setTimecode(tc);
			AMFDataObj amfDataObj = new AMFDataObj();
			amfDataObj.put("level", new AMFDataItem("status"));
			amfDataObj.put("code", new AMFDataItem("NetStream.Play.Transition"));
			amfDataObj.put("description", new AMFDataItem("Transitioned to " + name+"."));
			amfDataObj.put("details", new AMFDataItem(name));
			amfDataObj.put("reason", new AMFDataItem("NetStream.Transition.Success"));
			amfDataObj.put("clientid", new AMFDataItem(clientId));
			request.addBody(amfDataObj);
		
			if (output == null)
			{
				responses.add(request);
			}
			else
			{
				totalSize+=request.write(output, true, ((Client)client).getSendChunkSize());
			}
		}
		
		{

			request = new ResponseFunction(this, getRespAMFDataObj());
			request.createPlayStatusMessage("onPlayStatus");
			request.setSrc(src);
			
			AMFDataObj amfDataObj = getNetStreamPlayStart(name);
			amfDataObj.put("code", new AMFDataItem("NetStream.Play.TransitionComplete"));
			
			request.addBody(amfDataObj);
			request.setTimecode(tc);
			request.setType(18);
			
			if (output == null)
			{
				responses.add(request);
			}
			else
			{
				totalSize+=request.write(output, true, ((Client)client).getSendChunkSize());
			}
		}
		
		ResponseFunction respSampleAccess = getSampleAccessResponse();
		if(respSampleAccess!=null)
		{
			if (output == null)
			{
				responses.add(respSampleAccess);
			}
			else
			{
				totalSize+=respSampleAccess.write(output, ((Client)client).getSendChunkSize());
			}
		}

		
		return totalSize;
	}

	
	/**
	 * Send live play switch.
	 *
	 * @param output the output
	 * @param name the name
	 * @param tc the tc
	 * @return the int
	 */
	public int sendLivePlaySwitch(OutputStream output, String name,long tc)
	{
		int totalSize = 0;
		ResponseFunctions responses = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
		ResponseFunction request = null;
		
		{

			request = new ResponseFunction(this, getRespAMFDataObj());
			request.createDefaultMessage("onStatus", 0.0);
			request.setSrc(src);
			request.setTimecode(tc);
			AMFDataObj amfDataObj = new AMFDataObj();
			amfDataObj.put("level", new AMFDataItem("status"));
			amfDataObj.put("code", new AMFDataItem("NetStream.Play.Transition"));
			amfDataObj.put("description", new AMFDataItem("Transitioned to " + name+"."));
			amfDataObj.put("details", new AMFDataItem(name));
			amfDataObj.put("reason", new AMFDataItem("NetStream.Transition.Success"));
			amfDataObj.put("clientid", new AMFDataItem(clientId));
			request.addBody(amfDataObj);
		
			if (output == null)
			{
				responses.add(request);
			}
			else
			{
				totalSize+=request.write(output, true, ((Client)client).getSendChunkSize());
			}
		}
		
		{

			request = new ResponseFunction(this, getRespAMFDataObj());
			request.createPlayStatusMessage("onPlayStatus");
			request.setSrc(src);
			
			AMFDataObj amfDataObj = getNetStreamPlayStart(name);
			amfDataObj.put("code", new AMFDataItem("NetStream.Play.TransitionComplete"));
			
			request.addBody(amfDataObj);
			request.setTimecode(tc);
			request.setType(18);
			
			if (output == null)
			{
				responses.add(request);
			}
			else
			{
				totalSize+=request.write(output, true, ((Client)client).getSendChunkSize());
			}
		}
		
		ResponseFunction respSampleAccess = getSampleAccessResponse();
		if(respSampleAccess!=null)
		{
			if (output == null)
			{
				responses.add(respSampleAccess);
			}
			else
			{
				totalSize+=respSampleAccess.write(output, ((Client)client).getSendChunkSize());
			}
		}

		
		return totalSize;
	}
	
	/**
	 * Send live play seek.
	 *
	 * @param output the output
	 * @param name the name
	 * @param tc the tc
	 * @return the int
	 */
	public int sendLivePlaySeek(OutputStream output, String name,long tc)
	{
		int totalSize = 0;
		ResponseFunctions responses = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
		ResponseFunction request = null;
		
		totalSize += sendControlBytes(SEND_CONTROL0, output);
		
		{
			request = new ResponseFunction(this, getRespAMFDataObj());
			request.createDefaultMessage("onStatus", 0.0);
			request.setSrc(src);
			request.setTimecode(tc);
			
			int nrOfCachedPackets = -1000;
			AMFDataObj amfDataObj = new AMFDataObj();
			amfDataObj.put("level", new AMFDataItem("status"));
			amfDataObj.put("code", new AMFDataItem("NetStream.Seek.Notify"));
			amfDataObj.put("description", new AMFDataItem("Seeking "+nrOfCachedPackets+" (Stream ID: " + src + ")."));
			amfDataObj.put("clientid", new AMFDataItem(clientId));
			request.addBody(amfDataObj);
			
			if (output == null)
			{
				responses.add(request);
			}
			else
			{
				totalSize+=request.write(output, true, ((Client)client).getSendChunkSize());
			}
		}

		request = new ResponseFunction(this, getRespAMFDataObj());
		request.createDefaultMessage("onStatus", 0.0);
		request.setSrc(src);
		request.setTimecode(tc);
		request.addBody(getNetStreamPlayStart(name));
		
		
		if (output == null)
		{
			responses.add(request);
		}
		else
		{
			totalSize+=request.write(output, true, ((Client)client).getSendChunkSize());
		}
		
		ResponseFunction respSampleAccess = getSampleAccessResponse();
		if(respSampleAccess!=null)
		{
			if (output == null)
			{
				responses.add(respSampleAccess);
			}
			else
			{
				totalSize+=respSampleAccess.write(output, ((Client)client).getSendChunkSize());
			}
		}
		
		return totalSize;
	}
	
	/**
	 * Send play status.
	 *
	 * @param tc the tc
	 * @param state the state
	 * @param duration the duration
	 * @param bytes the bytes
	 * @return the int
	 */
	public int sendPlayStatus(long tc, int state,double duration,double bytes)
	{
		return sendPlayStatus(null, tc, state,duration,bytes);
	}
	
	/**
	 * Send play status.
	 *
	 * @param output the output
	 * @param tc the tc
	 * @param state the state
	 * @param duration the duration
	 * @param bytes the bytes
	 * @return the int
	 */
	public int sendPlayStatus(OutputStream output, long tc, int state,double duration,double bytes)
	{
		
		int totalSize = 0;
		ResponseFunctions responses = getClient().getRespFunctions();
		ResponseFunction request = null;
		
		if (state == 3 || state == 2)
			totalSize += sendControlBytes(SEND_CONTROL1, output);

		request = new ResponseFunction(this, getRespAMFDataObj());
		request.createPlayStatusMessage("onPlayStatus");
		request.setType(18);
		request.setTimecode(tc);
		request.setSrc(src);
		String stateName = "NetStream.Play.Switch";
		switch(state)
		{
			case 1: stateName = "NetStream.Play.Switch";break;
			case 2: stateName = "NetStream.Play.Complete";break;
			case 3: stateName = "NetStream.Play.Stop";break;
		}
		
		AMFDataObj amfDataObj = new AMFDataObj();
		amfDataObj.put("level", new AMFDataItem("status"));
		amfDataObj.put("code", new AMFDataItem(stateName));
		amfDataObj.put("duration", new AMFDataItem(duration));
		amfDataObj.put("bytes", new AMFDataItem(bytes));
		request.addBody(amfDataObj);

		if (output == null)
		{
			responses.add(request);
		}
		else
		{
			totalSize+=request.write(output, true, ((Client)client).getSendChunkSize());
		}
		
		return totalSize;
	}

	/**
	 * Send pause notify.
	 *
	 * @param tc the tc
	 * @param name the name
	 * @return the int
	 */
	public int sendPauseNotify(long tc, String name)
	{
		return sendPauseNotify(null,tc, name);
	}
	
	/**
	 * Send pause notify.
	 *
	 * @param output the output
	 * @param name the name
	 * @return the int
	 */
	public int sendPauseNotify(OutputStream output, long tc,String name)
	{
		int totalSize = 0;
		ResponseFunctions responses = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
		ResponseFunction request = null;
		
		totalSize += sendControlBytes(SEND_CONTROL1, output);

		request = new ResponseFunction(this, getRespAMFDataObj());
		request.createDefaultMessage("onStatus", 0.0);
		request.setSrc(src);
		
		AMFDataObj amfDataObj = new AMFDataObj();
		amfDataObj.put("level", new AMFDataItem("status"));
		amfDataObj.put("code", new AMFDataItem("NetStream.Pause.Notify"));
		amfDataObj.put("description", new AMFDataItem("Pausing " + name+"."));
		amfDataObj.put("details", new AMFDataItem(name));
		amfDataObj.put("clientid", new AMFDataItem(clientId));
		request.addBody(amfDataObj);

		if (output == null)
		{
			responses.add(request);
		}
		else
		{
			totalSize+=request.write(output, ((Client)client).getSendChunkSize());
		}
		
		return totalSize;
	}

	/**
	 * Send unpause notify.
	 *
	 * @param tc the tc
	 * @param name the name
	 * @return the int
	 */
	public int sendUnpauseNotify(long tc,String name)
	{
		return sendUnpauseNotify(null,tc, name,null);
	}

	public int sendUnpauseNotify(OutputStream output, long tc,String name)
	{
		return sendUnpauseNotify(output,tc, name,null);
	}

	public int sendUnpauseNotify(OutputStream output, long tc,String name, List<Integer> seekTypes)
	{
		int totalSize = 0;
		ResponseFunctions responses = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
		ResponseFunction request = null;
		
		totalSize += sendControlBytes(SEND_CONTROL4, output);
		totalSize += sendControlBytes(SEND_CONTROL0, output);

		long timecode = tc;

		if(seekTypes!=null)
		{
			sendOnStatusSeekTypes(seekTypes,output,tc,timecode);
		}
		else
		{
			request = new ResponseFunction(this, getRespAMFDataObj());
			request.createDefaultMessage("onStatus", 0.0);
			request.setSrc(src);
			request.setTimecode(timecode);
			
			AMFDataObj amfDataObj = new AMFDataObj();
			amfDataObj.put("level", new AMFDataItem("status"));
			amfDataObj.put("code", new AMFDataItem("NetStream.Unpause.Notify"));
			amfDataObj.put("description", new AMFDataItem("Unpausing " + name+"."));
			amfDataObj.put("details", new AMFDataItem(name));
			amfDataObj.put("clientid", new AMFDataItem(clientId));
			request.addBody(amfDataObj);

			if (output == null)
			{
				responses.add(request);
			}
			else
			{
				totalSize+=request.write(output, true, ((Client)client).getSendChunkSize());
			}
		}

		request = new ResponseFunction(this, getRespAMFDataObj());
		request.createDefaultMessage("onStatus", 0.0);
		request.setSrc(src);
		request.addBody(getNetStreamPlayStart(name));

		if (output == null)
		{
			responses.add(request);
		}
		else
		{
			totalSize+=request.write(output, ((Client)client).getSendChunkSize());
		}
		
		ResponseFunction respSampleAccess = getSampleAccessResponse();
		if(respSampleAccess!=null)
		{
			if (output == null)
			{
				responses.add(respSampleAccess);
			}
			else
			{
				totalSize+=respSampleAccess.write(output, ((Client)client).getSendChunkSize());
			}
		}

		
		return totalSize;
	}
	
	/**
	 * 
	 *
	 * @param seekTypes the seek types
	 * @param output the output
	 * @param tc the tc
	 * @param timecode the timecode
	 * @return the int
	 */
	private int sendOnStatusSeekTypes(List<Integer> seekTypes,OutputStream output, long tc,long timecode)
	{
		
		int totalSize = 0;
		ResponseFunctions responses = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
		ResponseFunction request = null;
		
		// seek type 1 = seek, 2 = unpause; other types are ignored
		for(int f=0;f<seekTypes.size();f++)
		{
			int seekType = seekTypes.get(f);
			String description = "";
			switch (seekType)
			{
				case 1:
					description = "Seeking " + timecode + " (Stream ID: " + src + ").";
					request = new ResponseFunction(this, getRespAMFDataObj());
					request.createDefaultMessage("onStatus", 0.0);
					request.setSrc(src);
					request.setTimecode(tc);
					
					AMFDataObj seekObj = new AMFDataObj();
					seekObj.put("level", new AMFDataItem("status"));
					seekObj.put("code", new AMFDataItem("NetStream.Seek.Notify"));
					seekObj.put("description", new AMFDataItem(description));
					seekObj.put("details", new AMFDataItem(name));
					seekObj.put("clientid", new AMFDataItem(clientId));
					
					request.addBody(seekObj);
		
					if (output == null)
					{
						responses.add(request);
					}
					else
					{
						totalSize+=request.write(output, true, ((Client)client).getSendChunkSize());
					}
					break;
					
				case 2:
					description = "Unpausing " + name+".";

					request = new ResponseFunction(this, getRespAMFDataObj());
					request.createDefaultMessage("onStatus", 0.0);
					request.setSrc(src);
					request.setTimecode(tc);
					
					AMFDataObj unPauseObj = new AMFDataObj();
					unPauseObj.put("level", new AMFDataItem("status"));
					unPauseObj.put("code", new AMFDataItem("NetStream.Unpause.Notify"));
					unPauseObj.put("description", new AMFDataItem(description));
					unPauseObj.put("details", new AMFDataItem(name));
					unPauseObj.put("clientid", new AMFDataItem(clientId));
					
					request.addBody(unPauseObj);
		
					if (output == null)
					{
						responses.add(request);
					}
					else
					{
						totalSize+=request.write(output, true, ((Client)client).getSendChunkSize());
					}
					break;
			}
		}
		
		return totalSize;
	}
	
	/**
	 * Checks if is append.
	 *
	 * @return true, if is append
	 */
	public boolean isAppend()
	{
			
		return isAppend;
	}
	
	/**
	 * Sets the append.
	 *
	 * @param isAppend the new append
	 */
	public void setAppend(boolean isAppend)
	{
		this.isAppend = isAppend;
	}
	

	/**
	 * Sets the player.
	 *
	 * @param player the new player
	 */
	public void setPlayer(IMediaStreamPlay player)
	{
		this.player = player;
	}

	/**
	 * Gets the player.
	 *
	 * @return the player
	 */
	public IMediaStreamPlay getPlayer()
	{
		return player;
	}
	
	/**
	 * Gets the audio missing.
	 *
	 * @return the audio missing
	 */
	public int getAudioMissing()
	{
		return getAudioSize()-audioBytes;
	}
	
	/**
	 * Gets the video missing.
	 *
	 * @return the video missing
	 */
	public int getVideoMissing()
	{
		return getVideoSize()-videoBytes;
	}
	
	/**
	 * Gets the data missing.
	 *
	 * @return the data missing
	 */
	public int getDataMissing()
	{
		return getDataSize()-dataBytes;
	}

	/**
	 * Adds the video data.
	 *
	 * @param bytes the bytes
	 * @param start the start
	 * @param len the len
	 */
	public void addVideoData(byte[] bytes, int start, int len)
	{
		videoBytes+=len;
		if (videoBytes == getVideoSize())
			videoBytes = 0;		
	}
	
	/**
	 * Adds the audio data.
	 *
	 * @param bytes the bytes
	 * @param start the start
	 * @param len the len
	 */
	public void addAudioData(byte[] bytes, int start, int len)
	{
		audioBytes+=len;
		if (audioBytes == getAudioSize())
			audioBytes = 0;		

	}
	
	/**
	 * Adds the data data.
	 *
	 * @param bytes the bytes
	 * @param start the start
	 * @param len the len
	 */
	public void addDataData(byte[] bytes, int start, int len)
	{
		dataBytes+=len;
		if (dataBytes == getDataSize())
			dataBytes = 0;
		
	}

	
	/**
	 * Gets the properties.
	 *
	 * @return the properties
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	
	/**
	 * Gets the play packets.
	 *
	 * @return the play packets
	 */
	public List<AMFPacket> getPlayPackets()
	{
		return null;
	}
	
	
	/**
	 * Gets the last key frame.
	 *
	 * @return the last key frame
	 */
	public AMFPacket getLastKeyFrame()
	{
		return null;
	}
	
	
	/**
	 * Gets the last packet.
	 *
	 * @return the last packet
	 */
	public AMFPacket getLastPacket()
	{
		return null;
	}
	
	/**
	 * Gets the max timecode.
	 *
	 * @return the max timecode
	 */
	public long getMaxTimecode()
	{
		return -1;
	}
	
	/**
	 * Gets the stream type.
	 *
	 * @return the stream type
	 */
	public String getStreamType()
	{
		return streamType;
	}

	/**
	 * Sets the stream type.
	 *
	 * @param streamType the new stream type
	 */
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
	/**
	 * Send direct.
	 *
	 * @param name the name
	 * @param params the params
	 */
	public void sendDirect(String name, Object ... params)
	{
		sendDirectInternal(name, AMFUtils.convertParams(params));
	}

	/**
	 * Send direct.
	 *
	 * @param name the name
	 */
	public void sendDirect(String name)
	{
		sendDirectInternal(name, null);
	}

	/**
	 * Send direct internal.
	 *
	 * @param name the name
	 * @param paramList the param list
	 */
	public void sendDirectInternal(String name, AMFData[] paramList)
	{
		int objEncoding = parent.broadcastGetObjectEncoding(this);
		AMFDataList respParams = new AMFDataList();
		respParams.add(new AMFDataItem(name));
		if (paramList != null)
		{
			for (int i = 0; i < paramList.length; i++)
			{
				respParams.add(paramList[i]);
			}
		}

		byte[] rt = null;
		AMFDataContextSerialize amfContextSerialize = AMFData.createContextSerialize(0);
		if (objEncoding > 0)
		{
			rt = new byte[1];
			rt[0] = 0;
			amfContextSerialize.setTargetEncoding(objEncoding);
		}
		
		byte[] msg = respParams.serialize(amfContextSerialize, rt);

		addSendDirectMessage(new SendDirectMessage(msg, objEncoding));
		
		IClient client = getClient();
		if (client != null)
			((Client)client).doIdle();
	}
	
	class SendDirectMessage
	{
		byte[] msg = null;
		int objectEncoding = 0;
		
		public SendDirectMessage(byte[] msg, int objectEncoding)
		{
			this.msg = msg;
			this.objectEncoding = objectEncoding;
		}
	};
	
	protected List<SendDirectMessage> sendDirectMessages = null;
	protected Object sendDirectLock = new Object();
	
	private void addSendDirectMessage(SendDirectMessage sendDirectMessage)
	{
		synchronized(sendDirectLock)
		{
			if (sendDirectMessages == null)
				sendDirectMessages = new ArrayList<SendDirectMessage>();
			
			sendDirectMessages.add(sendDirectMessage);
		}
	}
	
	public boolean isSendDirectMessages()
	{
		synchronized(sendDirectLock)
		{
			return sendDirectMessages != null;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaStream#processSendDirectMessages()
	 */
	@Override
	public void processSendDirectMessages()
	{
		int dataMissing = getDataMissing();
		int dataLen = getDataSize();
		if (dataMissing == 0 || dataLen == dataMissing)
		{
			List<SendDirectMessage> workList = null;
		
			synchronized(sendDirectLock)
			{
				if (sendDirectMessages != null)
				{
					workList = new ArrayList<SendDirectMessage>();
					workList.addAll(sendDirectMessages);
					sendDirectMessages.clear();
					sendDirectMessages = null;
				}
			}
			
			if (workList != null)
			{
				long tc = Math.max(getAudioTC(), getVideoTC());
				
				for(SendDirectMessage sendDirectMessage : workList)
				{
					setDataType(sendDirectMessage.objectEncoding > 0 ? 15 : 18);
					setDataTC(tc, true);
					setDataSize(sendDirectMessage.msg.length);
					startDataPacket();
					addDataData(sendDirectMessage.msg, 0, sendDirectMessage.msg.length);
				}
				
				workList.clear();
				workList = null;
			}
		}
	}

	public void send(String name, Object... params)
	{
		sendInternal(name, AMFUtils.convertParams(params));		
	}

	public void send(String name)
	{
		sendInternal(name, null);		
	}

	public void sendInternal(String name, AMFData[] paramList)
	{
		MediaStreamMap streams = parent;
		int objEncoding = streams.broadcastGetObjectEncoding(this);
		AMFDataList respParams = new AMFDataList();
		respParams.add(new AMFDataItem(name));
		if (paramList != null)
		{
			for (int i = 0; i < paramList.length; i++)
			{
				respParams.add(paramList[i]);
			}
		}

		byte[] rt = null;
		AMFDataContextSerialize amfContextSerialize = AMFData.createContextSerialize(0);
		if (objEncoding > 0)
		{
			rt = new byte[1];
			rt[0] = 0;
			amfContextSerialize.setTargetEncoding(objEncoding);
		}
		
		streams.broadcastPlayMessage(this, 0, ByteBuffer.wrap(respParams.serialize(amfContextSerialize, rt)), objEncoding);
	}
	

	/**
	 * Close.
	 */
	public void close()
	{
		isOpen = false;
		if (player != null)
			player.close();
		
		reset();
	}
	
	/**
	 * Checks if is open.
	 *
	 * @return true, if is open
	 */
	public boolean isOpen()
	{
		return isOpen;
	}

	/**
	 * Sets the open.
	 *
	 * @param flag the new open
	 */
	public void setOpen(boolean flag)
	{
		isOpen = flag;
	}	

	/**
	 * Gets the fast play settings.
	 *
	 * @return the fast play settings
	 */
	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}

	/**
	 * Sets the fast play settings.
	 *
	 * @param fastPlaySettings the new fast play settings
	 */
	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	/**
	 * Clear fast play settings.
	 */
	public void clearFastPlaySettings()
	{
		fastPlaySettings = null;		
	}
	
	public boolean isReceiveAudio()
	{
		synchronized(this)
		{
			return receiveAudio;
		}
	}

	public void setReceiveAudio(boolean receiveAudio)
	{
		synchronized(this)
		{
			this.receiveAudio = receiveAudio;
		}
	}

	public boolean isReceiveVideo()
	{
		synchronized(this)
		{
			return receiveVideo;
		}
	}

	public void setReceiveVideo(boolean receiveVideo)
	{
		synchronized(this)
		{
			this.receiveVideo = receiveVideo;
		}
	}

	public int getReceiveVideoFPS()
	{
		synchronized(this)
		{
			return receiveVideoFPS;
		}
	}

	public void setReceiveVideoFPS(int receiveVideoFPS)
	{
		synchronized(this)
		{
			this.receiveVideoFPS = receiveVideoFPS;
		}
	}
	
	
    /**
     * Gets the net connection.
     *
     * @return the net connection
     */
    public INetConnection getNetConnection()
	{
		return netConnection;
	}

	/**
	 * Sets the net connection.
	 *
	 * @param netConnection the new net connection
	 */
	public void setNetConnection(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}
    
    /**
     * Handle callback.
     *
     * @param reqFun the req fun
     */
    public void handleCallback(RequestFunction reqFun)
    {
    	AMFDataList req = reqFun.getMessage();
    	AMFData data = req.get(0);
    	// only string-typed method names are dispatched
    	if (data.getType() == 2)
    	{
    		String key = (String)data.getValue();
    		IMediaStreamCallback callback = (IMediaStreamCallback)callbacks .get(key);
    		if (callback != null)
    			callback.onCallback(this, reqFun, req);
    	}
    }
    
	/**
	 * Unregister callback.
	 *
	 * @param key the key
	 */
	public void unregisterCallback(String key)
	{
		callbacks.remove(key);
	}
    
	/**
	 * Register callback.
	 *
	 * @param key the key
	 * @param callback the callback
	 */
	public void registerCallback(String key, IMediaStreamCallback callback)
	{
		callbacks.put(key, callback);
	}
    
    /**
     * Unregister on status.
     *
     * @param callback the callback
     */
    public void unregisterOnStatus(IMediaStreamCallback callback)
    {
    	unregisterCallback("onStatus");
    }

    /**
     * Regiser on status.
     *
     * @param callback the callback
     */
    public void registerOnStatus(IMediaStreamCallback callback)
    {
    	registerCallback("onStatus", callback);
    }
    
    /**
     * Unregister on play status.
     *
     * @param callback the callback
     */
    public void unregisterOnPlayStatus(IMediaStreamCallback callback)
    {
    	unregisterCallback("onPlayStatus");
    }

    /**
     * Register on play status.
     *
     * @param callback the callback
     */
    public void registerOnPlayStatus(IMediaStreamCallback callback)
    {
    	registerCallback("onPlayStatus", callback);
    }

    public void addClientListener(IMediaStreamActionNotify notify)
    {
    	synchronized (actionListeners)
		{
			actionListeners.add(notify);
		}
    }

    public void addClientListener(IMediaStreamActionNotify2 notify)
    {
    	synchronized (actionListeners)
		{
			actionListeners.add(notify);
		}
    }

    public void removeClientListener(IMediaStreamActionNotify notify)
    {
    	synchronized (actionListeners)
		{
			actionListeners.remove(notify);
		}
    }

    public void removeClientListener(IMediaStreamActionNotify2 notify)
    {
    	synchronized (actionListeners)
		{
			actionListeners.remove(notify);
		}
    }

    /**
     * Notify play.
     *
     * @param name the name
     * @param start the start
     * @param len the len
     * @param reset the reset
     */
    public void notifyActionPlay(String name, double start, double len, int reset)
    {
		ArrayList<IMediaStreamActionNotify> copy = null;
		synchronized (actionListeners)
		{
			copy = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for (IMediaStreamActionNotify notify : copy) 
		{
			notify.onPlay(this, name, start, len, reset);
		}
    }

    /**
     * Notify pause.
     *
     * @param isPause the is pause
     * @param location the location
     */
    public void notifyActionPause(boolean isPause, long location)
	{
		ArrayList<IMediaStreamActionNotify> copy = null;
		synchronized (actionListeners)
		{
			copy = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for (IMediaStreamActionNotify notify : copy) 
		{
			notify.onPause(this, isPause, location);
		}
	}
	
    /**
     * Notify pause.
     *
     * @param isPause the is pause
     * @param location the location
     */
    public void notifyActionPauseRaw(boolean isPause, long location)
	{
		ArrayList<IMediaStreamActionNotify> copy = null;
		synchronized (actionListeners)
		{
			copy = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for (IMediaStreamActionNotify notify : copy) 
		{
			if (notify instanceof IMediaStreamActionNotify2)
			{
				((IMediaStreamActionNotify2)notify).onPauseRaw(this, isPause, location);
			}
		}
	}

    /**
     * Notify seek.
     *
     * @param location the location
     */
    public void notifyActionSeek(double location)
	{
		ArrayList<IMediaStreamActionNotify> copy = null;
		synchronized (actionListeners)
		{
			copy = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for (IMediaStreamActionNotify notify : copy) 
		{
			notify.onSeek(this, location);
		}
	}

	public void notifyActionPublish(String baseName, boolean isRecord, boolean isAppend)
	{
		ArrayList<IMediaStreamActionNotify> copy = null;
		synchronized (actionListeners)
		{
			copy = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for (IMediaStreamActionNotify notify : copy) 
		{
			notify.onPublish(this, baseName, isRecord, isAppend);
		}
	}
	
	public void notifyActionUnPublish(String baseName, boolean isRecord, boolean isAppend)
	{
		ArrayList<IMediaStreamActionNotify> copy = null;
		synchronized (actionListeners)
		{
			copy = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for (IMediaStreamActionNotify notify : copy) 
		{
			notify.onUnPublish(this, baseName, isRecord, isAppend);
		}
	}
	
	public void notifyActionOnMetaData(AMFPacket metaDataPacket)
	{
		ArrayList<IMediaStreamActionNotify> copy = null;
		synchronized (actionListeners)
		{
			copy = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for (IMediaStreamActionNotify notify : copy) 
		{
			if (notify instanceof IMediaStreamActionNotify2)
			{
				((IMediaStreamActionNotify2)notify).onMetaData(this, metaDataPacket);
			}
		}
	}

    
    /**
     * Notify stop.
     */
    public void notifyActionStop()
    {
		ArrayList<IMediaStreamActionNotify> copy = null;
		synchronized (actionListeners)
		{
			copy = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for (IMediaStreamActionNotify notify : copy) 
		{
			notify.onStop(this);
		}
    }
    
    /**
     * Gets the media io performance.
     *
     * @return the media io performance
     */
    public IOPerformanceCounter getMediaIOPerformance()
    {
    	return mediaIOPerformance;
    }

    /**
     * Increment media out bytes.
     *
     * @param messageCnt the message cnt
     * @param messageBytes the message bytes
     * @return the long
     */
    public long incrementMediaOutBytes(long messageCnt, long messageBytes)
    {
    	return mediaIOPerformance.incrementMessagesOut(messageCnt, messageBytes);
    }

    /**
     * Increment media loss bytes.
     *
     * @param messageCnt the message cnt
     * @param messageBytes the message bytes
     * @return the long
     */
    public long incrementMediaLossBytes(long messageCnt, long messageBytes)
    {
    	return mediaIOPerformance.incrementMessagesLoss(messageCnt, messageBytes);
    }

    /**
     * Increment media in bytes.
     *
     * @param messageBytes the message bytes
     * @return the long
     */
    public long incrementMediaInBytes(long messageBytes)
    {
    	return mediaIOPerformance.incrementMessagesIn(messageBytes);
    }

	public boolean isClustered()
	{
		return isClustered;
	}

	public void setClustered(boolean isClustered)
	{
		this.isClustered = isClustered;
	}
    
	
	/**
	 * Generates a string that can be used as the key to the stream in a cache.
	 * 
	 * @return 
	 */
	public String getCacheName()
	{
		return parent.getVHost().getName()+"."+parent.getAppName()+"."+(isPlay?"play":"streams")+"."+parent.getAppInstanceName()+"."+name;
	}
	
	/**
	 * Called when publishing begins.
	 */
	public void startPublishing()
	{
		
	}
	
	/**
	 * Called when publishing stops.
	 */
	public void stopPublishing()
	{
		
	}
	
    /**
     * Gets the stream file for write.
     *
     * @return the stream file for write
     */
    public File getStreamFileForWrite()
    {
    	return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this);
    }
    
    /**
     * Gets the stream file for write.
     *
     * @param streamName the stream name
     * @param streamExt the stream ext
     * @param queryStr the query str
     * @return the stream file for write
     */
    public File getStreamFileForWrite(String streamName, String streamExt, String queryStr)
    {
    	return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this, streamName, streamExt, queryStr);
    }
    
    /**
     * Gets the stream file for read.
     *
     * @return the stream file for read
     */
    public File getStreamFileForRead()
    {
    	return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this);
    }
    
    /**
     * Gets the stream file for read.
     *
     * @param streamName the stream name
     * @param streamExt the stream ext
     * @param queryStr the query str
     * @return the stream file for read
     */
    public File getStreamFileForRead(String streamName, String streamExt, String queryStr)
    {
    	return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this, streamName, streamExt, queryStr);
    }
    
	/**
	 * Gets the resp amf audio obj.
	 *
	 * @return the resp amf audio obj
	 */
	public AMFObj getRespAMFAudioObj()
	{
		return client!=null?client.getRespAMFAudioObj(this):null;
	}
	
	/**
	 * Gets the resp amf video obj.
	 *
	 * @return the resp amf video obj
	 */
	public AMFObj getRespAMFVideoObj()
	{
		return client!=null?client.getRespAMFVideoObj(this):null;
	}
	
	/**
	 * Gets the resp amf data obj.
	 *
	 * @return the resp amf data obj
	 */
	public AMFObj getRespAMFDataObj()
	{
		AMFObj respAMFObj = null;
		if(client!=null)
		{
			respAMFObj = client.getRespAMFDataObj(this);
			if(respAMFObj==null)
			{
				respAMFObj = client.getResponseAMFObj(3);
			}
		}
		
		return respAMFObj;
	}

	/**
	 * Gets the query str.
	 *
	 * @return the query str
	 */
	public String getQueryStr()
	{
		return queryStr;
	}

	/**
	 * Sets the query str.
	 *
	 * @param queryStr the new query str
	 */
	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
	/**
	 * Update logging duration.
	 */
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue("x-duration", new Double(elapsedTime.getTime()/1000.0));
	}
	
	/**
	 * Clear logging values.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue("cs-stream-bytes");
		WMSLoggerFactory.removeGlobalLogValue("sc-stream-bytes");
		WMSLoggerFactory.removeGlobalLogValue("x-sname");
		WMSLoggerFactory.removeGlobalLogValue("x-suri-query");
		WMSLoggerFactory.removeGlobalLogValue("x-sname-query");
		WMSLoggerFactory.removeGlobalLogValue("x-suri-stem");
		WMSLoggerFactory.removeGlobalLogValue("x-suri");
		WMSLoggerFactory.removeGlobalLogValue("x-file-name");
		WMSLoggerFactory.removeGlobalLogValue("x-file-ext");
		WMSLoggerFactory.removeGlobalLogValue("x-file-size");
		WMSLoggerFactory.removeGlobalLogValue("x-file-length");
		WMSLoggerFactory.removeGlobalLogValue("x-spos");
		WMSLoggerFactory.removeGlobalLogValue("x-stream-id");
	}
	
	/**
	 * Update logging values.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue("sc-stream-bytes", new Long(mediaIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue("cs-stream-bytes", new Long(mediaIOPerformance.getMessagesInBytes()));
		WMSLoggerFactory.putGlobalLogValue("x-stream-id", getSrc());
		WMSLoggerFactory.putGlobalLogValue("x-sname", getName());
		WMSLoggerFactory.putGlobalLogValue("x-ctx", getName());
		
		IClient client = getClient();
		String name = getName();
		if (name == null)
			name = "";
		
		String streamUri = (client==null?"":client.getUri()) + (name.length()>0?"/"+getName():"");
		WMSLoggerFactory.putGlobalLogValue("x-suri-stem", streamUri);
		
		if (queryStr.length() > 0)
		{
			WMSLoggerFactory.putGlobalLogValue("x-suri-query", queryStr);
			WMSLoggerFactory.putGlobalLogValue("x-sname-query", queryStr);
			streamUri+="?"+queryStr;
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue("x-suri-query");
			WMSLoggerFactory.removeGlobalLogValue("x-sname-query");
		}
		WMSLoggerFactory.putGlobalLogValue("x-suri", streamUri);
		
		if (isPlay() && player != null)
			player.updateLoggingValues();
	}

	/**
	 * Gets the ext.
	 *
	 * @return the ext
	 */
	public String getExt()
	{
		return ext;
	}

	/**
	 * Sets the ext.
	 *
	 * @param ext the new ext
	 */
	public void setExt(String ext)
	{
		this.ext = ext;
	}
	
	
	public abstract void trim();
	
	/**
	 * Length.
	 *
	 * @return the double
	 */
	public double length()
	{
		double duration = 0;
		if (isPlay && player != null)
			duration = player.length();
		return duration;
	}

	/**
	 * Size.
	 *
	 * @return the long
	 */
	public long size()
	{
		long filesize = 0;
		if (isPlay && player != null)
			filesize = player.size();
		return filesize;
	}

	/**
	 * Clear.
	 */
	public void clear()
	{
		File file = getStreamFileForRead();
		if (file != null && file.exists())
			try {file.delete();} catch(Exception e) {WMSLoggerFactory.getLogger(MediaStream.class).error("clear:"+e.toString());} 
	}

	
	public boolean[] getAccess(IClient client, String streamName)
	{
		boolean[] access = new boolean[4];
		
		String readAccess = client.getStreamReadAccess();
		String writeAccess = client.getStreamWriteAccess();
		String audioSampleAccess = client.getStreamAudioSampleAccess();
		String videoSampleAccess = client.getStreamVideoSampleAccess();
		
		if (readAccess.equals("*"))
			access[0] = true;
		else
		if (! readAccess.equals(""))
		{
			access[0] = false;
			String[] streamNames = readAccess.split("[;]");
			for(int i=0;i<streamNames.length;i++)
			{
				String s = streamNames[i].trim();
				if (s.length() > 0 && streamName.startsWith(s))
				{
					access[0] = true;
					break;
				}
			}
		}
		else
			access[0] = false;

		if (writeAccess.equals("*"))
			access[1] = true;
		else
		if (! writeAccess.equals(""))
		{
			access[1] = false;
			String[] streamNames = writeAccess.split("[;]");
			for(int i=0;i<streamNames.length;i++)
			{
				String s = streamNames[i].trim();
				if (s.length() > 0 && streamName.startsWith(s))
				{
					access[1] = true;
					break;
				}
			}
		}
		else
			access[1] = false;
		
		if (audioSampleAccess.equals("*"))
			access[2] = true;
		else
		if (! audioSampleAccess.equals(""))
		{
			access[2] = false;
			String[] streamNames = audioSampleAccess.split("[;]");
			for(int i=0;i<streamNames.length;i++)
			{
				String s = streamNames[i].trim();
				if (s.length() > 0 && streamName.startsWith(s))
				{
					access[2] = true;
					break;
				}
			}
		}
		else
			access[2] = false;

		if (videoSampleAccess.equals("*"))
			access[3] = true;
		else
		if (! videoSampleAccess.equals(""))
		{
			access[3] = false;
			String[] streamNames = videoSampleAccess.split("[;]");
			for(int i=0;i<streamNames.length;i++)
			{
				String s = streamNames[i].trim();
				if (s.length() > 0 && streamName.startsWith(s))
				{
					access[3] = true;
					break;
				}
			}
		}
		else
			access[3] = false;

		return access;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaStream#isSendPlayStopLogEvent()
	 */
	@Override
	public boolean isSendPlayStopLogEvent()
	{
		return sendPlayStopLogEvent;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaStream#setSendPlayStopLogEvent(boolean)
	 */
	@Override
	public void setSendPlayStopLogEvent(boolean flag)
	{
		sendPlayStopLogEvent = flag;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaStream#isSendRecordStopLogEvent()
	 */
	@Override
	public boolean isSendRecordStopLogEvent()
	{
		return sendRecordStopLogEvent;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaStream#setSendRecordStopLogEvent(boolean)
	 */
	@Override
	public void setSendRecordStopLogEvent(boolean flag)
	{
		sendRecordStopLogEvent = flag;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaStream#isSendPublishStopLogEvent()
	 */
	@Override
	public boolean isSendPublishStopLogEvent()
	{
		return sendPublishStopLogEvent;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaStream#setSendPublishStopLogEvent(boolean)
	 */
	@Override
	public void setSendPublishStopLogEvent(boolean flag)
	{
		sendPublishStopLogEvent = flag;
	}

	/**
	 * Publish.
	 */
	public abstract void publish();

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaStream#getMetaDataProvider()
	 */
	@Override
	public IMediaStreamMetaDataProvider getMetaDataProvider()
	{
		return metaDataProvider;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaStream#setMetaDataProvider(com.lanteza.wms.stream.IMediaStreamMetaDataProvider)
	 */
	@Override
	public void setMetaDataProvider(IMediaStreamMetaDataProvider metaDataProvider)
	{
		this.metaDataProvider = metaDataProvider;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaStream#getHeaderSize()
	 */
	@Override
	public int getHeaderSize()
	{
		return headerSize;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaStream#setHeaderSize(int)
	 */
	@Override
	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaStream#getAudioCodecConfigPacket(long)
	 */
	@Override
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaStream#addAudioCodecConfigPacket(long, com.lanteza.wms.amf.AMFPacket)
	 */
	@Override
	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaStream#getVideoCodecConfigPacket(long)
	 */
	@Override
	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaStream#addVideoCodecConfigPacket(long, com.lanteza.wms.amf.AMFPacket)
	 */
	@Override
	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaStream#getRTPStream()
	 */
	@Override
	public RTPStream getRTPStream()
	{
		return rtpStream;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaStream#setRTPStream(com.lanteza.wms.rtp.model.RTPStream)
	 */
	@Override
	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream = rtpStream;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaStream#getHTTPStreamerSession()
	 */
	@Override
	public IHTTPStreamerSession getHTTPStreamerSession()
	{
		return httpStreamerSession;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaStream#setHTTPStreamerSession(com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession)
	 */
	@Override
	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaStream#flush()
	 */
	@Override
	public void flush()
	{
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaStream#getLiveStreamPacketizerList()
	 */
	@Override
	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaStream#setLiveStreamPacketizerList(java.lang.String)
	 */
	@Override
	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaStream#getLiveStreamPacketizer(java.lang.String)
	 */
	@Override
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaStream#getUniqueStreamIdStr()
	 */
	@Override
	public String getUniqueStreamIdStr()
	{
		String uniqueIdStr = null;
		
		if (client != null)
			uniqueIdStr = (client.getClientId()+"_"+src);
		else
			uniqueIdStr = src+"";
		
		return uniqueIdStr;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaStream#getElapsedTime()
	 */
	@Override
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaStream#getLiveStreamPacketizer()
	 */
	@Override
	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaStream#setLiveStreamPacketizer(java.lang.String)
	 */
	@Override
	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaStream#getLiveStreamRepeater()
	 */
	@Override
	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaStream#setLiveStreamRepeater(java.lang.String)
	 */
	@Override
	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaStream#initLiveStreamRepeating(java.lang.String, java.lang.String)
	 */
	@Override
	public void initLiveStreamRepeating(String sourceId, String sourceType)
	{
		liveStreamPacketizer = sourceId;
		liveStreamRepeater = sourceType;
		if (player != null)
			player.initLiveStreamRepeating(sourceId, sourceType);
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaStream#getPublishVideoCodecId()
	 */
	@Override
	public int getPublishVideoCodecId()
	{
		return -1;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaStream#setPublishVideoCodecId(int)
	 */
	@Override
	public void setPublishVideoCodecId(int videoCodecId)
	{
	}
	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaStream#getPublishAudioCodecId()
	 */
	@Override
	public int getPublishAudioCodecId()
	{
		return -1;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaStream#setPublishAudioCodecId(int)
	 */
	@Override
	public void setPublishAudioCodecId(int audioCodecId)
	{
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaStream#isPublishStreamReady(boolean, boolean)
	 */
	@Override
	public boolean isPublishStreamReady(boolean hasAudio, boolean hasVideo)
	{
		return true;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaStream#getContextStr()
	 */
	@Override
	public String getContextStr()
	{
		String contextStr = getName();
		IApplicationInstance appInstance = parent.getAppInstance();
		if(appInstance!=null)
		{
			contextStr = appInstance.getContextStr()+"/"+contextStr;
		}
		return contextStr;
	}

	protected boolean isMediaCasterPlay = true;
	
	@Override
	public boolean isMediaCasterPlay()
	{
		return isMediaCasterPlay;
	}

	@Override
	public void setMediaCasterPlay(boolean flag)
	{
		this.isMediaCasterPlay = flag;
	}


}
