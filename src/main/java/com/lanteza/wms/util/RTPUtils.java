package com.lanteza.wms.util;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * H.264 codec config helpers for the RTP depacketizer.
 */
public class RTPUtils
{
	/**
	 * Builds an AVCDecoderConfigurationRecord (avcC, 4 byte NAL lengths) from an SPS and its PPSs. params, when
	 * three bytes (profile-level-id of the SDP), give profile, compatibility and level; else the SPS does.
	 */
	public static byte[] formatH264CodecConfig(byte[] sps, List<byte[]> ppss, byte[] params)
	{
		if (sps == null || sps.length < 4 || ppss == null || ppss.size() == 0)
			return null;

		byte[] profile = (params != null && params.length == 3) ? params : new byte[] {sps[1], sps[2], sps[3]};
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1);
		out.write(profile[0]);
		out.write(profile[1]);
		out.write(profile[2]);
		out.write(0xff);
		out.write(0xe1);
		out.write(sps.length >> 8);
		out.write(sps.length);
		out.write(sps, 0, sps.length);
		out.write(ppss.size());
		for (byte[] pps : ppss)
		{
			out.write(pps.length >> 8);
			out.write(pps.length);
			out.write(pps, 0, pps.length);
		}
		return out.toByteArray();
	}

	/**
	 * Writes the codec config as an AVC sequence header video packet (0x17 0 0 0 0 + avcC) into the track's stream.
	 */
	public static void writeCodecConfig(RTPTrack track, long tc, byte[] codecConfig)
	{
		IMediaStream stream = track.getRTPStream().getStream();
		if (stream == null || codecConfig == null)
			return;

		WMSLoggerFactory.getLogger(RTPUtils.class).info("RTPUtils.writeCodecConfig[" + stream.getContextStr() + "]: H.264 " + H264Utils.decodeAVCC(codecConfig, 0));

		byte[] header = new byte[] {0x17, 0, 0, 0, 0};
		stream.setVideoTC(tc, true);
		stream.setVideoSize(header.length + codecConfig.length);
		stream.startVideoPacket();
		stream.addVideoData(header, 0, header.length);
		stream.addVideoData(codecConfig, 0, codecConfig.length);
	}
}
