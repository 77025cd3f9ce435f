/*
 * Reads a track box down to its media box and walks through mdia, minf and stbl on request.
 * isVideo and isAudio sort tracks by handler type, and a track only counts if it has a sample
 * table. QTAtommoov relies on this to pick the n-th video or audio track.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.List;

public class QTAtomtrak
{
	protected QTAtommdia mdiaAtom = null;

	public QTAtomtrak(byte[] data, int offset, int end)
	{
		List<QTAtom> atoms = QTAtom.readAtoms(data, offset, end);
		QTAtom mdia = QTAtom.findAtom(atoms, "mdia");
		if (mdia != null)
			mdiaAtom = new QTAtommdia(data, mdia.bodyOffset, mdia.end);
	}

	public QTAtommdia getMdiaAtom()
	{
		return mdiaAtom;
	}

	public QTAtomstbl getStblAtom()
	{
		if (mdiaAtom == null || mdiaAtom.getMinfAtom() == null)
			return null;
		return mdiaAtom.getMinfAtom().getStblAtom();
	}

	public boolean isVideo()
	{
		return mdiaAtom != null && "vide".equals(mdiaAtom.getHandlerType()) && getStblAtom() != null;
	}

	public boolean isAudio()
	{
		return mdiaAtom != null && "soun".equals(mdiaAtom.getHandlerType()) && getStblAtom() != null;
	}

	// the samples are protected (encv/enca sample entry): their encryption info comes with the file
	public boolean isPlayReadySampleInfo()
	{
		QTAtomstbl stbl = getStblAtom();
		if (stbl == null)
			return false;
		// Only the first sample description is checked.
		String type = stbl.getSampleEntryType();
		return "encv".equals(type) || "enca".equals(type);
	}
}
