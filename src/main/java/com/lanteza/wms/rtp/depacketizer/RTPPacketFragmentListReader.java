/*
 * Reads a list of fragments as if it were one contiguous buffer. index and indexPos mark the
 * current fragment and the position inside it, and count tracks the bytes used up against the size
 * the caller gives. get and skip both go through move, which either copies bytes or only advances.
 * trim cuts a fragment list in place to a byte length.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.util.List;

/**
 * Reads the bytes of a list of fragments as one stream.
 */
public class RTPPacketFragmentListReader
{
	protected List<RTPPacketFragment> fragments = null;
	protected int size = 0;
	protected int count = 0;
	protected int index = 0;
	protected int indexPos = 0;

	public RTPPacketFragmentListReader(List<RTPPacketFragment> fragments, int size)
	{
		this.fragments = fragments;
		this.size = size;
	}

	/**
	 * @return the bytes left to read
	 */
	public int remaining()
	{
		return size - count;
	}

	/**
	 * @return the bytes read (or skipped) so far
	 */
	public int count()
	{
		return count;
	}

	public void get(byte[] buffer)
	{
		get(buffer, 0, buffer.length);
	}

	public void get(byte[] buffer, int offset, int len)
	{
		move(buffer, offset, len);
	}

	public void skip(int len)
	{
		move(null, 0, len);
	}

	private void move(byte[] buffer, int offset, int len)
	{
		// The size passed in, not the fragments' own lengths, limits reading; a request beyond it
		// throws before anything moves.
		if (len > remaining())
			throw new IndexOutOfBoundsException("RTPPacketFragmentListReader: " + len + " bytes wanted, " + remaining() + " left");
		while (len > 0)
		{
			RTPPacketFragment fragment = fragments.get(index);
			int avail = fragment.getLen() - indexPos;
			// Fragments that are used up, or of length 0, are stepped over before copying.
			if (avail <= 0)
			{
				index++;
				indexPos = 0;
				continue;
			}
			int n = Math.min(avail, len);
			if (buffer != null)
				System.arraycopy(fragment.getBuffer(), fragment.getOffset() + indexPos, buffer, offset, n);
			offset += n;
			indexPos += n;
			count += n;
			len -= n;
		}
	}

	/**
	 * Cuts the list to its first size bytes.
	 */
	public static void trim(List<RTPPacketFragment> fragments, int size)
	{
		int pos = 0;
		for (int i = 0; i < fragments.size(); i++)
		{
			RTPPacketFragment fragment = fragments.get(i);
			// Example: lengths 100, 50 and 80 trimmed to 120 keep the first fragment, replace the
			// second with a 20-byte piece over the same buffer, and drop the third. A size at or
			// beyond the total changes nothing.
			if (pos + fragment.getLen() > size)
			{
				int keep = size - pos;
				while (fragments.size() > i)
					fragments.remove(fragments.size() - 1);
				// keep is 0 when size falls exactly on a fragment boundary, and then no empty
				// fragment is added.
				if (keep > 0)
					fragments.add(new RTPPacketFragment(fragment.getBuffer(), fragment.getOffset(), keep));
				return;
			}
			pos += fragment.getLen();
		}
	}
}
