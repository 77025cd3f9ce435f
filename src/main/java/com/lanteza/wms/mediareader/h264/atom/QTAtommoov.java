package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;

import java.util.ArrayList;
import java.util.List;

// the movie box: movie timescale and duration (mvhd) and the tracks
public class QTAtommoov
{
	protected long timescale = 0;
	protected long duration = 0;
	protected List<QTAtomtrak> tracks = new ArrayList<QTAtomtrak>();
	protected PlayReadyMediaInfo playReadyInfo = null;

	public QTAtommoov(byte[] data, int offset, int end)
	{
		for (QTAtom atom : QTAtom.readAtoms(data, offset, end))
		{
			if (atom.type.equals("mvhd"))
			{
				int pos = atom.bodyOffset;
				if (data[pos] == 1)
				{
					timescale = BufferUtils.byteArrayToLong(data, pos + 20, 4);
					duration = BufferUtils.byteArrayToLong(data, pos + 24, 8);
				}
				else
				{
					timescale = BufferUtils.byteArrayToLong(data, pos + 12, 4);
					duration = BufferUtils.byteArrayToLong(data, pos + 16, 4);
				}
			}
			else if (atom.type.equals("trak"))
				tracks.add(new QTAtomtrak(data, atom.bodyOffset, atom.end));
		}
	}

	public long getTimescale()
	{
		return timescale;
	}

	public long getDuration()
	{
		return duration;
	}

	// the index-th video track (0 = first), null if there is none
	public QTAtomtrak getVideoTrack(int index)
	{
		int count = 0;
		for (QTAtomtrak track : tracks)
		{
			if (track.isVideo() && count++ == index)
				return track;
		}
		return null;
	}

	// the index-th audio track (0 = first), null if there is none
	public QTAtomtrak getAudioTrack(int index)
	{
		int count = 0;
		for (QTAtomtrak track : tracks)
		{
			if (track.isAudio() && count++ == index)
				return track;
		}
		return null;
	}

	// PlayReady header of a protected file; null for a file in the clear (PIFF protection headers are not read)
	public PlayReadyMediaInfo getPlayReadyInfo()
	{
		return playReadyInfo;
	}
}
