package com.lanteza.wms.response;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A message to a client: either AMF0 values (a command such as onStatus, or a data message) or raw bytes
 * that are already a complete chunk (control messages).
 */
public class ResponseFunction
{
	protected IMediaStream stream = null;
	protected IClient client = null;
	protected AMFObj amfObj = null;
	protected AMFDataList body = new AMFDataList();
	protected byte[] bytes = null;
	protected int src = 0;
	protected long timecode = 0;
	protected int type = 20;

	public ResponseFunction(IMediaStream stream, AMFObj amfObj)
	{
		this.stream = stream;
		this.amfObj = amfObj;
	}

	public ResponseFunction(IClient client)
	{
		this.client = client;
	}

	/**
	 * A command: name, transaction id, null command object; the arguments follow with addBody.
	 */
	public void createDefaultMessage(String name, double id)
	{
		body.add(new AMFDataItem(name));
		body.add(new AMFDataItem(id));
		body.add(new AMFDataItem());
	}

	/**
	 * A data message: the handler name, the arguments follow with addBody.
	 */
	public void createPlayStatusMessage(String name)
	{
		body.add(new AMFDataItem(name));
	}

	public void addBody(AMFData data)
	{
		body.add(data);
	}

	public void addBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int write(OutputStream output, int chunkSize)
	{
		return write(output, false, chunkSize);
	}

	/**
	 * Writes the message as chunks of at most chunkSize body bytes: a full header (chunk stream, timecode, size,
	 * type, stream id) then continuation headers, each followed by the extended timestamp of a timecode from
	 * 0xffffff on. Raw bytes are written as they are.
	 *
	 * @return the number of bytes written
	 */
	public int write(OutputStream output, boolean isAbsoluteTimecode, int chunkSize)
	{
		int total = 0;
		try
		{
			if (bytes != null)
			{
				output.write(bytes);
				return bytes.length;
			}

			byte[] msg = body.serialize(AMFData.createContextSerialize(0), null);
			int cid = amfObj == null ? 3 : amfObj.getId() & 0x3f;
			long tc = isAbsoluteTimecode ? timecode & 0xffffffffL : 0;
			// a timecode from 0xffffff on: 0xffffff in the header, the timecode in a 4 byte extended timestamp
			byte[] ext = tc < 0xffffff ? new byte[0] : new byte[] {(byte)(tc >> 24), (byte)(tc >> 16), (byte)(tc >> 8), (byte)tc};
			if (ext.length > 0)
				tc = 0xffffff;
			byte[] header = new byte[] {
				(byte)cid,
				(byte)(tc >> 16), (byte)(tc >> 8), (byte)tc,
				(byte)(msg.length >> 16), (byte)(msg.length >> 8), (byte)msg.length,
				(byte)type,
				(byte)src, (byte)(src >> 8), (byte)(src >> 16), (byte)(src >> 24)
			};
			output.write(header);
			output.write(ext);
			total += header.length + ext.length;

			int size = chunkSize > 0 ? chunkSize : msg.length;
			for (int pos = 0; pos < msg.length; pos += size)
			{
				if (pos > 0)
				{
					output.write(0xc0 | cid);
					output.write(ext);
					total += 1 + ext.length;
				}
				int len = Math.min(size, msg.length - pos);
				output.write(msg, pos, len);
				total += len;
			}
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(ResponseFunction.class).error("ResponseFunction.write: " + e.toString());
		}
		return total;
	}
}
