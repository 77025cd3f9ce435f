package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

import java.io.ByteArrayOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

// the per sample encryption entries of a fragment (PIFF sample encryption box): for each sample its IV and, with
// sub samples, its {clear bytes, encrypted bytes} regions
public class PlayReadySampleData
{
	protected List<RTPPacketFragment> fragments = new ArrayList<RTPPacketFragment>();
	protected ByteArrayOutputStream pending = new ByteArrayOutputStream();
	protected int count = 0;
	protected int size = 0;
	protected byte[] keyId = null;
	protected int algorithmId = PlayReadyUtils.ALGORITHM_NONE;
	protected int ivLen = 0;
	protected boolean subSamples = false;
	protected boolean fileSampleWarned = false;

	public void add(PlayReadyEncryptionResult result)
	{
		if (result == null)
			return;

		byte[] iv = result.getIv();
		pending.write(iv, 0, iv.length);
		int[][] regions = result.getSubSamples();
		if (regions != null)
		{
			byte[] entry = new byte[2 + regions.length * 6];
			BufferUtils.intToByteArray(regions.length, entry, 0, 2);
			for (int i = 0; i < regions.length; i++)
			{
				BufferUtils.intToByteArray(regions[i][0], entry, 2 + i * 6, 2);
				BufferUtils.intToByteArray(regions[i][1], entry, 2 + i * 6 + 2, 4);
			}
			pending.write(entry, 0, entry.length);
			subSamples = true;
		}

		count++;
		ivLen = iv.length;
		PlayReadyKeyInfo keyInfo = result.getKeyInfo();
		if (keyInfo != null)
		{
			keyId = keyInfo.getKeyId();
			algorithmId = keyInfo.getAlgorithmId();
		}
	}

	// a sample of a file that came encrypted: its encryption entry would come from the file's sample encryption
	// data, which the MP4 reader does not read
	public void add(RandomAccessFile metaFileStream, QTAtomtrak trak, long sample)
	{
		if (!fileSampleWarned)
			WMSLoggerFactory.getLogger(PlayReadySampleData.class).warn("PlayReadySampleData.add: sample encryption data of protected files is not read: sample "+sample);
		fileSampleWarned = true;
	}

	// moves the entries added since the last flush into the fragment list
	public void flush()
	{
		if (pending.size() <= 0)
			return;
		byte[] bytes = pending.toByteArray();
		pending.reset();
		fragments.add(new RTPPacketFragment(bytes, 0, bytes.length));
		size += bytes.length;
	}

	public List<RTPPacketFragment> getFragments()
	{
		return fragments;
	}

	// number of bytes of the flushed entries
	public int getSize()
	{
		return size;
	}

	public int getCount()
	{
		return count;
	}

	public byte[] getKeyId()
	{
		return keyId;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public int getIvLen()
	{
		return ivLen;
	}

	public boolean isSubSamples()
	{
		return subSamples;
	}
}
