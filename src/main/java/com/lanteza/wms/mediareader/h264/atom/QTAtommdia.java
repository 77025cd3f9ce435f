/*
 * Reads a track's media box into three things: the mdhd timescale and duration, the four-character
 * handler type from hdlr, and a QTAtomminf built from the minf body. Each stays at its default
 * when its box is missing.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.BufferUtils;

import java.util.List;

// media of a track: timescale and duration (mdhd), handler type (hdlr: vide, soun, ...) and the media info
public class QTAtommdia
{
	protected long timescale = 0;
	protected long duration = 0;
	protected String handlerType = null;
	protected QTAtomminf minfAtom = null;

	public QTAtommdia(byte[] data, int offset, int end)
	{
		List<QTAtom> atoms = QTAtom.readAtoms(data, offset, end);
		QTAtom mdhd = QTAtom.findAtom(atoms, "mdhd");
		if (mdhd != null)
		{
			int pos = mdhd.bodyOffset;
			// A version 1 mdhd has 64-bit creation and modification times, so timescale sits at
			// body+20 and duration is 8 bytes long; version 0 uses 32-bit fields with timescale at
			// body+12.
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
		QTAtom hdlr = QTAtom.findAtom(atoms, "hdlr");
		if (hdlr != null)
			handlerType = new String(data, hdlr.bodyOffset + 8, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
		QTAtom minf = QTAtom.findAtom(atoms, "minf");
		if (minf != null)
			minfAtom = new QTAtomminf(data, minf.bodyOffset, minf.end);
	}

	public long getTimescale()
	{
		return timescale;
	}

	public long getDuration()
	{
		return duration;
	}

	public String getHandlerType()
	{
		return handlerType;
	}

	public QTAtomminf getMinfAtom()
	{
		return minfAtom;
	}
}
