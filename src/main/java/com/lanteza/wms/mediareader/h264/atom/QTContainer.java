/*
 * Scans top-level box headers from the start of the file, seeking past each body without reading
 * it, until it reaches moov. Only that box's body is loaded into memory and parsed as a
 * QTAtommoov. If no moov is found, or a header with a size smaller than the header comes first,
 * the constructor throws IOException, so any built container has a movie box.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.BufferUtils;

import java.io.IOException;
import java.io.RandomAccessFile;

// the top level of an MP4/QuickTime file: finds the moov box wherever it is (before or after mdat) and reads it
public class QTContainer
{
	protected QTAtommoov moovAtom = null;

	public QTContainer(RandomAccessFile file) throws IOException
	{
		long fileLength = file.length();
		long pos = 0;
		// 16 bytes, so that a 64-bit large size fits after the 8-byte header.
		byte[] header = new byte[16];
		while (pos + 8 <= fileLength)
		{
			file.seek(pos);
			file.readFully(header, 0, 8);
			long size = BufferUtils.byteArrayToLong(header, 0, 4);
			String type = new String(header, 4, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
			int headerSize = 8;
			if (size == 1)
			{
				file.readFully(header, 8, 8);
				size = BufferUtils.byteArrayToLong(header, 8, 8);
				headerSize = 16;
			}
			else if (size == 0)
				size = fileLength - pos;
			if (size < headerSize)
				break;
			if (type.equals("moov"))
			{
				byte[] body = new byte[(int)(size - headerSize)];
				file.readFully(body);
				moovAtom = new QTAtommoov(body, 0, body.length);
				break;
			}
			pos += size;
		}
		if (moovAtom == null)
			throw new IOException("QTContainer: no moov atom");
	}

	public QTAtommoov getMoovAtom()
	{
		return moovAtom;
	}
}
