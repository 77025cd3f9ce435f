package com.lanteza.wms.media.aac;

import com.lanteza.util.BitReader;

public class AACUtils
{
	private static final int[] SAMPLERATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

	// reads an AudioSpecificConfig (ISO 14496-3 1.6.2.1); null if it cannot be read
	public static AACFrame decodeAACCodecConfig(byte[] data, int offset)
	{
		if (data == null || offset + 2 > data.length)
			return null;
		try
		{
			BitReader reader = new BitReader(subArray(data, offset), data.length - offset);
			AACFrame frame = new AACFrame();

			int objectType = readObjectType(reader);
			int rateIndex = reader.readBits(4);
			int sampleRate = rateIndex == 15 ? reader.readBits(24) : rateToHz(rateIndex);
			int channelConfig = reader.readBits(4);
			int sampleCount = 1024;

			// explicit SBR / PS: the extension rate is the output rate, the core type follows
			if (objectType == 5 || objectType == 29)
			{
				int extIndex = reader.readBits(4);
				sampleRate = extIndex == 15 ? reader.readBits(24) : rateToHz(extIndex);
				objectType = readObjectType(reader);
				sampleCount = 2048;
			}
			else if (objectType == 1 || objectType == 2 || objectType == 3 || objectType == 4 || objectType == 6 || objectType == 7)
			{
				// GASpecificConfig: frameLengthFlag
				if (reader.readBit() == 1)
					sampleCount = 960;
			}

			if (sampleRate <= 0)
				return null;

			frame.setProfileObjectType(objectType);
			frame.setSampleRate(sampleRate);
			frame.setChannels(channelConfig == 7 ? 8 : channelConfig);
			frame.setSampleCount(sampleCount);
			return frame;
		}
		catch (IndexOutOfBoundsException e)
		{
			return null;
		}
	}

	// Smooth Streaming CodecPrivateData of AAC: the AudioSpecificConfig alone (the QualityLevel carries the rest of the WAVEFORMATEX); null if it cannot be read
	public static byte[] codecConfigToWaveFormatEX(byte[] data, int offset, int len)
	{
		if (decodeAACCodecConfig(data, offset) == null)
			return null;
		byte[] ret = new byte[len];
		System.arraycopy(data, offset, ret, 0, len);
		return ret;
	}

	// 7-byte ADTS header (no CRC) in front of one raw AAC frame of payloadLength bytes, as an MPEG-TS stream needs it;
	// for HE-AAC the core (half) rate is signalled
	public static void writeADTSHeader(AACFrame frame, int payloadLength, byte[] buf, int offset)
	{
		int sampleRate = frame.getSampleCount() == 2048 ? frame.getSampleRate() / 2 : frame.getSampleRate();
		int rateIndex = 15;
		for (int i = 0; i < SAMPLERATES.length; i++)
		{
			if (SAMPLERATES[i] == sampleRate)
				rateIndex = i;
		}
		int profile = (frame.getProfileObjectType() - 1) & 0x03;
		int channels = frame.getChannels() == 8 ? 7 : frame.getChannels();
		int frameLength = payloadLength + 7;
		buf[offset] = (byte)0xFF;
		buf[offset + 1] = (byte)0xF1;
		buf[offset + 2] = (byte)((profile << 6) | (rateIndex << 2) | ((channels >> 2) & 0x01));
		buf[offset + 3] = (byte)(((channels & 0x03) << 6) | ((frameLength >> 11) & 0x03));
		buf[offset + 4] = (byte)((frameLength >> 3) & 0xFF);
		buf[offset + 5] = (byte)(((frameLength & 0x07) << 5) | 0x1F);
		buf[offset + 6] = (byte)0xFC;
	}

	public static String profileObjectTypeToString(int objectType)
	{
		switch (objectType)
		{
		case 1:
			return "Main";
		case 2:
			return "LC";
		case 3:
			return "SSR";
		case 4:
			return "LTP";
		case 5:
			return "HE";
		case 29:
			return "HEv2";
		}
		return "Unknown[" + objectType + "]";
	}

	private static int readObjectType(BitReader reader)
	{
		int objectType = reader.readBits(5);
		if (objectType == 31)
			objectType = 32 + reader.readBits(6);
		return objectType;
	}

	private static int rateToHz(int index)
	{
		return index < SAMPLERATES.length ? SAMPLERATES[index] : 0;
	}

	private static byte[] subArray(byte[] data, int offset)
	{
		byte[] ret = new byte[data.length - offset];
		System.arraycopy(data, offset, ret, 0, ret.length);
		return ret;
	}
}
