/*
 * Opens the bundled sample.mp4 with MediaReaderH264 and checks its header values, track tables,
 * codec configs and one read-ahead video packet. It then walks the cursor over every sample of
 * both tracks. Finally it opens a file that does not exist, which leaves the container and the
 * video config null.
 */
package com.lanteza.wms.mediareader.h264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.io.File;

import org.junit.Test;

public class MediaReaderH264Test
{
	// sample.mp4 (moov after mdat): 2 s, H.264 Main 160x90 10 fps (20 samples, key frames 0 and 10, ctts),
	// AAC LC 22050 Hz mono (45 samples)
	@Test
	public void readsTracksAndSamplesOfSampleMp4()
	{
		File file = new File("src/test/resources/sample.mp4");
		MediaReaderH264 reader = new MediaReaderH264();
		// open takes the directory and the file name as separate arguments.
		reader.open(file.getParent(), file.getName());

		assertEquals(2000, reader.getDuration());
		assertEquals(file.length(), reader.getLength());
		assertEquals(7, reader.videoCodec);
		assertEquals(10, reader.audioCodec);

		QTAtomtrak videoTrack = reader.container.getMoovAtom().getVideoTrack(0);
		QTAtomstbl videoStbl = videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();
		// With a timescale of 10240 and 10 fps, each sample spans 1024 ticks. Sample 10, the
		// second key frame, starts at 10240 ticks, which is the 1000 ms checked below.
		assertEquals(10240, videoTrack.getMdiaAtom().getTimescale());
		assertEquals(20, videoStbl.getSampleCount());
		assertEquals(2, reader.cursor.getVideoKeyFrameCount());
		assertEquals(10, reader.cursor.getVideoKeyFrameSample(1));
		assertEquals(1000, reader.cursor.videoTimecodeToTimeMillis(reader.cursor.videoSampleToTimecode(10)));
		assertEquals(45, reader.cursor.getAudioSampleCount());

		// width and height from the SPS in avcC, as the Cupertino index reports them
		byte[] avcC = reader.getVideoCodecConfig(0);
		// Width and height come from the SPS that decodeAVCC parses. The profile comes instead
		// from the stbl's avcC data, where 77 is Main.
		H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(avcC, 0);
		MediaCodecInfoVideo videoInfo = new MediaCodecInfoVideo();
		videoInfo.setVideoWidth(configInfo.width);
		videoInfo.setVideoHeight(configInfo.height);
		videoInfo.setVideoProfile(videoStbl.getAVCCData().getAvcProfile());
		assertEquals(160, videoInfo.getVideoWidth());
		assertEquals(90, videoInfo.getVideoHeight());
		assertEquals(77, videoInfo.getVideoProfile());
		assertEquals(160, videoStbl.getFrameWidth());

		AACFrame aacFrame = AACUtils.decodeAACCodecConfig(reader.getAudioCodecConfig(0), 0);
		assertEquals(2, aacFrame.getProfileObjectType());
		assertEquals(22050, aacFrame.getSampleRate());
		assertEquals(1, aacFrame.getChannels());

		// first sample is the video key frame; its NAL length fields add up to the sample size
		assertTrue(!reader.cursor.isCurrentAudio());
		assertTrue(reader.cursor.isKeyFrame());
		// The cursor has not moved yet, so this read returns the key frame checked just above.
		H264ReadAheadPacket packet = reader.getReadAheadPacket(9, 0);
		assertEquals(1599, packet.getSize());
		int pos = 0;
		// Each NAL unit is a 4-byte length followed by its bytes. Stepping 4 + length from 0 must
		// land exactly on 1599; a wrong length field would overshoot or stop short.
		while (pos < packet.getSize())
			pos += 4 + BufferUtils.byteArrayToInt(packet.getBuffer(), packet.boffset + pos, 4);
		assertEquals(packet.getSize(), pos);

		// walking both tracks gives every sample once, in decode time order
		int audio = 0;
		int video = 0;
		long lastMS = -1;
		while (!reader.cursor.isAtEnd())
		{
			long timeMS = reader.cursor.getTimeMillis();
			// Times may repeat across the two tracks but must never go back.
			assertTrue(timeMS >= lastMS);
			lastMS = timeMS;
			if (reader.cursor.isCurrentAudio())
				audio++;
			else
				video++;
			reader.cursor.moveNextSample();
		}
		assertEquals(45, audio);
		assertEquals(20, video);
		reader.close();

		MediaReaderH264 missing = new MediaReaderH264();
		missing.open(file.getParent(), "missing.mp4");
		assertNull(missing.container);
		assertNull(missing.getVideoCodecConfig(0));
	}
}
