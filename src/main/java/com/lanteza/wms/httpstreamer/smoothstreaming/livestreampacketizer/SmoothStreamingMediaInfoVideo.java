/*
 * Holds a video track's bitrate, size, duration, four-character codec code and codec private data,
 * and converts them to and from bytes. serialize writes a version byte of 1, three ints, a long,
 * the code as a length-prefixed modified UTF-8 string, then a 2-byte length and the private data.
 * deserialize reads the same fields in the same order, so the two must change together.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoVideo
{	
	private int videoBitrate = -1;
	private int videoWidth = -1;
	private int videoHeight = -1;
	private long videoTrackDuration = 0;
	private String videoFourCC = "";
	private byte[] videoCodecPrivateData = null;
	
	/**
	 * The leading version byte is read and skipped without checking. On a read error the error is
	 * logged, and the object comes back with the fields read so far and defaults for the rest.
	 */
	public static SmoothStreamingMediaInfoVideo deserialize(byte buffer[], int offset, int length)
	{
		SmoothStreamingMediaInfoVideo data = new SmoothStreamingMediaInfoVideo();
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(buffer, offset, length);
			DataInputStream dis = new DataInputStream(bais);
			dis.readByte();
			
			data.videoBitrate = dis.readInt();
			data.videoWidth = dis.readInt();
			data.videoHeight = dis.readInt();
			data.videoTrackDuration = dis.readLong();
			data.videoFourCC = dis.readUTF();
			short codecLen = dis.readShort();
			// A length of zero or less leaves the private data null, so null and empty data read
			// back the same way.
			if (codecLen > 0)
			{
				data.videoCodecPrivateData = new byte[codecLen];
				dis.read(data.videoCodecPrivateData);
			}
		}		
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error("SmoothStreamingMediaInfoVideo.deserialize: "+ex.toString());
		}
		
		return data;
	}
	
	/**
	 * Returns null if writing fails.
	 */
	public byte[] serialize()
	{
		byte[] buffer = null;
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeByte(1);

			dos.writeInt(this.videoBitrate);
			dos.writeInt(this.videoWidth);
			dos.writeInt(this.videoHeight);
			dos.writeLong(this.videoTrackDuration);
			
			dos.writeUTF(this.videoFourCC);
			
			// Null private data is written as length 0.
			if (this.videoCodecPrivateData != null)
			{
				dos.writeShort((short)this.videoCodecPrivateData.length);
				dos.write(this.videoCodecPrivateData);
			}
			else
				dos.writeShort((short)0);

			buffer = baos.toByteArray();
		}		
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error("SmoothStreamingMediaInfoVideo.serialize: "+ex.toString());
		}
		
		return buffer;
	}
	
	public int getVideoBitrate()
	{
		return videoBitrate;
	}
	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}
	
	public String getVideoFourCC()
	{
		return videoFourCC;
	}
	public void setVideoFourCC(String videoFourCC)
	{
		this.videoFourCC = videoFourCC;
	}
	
	public int getVideoWidth()
	{
		return videoWidth;
	}
	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}
	
	public int getVideoHeight()
	{
		return videoHeight;
	}
	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}
	
	public long getVideoTrackDuration()
	{
		return videoTrackDuration;
	}
	public void setVideoTrackDuration(long videoTrackDuration)
	{
		this.videoTrackDuration = videoTrackDuration;
	}
	
	public byte[] getVideoCodecPrivateData()
	{
		return videoCodecPrivateData;
	}
	public void setVideoCodecPrivateData(byte[] videoCodecPrivateData)
	{
		this.videoCodecPrivateData = videoCodecPrivateData;
	}
}
