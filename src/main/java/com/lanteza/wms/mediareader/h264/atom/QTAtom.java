/*
 * Splits a byte range into consecutive boxes, each kept as its type plus the offsets of its body
 * and its end within the shared array. The container classes call readAtoms on a parent's body
 * range, then findAtom to pick the first child of a type and parse from its bodyOffset to its end.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.BufferUtils;

import java.util.ArrayList;
import java.util.List;

// one ISO/QuickTime box inside a byte array: its type and where its body starts and ends
public class QTAtom
{
	protected String type = null;
	protected int bodyOffset = 0;
	protected int end = 0;

	public QTAtom(String type, int bodyOffset, int end)
	{
		this.type = type;
		this.bodyOffset = bodyOffset;
		this.end = end;
	}

	// the boxes one after the other in data[offset..end)
	public static List<QTAtom> readAtoms(byte[] data, int offset, int end)
	{
		List<QTAtom> atoms = new ArrayList<QTAtom>();
		int pos = offset;
		while (pos + 8 <= end)
		{
			long size = BufferUtils.byteArrayToLong(data, pos, 4);
			String type = new String(data, pos + 4, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
			int headerSize = 8;
			// A size of 1 means the real size is the 64-bit field after the type, so the header
			// grows to 16 bytes.
			if (size == 1)
			{
				if (pos + 16 > end)
					break;
				size = BufferUtils.byteArrayToLong(data, pos + 8, 8);
				headerSize = 16;
			}
			else if (size == 0)
				size = end - pos;
			// A size smaller than its own header, or one running past end, stops the scan and
			// keeps only the boxes read so far.
			if (size < headerSize || pos + size > end)
				break;
			atoms.add(new QTAtom(type, pos + headerSize, (int)(pos + size)));
			pos += (int)size;
		}
		return atoms;
	}

	public static QTAtom findAtom(List<QTAtom> atoms, String type)
	{
		for (QTAtom atom : atoms)
		{
			if (atom.type.equals(type))
				return atom;
		}
		return null;
	}
}
