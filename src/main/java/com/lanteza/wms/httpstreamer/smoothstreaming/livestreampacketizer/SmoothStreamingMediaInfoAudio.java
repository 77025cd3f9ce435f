/*
 * Holds the audio values of one track and turns them into bytes and back with DataOutputStream and
 * DataInputStream. serialize and deserialize must handle the same fields in the same order: a
 * leading byte, then bitrate, duration, sampling rate, channels, bits per sample, packet size,
 * FourCC, tag, a short length and the wave format bytes. Any field added to one method must be
 * added at the same place in the other.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

// what the manifest tells about an audio track
public class SmoothStreamingMediaInfoAudio
{
	/**
	 * Starts at -1, while the other numbers start at 0.
	 */
	protected int audioBitrate = -1;
	protected long audioTrackDuration = 0;
	protected int audioSamplingRate = 0;
	protected int audioChannels = 0;
	protected int audioBitsPerSample = 0;
	protected int audioPacketSize = 0;
	/**
	 * The strings start empty rather than null because writeUTF throws on null, which would make
	 * serialize return null.
	 */
	protected String audioFourCC = "";
	protected String audioTag = "";
	protected byte[] audioWaveFormatEx = null;

	public static SmoothStreamingMediaInfoAudio deserialize(byte buffer[], int offset, int length)
	{
		SmoothStreamingMediaInfoAudio data = new SmoothStreamingMediaInfoAudio();
		try
		{
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer, offset, length));
			// Skips the leading byte that serialize writes; its value is not checked.
			dis.readByte();

			data.audioBitrate = dis.readInt();
			data.audioTrackDuration = dis.readLong();
			data.audioSamplingRate = dis.readInt();
			data.audioChannels = dis.readInt();
			data.audioBitsPerSample = dis.readInt();
			data.audioPacketSize = dis.readInt();
			data.audioFourCC = dis.readUTF();
			data.audioTag = dis.readUTF();
			short len = dis.readShort();
			// A length of 0 leaves audioWaveFormatEx null, which matches serialize writing 0 for a
			// null array.
			if (len > 0)
			{
				data.audioWaveFormatEx = new byte[len];
				dis.readFully(data.audioWaveFormatEx);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error("SmoothStreamingMediaInfoAudio.deserialize: "+ex.toString());
		}

		// Returned even after a read error: fields read before the error keep their values and the
		// rest keep their defaults.
		return data;
	}

	public byte[] serialize()
	{
		byte[] buffer = null;
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// The leading byte that deserialize skips.
			dos.writeByte(1);

			dos.writeInt(audioBitrate);
			dos.writeLong(audioTrackDuration);
			dos.writeInt(audioSamplingRate);
			dos.writeInt(audioChannels);
			dos.writeInt(audioBitsPerSample);
			dos.writeInt(audioPacketSize);
			dos.writeUTF(audioFourCC);
			dos.writeUTF(audioTag);
			if (audioWaveFormatEx != null)
			{
				// The length goes out as a short, which deserialize reads back with readShort; for
				// example a 2-byte array is written as the short 2 followed by its 2 bytes.
				dos.writeShort((short)audioWaveFormatEx.length);
				dos.write(audioWaveFormatEx);
			}
			else
				dos.writeShort((short)0);

			buffer = baos.toByteArray();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error("SmoothStreamingMediaInfoAudio.serialize: "+ex.toString());
		}

		// Null when writing threw, for example when FourCC or tag was set to null.
		return buffer;
	}

	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public long getAudioTrackDuration()
	{
		return audioTrackDuration;
	}

	public void setAudioTrackDuration(long audioTrackDuration)
	{
		this.audioTrackDuration = audioTrackDuration;
	}

	public int getAudioSamplingRate()
	{
		return audioSamplingRate;
	}

	public void setAudioSamplingRate(int audioSamplingRate)
	{
		this.audioSamplingRate = audioSamplingRate;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public int getAudioBitsPerSample()
	{
		return audioBitsPerSample;
	}

	public void setAudioBitsPerSample(int audioBitsPerSample)
	{
		this.audioBitsPerSample = audioBitsPerSample;
	}

	public int getAudioPacketSize()
	{
		return audioPacketSize;
	}

	public void setAudioPacketSize(int audioPacketSize)
	{
		this.audioPacketSize = audioPacketSize;
	}

	public String getAudioFourCC()
	{
		return audioFourCC;
	}

	public void setAudioFourCC(String audioFourCC)
	{
		this.audioFourCC = audioFourCC;
	}

	public String getAudioTag()
	{
		return audioTag;
	}

	public void setAudioTag(String audioTag)
	{
		this.audioTag = audioTag;
	}

	public byte[] getAudioWaveFormatEx()
	{
		return audioWaveFormatEx;
	}

	public void setAudioWaveFormatEx(byte[] audioWaveFormatEx)
	{
		this.audioWaveFormatEx = audioWaveFormatEx;
	}
}
