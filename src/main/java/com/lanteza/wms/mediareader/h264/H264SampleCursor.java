/*
 * Keeps one position in a video and one in an audio sample table and steps through them merged by
 * decode time, always reporting whichever track's next sample starts earlier. Positions are
 * clamped to the range 0 to the sample count, where the count itself means that track is at its
 * end, and the end flags are refreshed after every change of position. A missing table counts as
 * zero samples, so that track starts and stays at its end. Conversions between track timecodes,
 * milliseconds and SL units divide by the track timescale, which is forced to at least 1.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;

// walks the samples of a video and an audio track together in decode time order; either track may be absent.
// Timecodes are in the track's own timescale, "SL" times in 100 ns units (Smooth Streaming).
public class H264SampleCursor
{
	public static final long TIMESCALE_SL = 10000000L;

	protected QTAtomstbl videoStbl = null;
	protected long videoTimescale = 1;
	protected QTAtomstbl audioStbl = null;
	protected long audioTimescale = 1;

	protected long videoSample = 0;
	protected long audioSample = 0;
	protected boolean videoAtEnd = true;
	protected boolean audioAtEnd = true;

	public H264SampleCursor(QTAtomstbl videoStbl, long videoTimescale, QTAtomstbl audioStbl, long audioTimescale)
	{
		this.videoStbl = videoStbl;
		// A timescale of 0 or less becomes 1 so the divisions in the conversions below can never
		// divide by zero.
		this.videoTimescale = videoTimescale > 0 ? videoTimescale : 1;
		this.audioStbl = audioStbl;
		this.audioTimescale = audioTimescale > 0 ? audioTimescale : 1;
		resetVideoAtEnd();
		resetAudioAtEnd();
	}

	public long getVideoSample()
	{
		return videoSample;
	}

	public void setVideoSample(long videoSample)
	{
		// The count itself is allowed and marks the end: with 100 samples, 250 becomes 100 and -5
		// becomes 0.
		this.videoSample = Math.max(0, Math.min(videoSample, getVideoSampleCount()));
		resetVideoAtEnd();
	}

	public long getAudioSample()
	{
		return audioSample;
	}

	public void setAudioSample(long audioSample)
	{
		this.audioSample = Math.max(0, Math.min(audioSample, getAudioSampleCount()));
		resetAudioAtEnd();
	}

	public long getVideoSampleCount()
	{
		return videoStbl == null ? 0 : videoStbl.getSampleCount();
	}

	public long getAudioSampleCount()
	{
		return audioStbl == null ? 0 : audioStbl.getSampleCount();
	}

	public boolean getAudioSampleValid(long sample)
	{
		return sample >= 0 && sample < getAudioSampleCount();
	}

	public long getAudioTimescale()
	{
		return audioTimescale;
	}

	// the end flag follows the sample number again (after the position was set)
	public void resetVideoAtEnd()
	{
		videoAtEnd = videoSample >= getVideoSampleCount();
	}

	public void resetAudioAtEnd()
	{
		audioAtEnd = audioSample >= getAudioSampleCount();
	}

	public boolean isAtVideoEnd()
	{
		return videoAtEnd;
	}

	public boolean isAtAudioEnd()
	{
		return audioAtEnd;
	}

	public boolean isAtEnd()
	{
		return videoAtEnd && audioAtEnd;
	}

	// the current sample is the one with the earlier decode time (video first when equal)
	public boolean isCurrentAudio()
	{
		if (audioAtEnd)
			return false;
		if (videoAtEnd)
			return true;
		long audioTime = audioStbl.getSampleTime(audioSample);
		long videoTime = videoStbl.getSampleTime(videoSample);
		// The two decode times are cross-multiplied by the other track's timescale instead of
		// being converted to milliseconds, so no rounding is lost: audio 44100 at 44100 against
		// video 90000 at 90000 gives 44100*90000 against 90000*44100, equal, so video is current.
		return audioTime * videoTimescale < videoTime * audioTimescale;
	}

	public long getSample()
	{
		return isCurrentAudio() ? audioSample : videoSample;
	}

	public void moveNextSample()
	{
		// Only the track that getSample and getTimeMillis report is advanced, so callers read the
		// current sample first and then call this; with both tracks at their end nothing changes.
		if (isCurrentAudio())
		{
			audioSample++;
			resetAudioAtEnd();
		}
		else if (!videoAtEnd)
		{
			videoSample++;
			resetVideoAtEnd();
		}
	}

	// decode time of the current sample
	public long getTimeMillis()
	{
		if (isCurrentAudio())
			return audioTimecodeToTimeMillis(audioSampleToTimecode(audioSample));
		return videoTimecodeToTimeMillis(videoSampleToTimecode(videoSample));
	}

	public long getTimeScaled(long timescale)
	{
		if (isCurrentAudio())
			return (audioSampleToTimecode(audioSample) * timescale) / audioTimescale;
		// Multiplies before dividing so the fraction is kept until the end: video timecode 3003 at
		// 30000 into timescale 1000 gives 3003000 / 30000 = 100.
		return (videoSampleToTimecode(videoSample) * timescale) / videoTimescale;
	}

	// composition offset of the current video sample
	public int getCTTSMillis()
	{
		if (videoStbl == null || videoAtEnd)
			return 0;
		// Rounds instead of truncating: an offset of 1001 at 30000 is 33.37 ms and becomes 33. It
		// reads the video position even when audio is current.
		return (int)Math.round((videoStbl.getSampleCTTS(videoSample) * 1000.0) / videoTimescale);
	}

	public boolean isKeyFrame()
	{
		return videoStbl != null && !videoAtEnd && videoStbl.isKeyFrame(videoSample);
	}

	public int getVideoKeyFrameCount()
	{
		return videoStbl == null ? 0 : videoStbl.getKeyFrameCount();
	}

	public long getVideoKeyFrameSample(int index)
	{
		// -1 means there is no video table.
		return videoStbl == null ? -1 : videoStbl.getKeyFrameSample(index);
	}

	public long videoSampleToTimecode(long sample)
	{
		return videoStbl == null ? 0 : videoStbl.getSampleTime(sample);
	}

	public long audioSampleToTimecode(long sample)
	{
		return audioStbl == null ? 0 : audioStbl.getSampleTime(sample);
	}

	public long videoTimecodeToSample(long timecode)
	{
		return videoStbl == null ? 0 : videoStbl.timecodeToSample(timecode);
	}

	public long audioTimecodeToSample(long timecode)
	{
		return audioStbl == null ? 0 : audioStbl.timecodeToSample(timecode);
	}

	public long videoTimecodeToTimeMillis(long timecode)
	{
		// Integer division truncates: timecode 1023 at 44100 gives 1023000 / 44100 = 23 ms.
		return (timecode * 1000L) / videoTimescale;
	}

	public long audioTimecodeToTimeMillis(long timecode)
	{
		return (timecode * 1000L) / audioTimescale;
	}

	public long videoTimeMillisToTimecode(long timeMillis)
	{
		return (timeMillis * videoTimescale) / 1000L;
	}

	public long audioTimeMillisToTimecode(long timeMillis)
	{
		return (timeMillis * audioTimescale) / 1000L;
	}

	public long videoTimecodeToTimeSL(long timecode)
	{
		return (timecode * TIMESCALE_SL) / videoTimescale;
	}

	public long audioTimecodeToTimeSL(long timecode)
	{
		return (timecode * TIMESCALE_SL) / audioTimescale;
	}

	public long videoGetTotalTrackSize()
	{
		return videoStbl == null ? 0 : videoStbl.getTotalSize();
	}

	public long audioGetTotalTrackSize()
	{
		return audioStbl == null ? 0 : audioStbl.getTotalSize();
	}
}
