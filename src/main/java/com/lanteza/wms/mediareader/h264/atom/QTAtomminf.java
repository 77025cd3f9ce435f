/*
 * Reads a media info box only for its sample table: it parses the stbl child into a QTAtomstbl and
 * leaves null when there is none.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.List;

public class QTAtomminf
{
	protected QTAtomstbl stblAtom = null;

	public QTAtomminf(byte[] data, int offset, int end)
	{
		List<QTAtom> atoms = QTAtom.readAtoms(data, offset, end);
		QTAtom stbl = QTAtom.findAtom(atoms, "stbl");
		if (stbl != null)
			stblAtom = new QTAtomstbl(data, stbl.bodyOffset, stbl.end);
	}

	public QTAtomstbl getStblAtom()
	{
		return stblAtom;
	}
}
