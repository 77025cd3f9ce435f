package com.lanteza.util;

import com.lanteza.wms.amf.AMFPacket;

// helpers for the first bytes of FLV audio (type 8) and video (type 9) tag bodies
public class FLVUtils
{
	// video first byte: frame type (high nibble), codec id (low nibble)
	public static int getVideoCodec(int firstByte)
	{
		return firstByte & 0x0f;
	}

	public static int getFrameType(int firstByte)
	{
		return (firstByte >> 4) & 0x0f;
	}

	// audio first byte: codec id (high nibble), rate, size, channels
	public static int getAudioCodec(int firstByte)
	{
		return (firstByte >> 4) & 0x0f;
	}

	// H.264 packet type 0 = AVC sequence header (avcC)
	public static boolean isVideoCodecConfig(AMFPacket packet)
	{
		if (packet.getSize() < 2)
			return false;
		byte[] data = packet.getData();
		return getVideoCodec(data[0]) == 7 && data[1] == 0;
	}

	public static boolean isVideoKeyFrame(AMFPacket packet)
	{
		if (packet.getSize() < 1)
			return false;
		return getFrameType(packet.getData()[0]) == 1;
	}

	// AAC packet type 0 = AudioSpecificConfig
	public static boolean isAudioCodecConfig(AMFPacket packet)
	{
		if (packet.getSize() < 2)
			return false;
		byte[] data = packet.getData();
		return getAudioCodec(data[0]) == 10 && data[1] == 0;
	}

	public static String frameTypeToString(int frameType)
	{
		switch (frameType)
		{
		case 1:
			return "key";
		case 2:
			return "inter";
		case 3:
			return "disposable inter";
		case 4:
			return "generated key";
		case 5:
			return "info/command";
		}
		return "unknown[" + frameType + "]";
	}

	public static String videoCodecToString(int codec)
	{
		switch (codec)
		{
		case 2:
			return "Sorenson Spark";
		case 3:
			return "Screen video";
		case 4:
			return "On2 VP6";
		case 5:
			return "On2 VP6 with alpha";
		case 6:
			return "Screen video v2";
		case 7:
			return "H264";
		}
		return "unknown[" + codec + "]";
	}

	public static String audioCodecToString(int codec)
	{
		switch (codec)
		{
		case 0:
			return "PCM";
		case 1:
			return "ADPCM";
		case 2:
			return "MP3";
		case 3:
			return "PCM little endian";
		case 4:
		case 5:
		case 6:
			return "Nellymoser";
		case 7:
			return "G.711 A-law";
		case 8:
			return "G.711 mu-law";
		case 10:
			return "AAC";
		case 11:
			return "Speex";
		case 14:
			return "MP3 8kHz";
		}
		return "unknown[" + codec + "]";
	}
}
