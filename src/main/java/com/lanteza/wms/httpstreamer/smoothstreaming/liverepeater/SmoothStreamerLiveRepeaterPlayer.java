/*
 * Streams smooth-streaming repeater items from a local live packetizer to an output stream as
 * chunked, header-prefixed packets. Each play call polls the packetizer named for the parent
 * stream. It emits a startStream or switchStream message when the packetizer id changes, fetches
 * audio and video items past the last sequences recorded, and hands them to sendItems. sendItems
 * writes messages first, then merges audio and video by timecode. packetOutput frames each
 * serialized item with a compressed header built from per-channel state kept in the tag object.
 * init must run before play; workBuffer and chunkSize are refreshed at the start of each play call
 * and then reused by packetOutput.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater;

import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolderSerialized;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SmoothStreamerLiveRepeaterPlayer extends NullLivePlayer
{
	private IMediaStream				parent						= null;
	private String						liveStreamPacketizer		= null;
	private String						liveStreamRepeater			= null;
	/**
	 * Next sequence to pass to the packetizer fetch; -1 until an item has been received, and reset
	 * to -1 when the packetizer id changes.
	 */
	private long						lastAudioSeq				= -1;
	private long						lastVideoSeq				= -1;
	private byte[]						workBuffer					= null;
	private int							chunkSize					= 0;
	/**
	 * Id of the packetizer polled last; -1 before the first poll, so the first packetizer found
	 * triggers a startStream message.
	 */
	private int							lastPacketizerId			= -1;
	/**
	 * Limits the missing-packetizer warning to one log per absence; it is set back to true once a
	 * packetizer is found again.
	 */
	private boolean						reportStreamMissing			= true;
	private HTTPStreamerMediaCasterStreamLock mediaCasterStreamLock = new HTTPStreamerMediaCasterStreamLock();
	private boolean isRepeater = false;
	private IApplicationInstance appInstance = null;
	/**
	 * Cleared after the first play call, so the repeater stream lock is attempted only once.
	 */
	private boolean startRepeater = true;

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		super.init(parent, streams);

		this.parent = parent;

		liveStreamPacketizer = this.parent.getLiveStreamPacketizer();
		liveStreamRepeater = this.parent.getLiveStreamRepeater();
		appInstance = streams.getAppInstance();
		
		// isRepeater is true when the application instance holds a packetizer under the name in
		// the stream's repeater setting; only then does play take the stream lock.
		isRepeater = appInstance.containsLiveStreamPacketizer(liveStreamRepeater);
	}

	@Override
	public void close()
	{
		// Releases the lock taken in play before the base class closes the player.
		mediaCasterStreamLock.unlockRepeaterStreams(appInstance);
		super.close();
	}
	
	/**
	 * Grows the shared work buffer to at least size bytes and never shrinks it, so a smaller chunk
	 * size keeps the larger array. packetOutput writes header bytes up to index 11, so it relies
	 * on a buffer of at least 12 bytes.
	 */
	protected void checkWorkBuffer(int size)
	{
		boolean changed = false;

		if (workBuffer == null)
		{
			changed = true;
		}
		else if (workBuffer.length < size)
		{
			changed = true;
		}

		if (changed)
		{
			workBuffer = new byte[size];
		}
	}

	public boolean play(IMediaStream stream)
	{
		return true;
	}

	public boolean play()
	{
		return true;
	}

	@Override
	public int play(IMediaStream stream, OutputStream outputStream, AMFObj amf, AMFObj bodyDataObj, AMFObj tag, long[] usercount)
	{
		return 0;
	}

	@Override
	public int play(OutputStream outputStream, AMFObj amf, AMFObj bodyDataObj, AMFObj tag, long[] usercount)
	{
		int totalcount = 0;

		// Runs on the first play call only: a repeater maps the stream name through the media
		// caster name mapping and locks the repeater streams under that name.
		if (startRepeater)
		{
			if (isRepeater)
			{
				String streamName = parent.getName();
				String repeatStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				mediaCasterStreamLock.lockRepeaterStreams(repeatStreamName, appInstance, liveStreamPacketizer, liveStreamRepeater, "httprepeater-edge");
			}
			startRepeater = false;
		}
		
		// The chunk size is reread on every call, so a client change takes effect with the next
		// batch, and the work buffer grows to match.
		chunkSize = ((Client) parent.getClient()).getSendChunkSize();
		checkWorkBuffer(chunkSize);

		try
		{
			String streamName = parent.getName();

			ILiveStreamPacketizer liveStreamPacketizer = parent.getStreams().getLiveStreamPacketizer(streamName, this.liveStreamPacketizer, false);

			if (liveStreamPacketizer == null)
			{
				if (reportStreamMissing)
				{
					IApplicationInstance appInstance = parent.getStreams().getAppInstance();
					WMSLoggerFactory.getLogger(SmoothStreamerLiveRepeaterPlayer.class).warn("SmoothStreamerLiveRepeaterPlayer.play[" + appInstance.getApplication().getName() + "/" + appInstance.getName() + "/" + streamName + "]: Live stream packetizer not found: " + this.liveStreamPacketizer);
					reportStreamMissing = false;
				}
			}
			else if (liveStreamPacketizer instanceof LiveStreamPacketizerSmoothStreaming)
			{
				reportStreamMissing = true;
				
				List<SmoothStreamingRepeaterHolder> messageItems = new ArrayList<SmoothStreamingRepeaterHolder>();
				
				int thisPacketizerId = liveStreamPacketizer.getLiveStreamPacketizerId();
				// A new packetizer id restarts both sequences at -1 and puts a message item at the
				// head of the batch. Example: lastPacketizerId -1 and id 3 give startStream; a
				// later id 4 gives switchStream because the previous id 3 is above 0.
				if(lastPacketizerId != thisPacketizerId)
				{
					lastAudioSeq = -1;
					lastVideoSeq = -1;
					messageItems.add(SmoothStreamingRepeaterHolder.createRepeaterMessage(lastPacketizerId>0?"switchStream":"startStream"));
				}
				lastPacketizerId = thisPacketizerId;

				LiveStreamPacketizerSmoothStreaming smoothPacketizer = (LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer;

				List<SmoothStreamingRepeaterHolder> audioRepeaterItems = new ArrayList<SmoothStreamingRepeaterHolder>();
				List<SmoothStreamingRepeaterHolder> videoRepeaterItems = new ArrayList<SmoothStreamingRepeaterHolder>();
				
				smoothPacketizer.getRepeaterAudioItems(audioRepeaterItems, lastAudioSeq);
				smoothPacketizer.getRepeaterVideoItems(videoRepeaterItems, lastVideoSeq);

				// Stores the sequence after the last item fetched as the starting point for the
				// next fetch. Example: audio items with sequences 10 to 12 set lastAudioSeq to 13.
				if(audioRepeaterItems.size()>0)
					lastAudioSeq = audioRepeaterItems.get(audioRepeaterItems.size()-1).getSequence()+1;
				
				if(videoRepeaterItems.size()>0)
					lastVideoSeq = videoRepeaterItems.get(videoRepeaterItems.size()-1).getSequence()+1;

				// Nothing is written when there is no message and no new item, and play then
				// returns 0.
				if(messageItems.size()+audioRepeaterItems.size()+videoRepeaterItems.size()>0)
					totalcount+=sendItems(messageItems,audioRepeaterItems,videoRepeaterItems,outputStream,amf,bodyDataObj,tag,usercount);
			}
		}
		catch (Exception e)
		{
			// The count returned after this catch is 0, because sendItems catches its own
			// exceptions and nothing that can throw follows its return.
			WMSLoggerFactory.getLogger(SmoothStreamerLiveRepeaterPlayer.class).error("SmoothStreamerLiveRepeaterPlayer.play: " + e.toString());
		}

		return totalcount;
	}
	
	/**
	 * Writes every message item, then the audio and video items, and returns the sum of the byte
	 * counts from packetOutput. Both media lists are emptied as items go out; an exception stops
	 * the remaining items and is logged.
	 */
	private int sendItems(List<SmoothStreamingRepeaterHolder> messageItems,List<SmoothStreamingRepeaterHolder> audioRepeaterItems,List<SmoothStreamingRepeaterHolder> videoRepeaterItems,OutputStream outputStream, AMFObj amf, AMFObj bodyDataObj, AMFObj tag, long[] usercount)
	{
		int totalcount = 0;
		
		try
		{
			
			for(SmoothStreamingRepeaterHolder messageItem:messageItems)
			{
				SmoothStreamingRepeaterHolderSerialized sItem = messageItem.serialize();
				totalcount += packetOutput(outputStream, sItem.getHeader(), sItem.getHoffset(), sItem.getHlen(), sItem.getData(), sItem.getDoffset(), sItem.getDlen(), sItem.getTimecode(), sItem.getType(), tag, workBuffer, chunkSize);
			}

			SmoothStreamingRepeaterHolder currentHolder = null;

			int audioItemCount = audioRepeaterItems.size();
			int videoItemCount = videoRepeaterItems.size();
			
			// interleave audio and video items ordered by timecode
			while(audioItemCount>0 || videoItemCount>0)
			{
				// An empty list reports Long.MAX_VALUE, so the other list always wins. Ties go to
				// video because audio needs a strictly smaller timecode. Example: audio [0, 46]
				// and video [0, 33] are sent as v0, a0, v33, a46.
				long startAudio = Long.MAX_VALUE;
				long startVideo = Long.MAX_VALUE;
				
				if(audioItemCount>0)
				{
					startAudio = audioRepeaterItems.get(0).getTimecode();
				}
				
				if(videoItemCount>0)
				{
					startVideo = videoRepeaterItems.get(0).getTimecode();
				}
				
				if(startAudio<startVideo)
				{
					audioItemCount--;
					currentHolder = audioRepeaterItems.remove(0);
				}
				else
				{
					videoItemCount--;
					currentHolder = videoRepeaterItems.remove(0);
				}
				
				// A null element ends sending for the rest of both lists.
				if (currentHolder == null)
				{
					break;
				}

				SmoothStreamingRepeaterHolderSerialized currentItem = currentHolder.serialize();

				totalcount += packetOutput(outputStream, currentItem.getHeader(), currentItem.getHoffset(), currentItem.getHlen(), currentItem.getData(), currentItem.getDoffset(), currentItem.getDlen(), currentItem.getTimecode(), currentItem.getType(), tag, workBuffer, chunkSize);
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamerLiveRepeaterPlayer.class).error("SmoothStreamerLiveRepeaterPlayer.play: " + e.toString());
		}
		
		return totalcount;
	}
	
	/**
	 * Frames one payload, dataNameObj followed by dataObj, into chunks of at most workingChunkSize
	 * payload bytes, and returns every byte written, headers included. The tag holds the channel
	 * id and the values last sent on it; header fields equal to them are left out, so one
	 * channel's packets must go through the same tag in order.
	 */
	public int packetOutput(OutputStream outputStream, byte[] dataNameObj, int dataNameObjOffset, int dataNameObjLength, byte[] dataObj, int dataObjOffset, int dataObjLength, long timecode, int chunkType, AMFObj tag, byte[] workBuffer, int workingChunkSize)
	{
		int dloadcount = 0;

		try
		{
			int cid = tag.getId();

			// The source id is always 1; it is written only for a new tag or when the tag holds a
			// different one.
			int src = 1;

			int size = dataNameObjLength + dataObjLength;

			boolean isNew = tag.isNew();
			
			IFasterByteArrayWriteReference fbar = null;
			if(outputStream instanceof IFasterByteArrayWriteReference)
			{
				fbar = (IFasterByteArrayWriteReference)outputStream;
			}

			// A timecode earlier than the last absolute one cannot be sent as a delta, so the
			// header restarts with an absolute value. Example: last 1000 and new 1040 send delta
			// 40; new 900 sends 900 as an absolute value.
			if (!isNew && (timecode < tag.getAbsTimecode()))
			{
				isNew = true;
			}

			long timecodeout = isNew ? timecode : timecode - tag.getAbsTimecode();

			tag.setAbsTimecodeLong(timecode);

			// Once one field is written, every later field is written too, so headeroffset only
			// takes the prefix lengths 1, 4, 8 and 12 over workBuffer: index 0 id, 1-3 timecode,
			// 4-6 size, 7 type, 8-11 source.
			boolean updateTagOut = isNew;

			tag.setNew(false);

			// write the header data object
			int headeroffset = 1;

			workBuffer[0] = (byte) (0xff & cid);
			if (updateTagOut || tag.getSrc() != src)
			{
				// The source is stored low byte first, unlike the size and timecode, which are
				// stored high byte first.
				workBuffer[8] = (byte) (0xff & src);
				workBuffer[9] = (byte) (0xff & (src >> 8));
				workBuffer[10] = (byte) (0xff & (src >> 16));
				workBuffer[11] = (byte) (0xff & (src >> 24));
				tag.setSrc(src);
				headeroffset += 4;
				updateTagOut = true;
			}
			if (updateTagOut || tag.getSize() != size)
			{
				workBuffer[4] = (byte) (0xff & (size >> 16));
				workBuffer[5] = (byte) (0xff & (size >> 8));
				workBuffer[6] = (byte) (0xff & size);
				workBuffer[7] = (byte) chunkType;
				tag.setSize(size);
				tag.setType(chunkType);
				headeroffset += 4;
				updateTagOut = true;
			}

			boolean writeExtTimecode = false;

			// After a header with an absolute value the tag stores timecode 0, and
			// isLastSentAbsTimecode forces the next delta to be written anyway.
			if (updateTagOut || tag.getTimecode() != timecodeout || tag.isLastSentAbsTimecode())
			{
				long timecodeoutadj = timecodeout & 0x0ffffffL;
				// from 0xffffff on, the field holds 0xffffff and the timecode follows the header as an extended timestamp
				writeExtTimecode = timecodeout >= 0x0ffffffL;
				if (writeExtTimecode)
					timecodeoutadj = 0x0ffffffL;
				workBuffer[1] = (byte) (0xff & (timecodeoutadj >> 16));
				workBuffer[2] = (byte) (0xff & (timecodeoutadj >> 8));
				workBuffer[3] = (byte) (0xff & timecodeoutadj);
				tag.setTimecode(isNew ? 0 : timecodeout);
				updateTagOut = true;
				headeroffset += 3;
			}
			tag.setLastSentAbsTimecode(isNew);

			// Ids of 64 and above use a two- or three-byte prefix holding cid - 64 low byte first,
			// with the low bits of the first byte set to 0 or 1 for that length. Example: cid 70
			// gives [bits, 6]; cid 400 gives [bits+1, 0x50, 0x01].
			if (cid >= 64)
			{
				int cidadj = cid - 64;

				int cidsize = (cidadj > 0xff) ? 3 : 2;

				byte[] cidsizeByteArray = new byte[cidsize];

				// The top two bits of the first byte give the header length: 0xc0 for 1, 0x80 for
				// 4, 0x40 for 8 and 0x00 for 12.
				switch (headeroffset)
				{
				case 1:
					cidsizeByteArray[0] = (byte) (0xc0 + (cidsize - 2));
					break;
				case 4:
					cidsizeByteArray[0] = (byte) (0x80 + (cidsize - 2));
					break;
				case 8:
					cidsizeByteArray[0] = (byte) (0x40 + (cidsize - 2));
					break;
				case 12:
					cidsizeByteArray[0] = (byte) (0x00 + (cidsize - 2));
					break;
				}

				cidsizeByteArray[1] = (byte) (0xff & cidadj);

				if (cidsize == 3)
				{
					cidsizeByteArray[2] = (byte) (0xff & (cidadj >> 8));
				}

				// The IFasterByteArrayWriteReference path receives exact-length copies of the
				// buffer slices rather than workBuffer itself.
				if(fbar!=null)
				{
					fbar.write(cidsizeByteArray, 0, cidsizeByteArray.length, true);
					byte[] tempByte = new byte[headeroffset - 1];
					System.arraycopy(workBuffer, 1, tempByte, 0, headeroffset - 1);
					fbar.write(tempByte, 0, tempByte.length, true);
				}
				else
				{
					outputStream.write(cidsizeByteArray, 0, cidsizeByteArray.length);
					// Header fields start at index 1 because the id prefix takes the place of
					// workBuffer[0].
					outputStream.write(workBuffer, 1, headeroffset - 1);
				}

				// headeroffset already counts the one-byte id slot, so cidsize - 1 adds only the
				// extra id bytes.
				dloadcount += headeroffset + cidsize - 1;
			}
			else
			{
				// a cid below 64 fits in the first header byte
				switch (headeroffset)
				{
				// These are the same length bits as above; a 12-byte header leaves them 0, so it
				// needs no case.
				case 1:
					workBuffer[0] |= 0xc0;
					break;
				case 4:
					workBuffer[0] |= 0x80;
					break;
				case 8:
					workBuffer[0] |= 0x40;
					break;
				}

				if(fbar!=null)
				{
					byte[] tempByte = new byte[headeroffset];
					System.arraycopy(workBuffer, 0, tempByte, 0, headeroffset);
					fbar.write(tempByte, 0, tempByte.length, true);
				}
				else
					outputStream.write(workBuffer, 0, headeroffset);

				dloadcount += headeroffset;
			}

			if (writeExtTimecode)
			{
				// The full timecode follows the header in four bytes, high byte first; workBuffer
				// can be overwritten here because the header bytes were already written.
				workBuffer[0] = (byte) (0xff & (timecodeout >> 24));
				workBuffer[1] = (byte) (0xff & (timecodeout >> 16));
				workBuffer[2] = (byte) (0xff & (timecodeout >> 8));
				workBuffer[3] = (byte) (0xff & timecodeout);
				
				if(fbar!=null)
				{
					byte[] tempByte = new byte[4];
					System.arraycopy(workBuffer, 0, tempByte, 0, 4);
					fbar.write(tempByte, 0, tempByte.length, true);
				}
				else
					outputStream.write(workBuffer, 0, 4);

				dloadcount += 4;
			}

			// write the payload in chunks, each following chunk gets a one-byte type 3 header
			if (size > 0)
			{
				int dataNameObjCurPos = 0;
				int dataObjCurPos = 0;
				int totalSize = dataNameObjLength + dataObjLength;

				do
				{
					// Every chunk after the first starts with the id alone under the 0xc0 bits,
					// plus the extra id bytes for cid 64 and above. It repeats the four-byte
					// timecode when the first header used the extended form.
					if (dataNameObjCurPos + dataObjCurPos > 0)
					{
						if (cid >= 64)
						{
							int cidadj = cid - 64;

							int cidsize = (cidadj > 0xff) ? 3 : 2;

							workBuffer[0] = (byte) (0xc0 + (cidsize - 2));
							workBuffer[1] = (byte) (0xff & cidadj);

							if (cidsize == 3)
							{
								workBuffer[2] = (byte) (0xff & (cidadj >> 8));
							}

							if(fbar!=null)
							{
								byte[] tempByte = new byte[cidsize];
								System.arraycopy(workBuffer, 0, tempByte, 0, cidsize);
								fbar.write(tempByte, 0, tempByte.length, true);
							}
							else
								outputStream.write(workBuffer, 0, cidsize);
							dloadcount += cidsize;
						}
						else
						{

							workBuffer[0] = (byte) (0xff & (cid) | 0xc0);
							
							if(fbar!=null)
							{
								byte[] tempByte = new byte[1];
								System.arraycopy(workBuffer, 0, tempByte, 0, 1);
								fbar.write(tempByte, 0, tempByte.length, true);
							}
							else
								outputStream.write(workBuffer, 0, 1);

							dloadcount += 1;

						}

						if (writeExtTimecode)
						{
							workBuffer[0] = (byte) (0xff & (timecodeout >> 24));
							workBuffer[1] = (byte) (0xff & (timecodeout >> 16));
							workBuffer[2] = (byte) (0xff & (timecodeout >> 8));
							workBuffer[3] = (byte) (0xff & timecodeout);
							
							if(fbar!=null)
							{
								byte[] tempByte = new byte[4];
								System.arraycopy(workBuffer, 0, tempByte, 0, 4);
								fbar.write(tempByte, 0, tempByte.length, true);
							}
							else
								outputStream.write(workBuffer, 0, 4);
							dloadcount += 4;
						}
					}

					// Each chunk is filled from dataNameObj first, then from dataObj. Example:
					// chunk size 128, 20 name bytes and 280 data bytes give chunks of 20+108, 128
					// and 44 payload bytes.
					int chunkBytesLeft = workingChunkSize;

					if (chunkBytesLeft > (totalSize - (dataNameObjCurPos + dataObjCurPos)))
					{
						chunkBytesLeft = totalSize - (dataNameObjCurPos + dataObjCurPos);
					}

					if ((chunkBytesLeft > 0) && (dataNameObjCurPos < dataNameObjLength))
					{
						int curwrite = chunkBytesLeft;

						if (curwrite > (dataNameObjLength - dataNameObjCurPos))
							curwrite = (dataNameObjLength - dataNameObjCurPos);
						
						if(fbar!=null)
						{
							fbar.write(dataNameObj, dataNameObjOffset + dataNameObjCurPos, curwrite, true);
						}
						else
							outputStream.write(dataNameObj, dataNameObjOffset + dataNameObjCurPos, curwrite);

						dataNameObjCurPos += curwrite;
						dloadcount += curwrite;

						chunkBytesLeft -= curwrite;
					}

					if ((chunkBytesLeft > 0) && (dataObjCurPos < dataObjLength))
					{

						int curwrite = chunkBytesLeft;

						if (curwrite > (dataObjLength - dataObjCurPos))
							curwrite = (dataObjLength - dataObjCurPos);
						
						if(fbar!=null)
						{
							fbar.write(dataObj, dataObjOffset + dataObjCurPos, curwrite, true);
						}
						else
							outputStream.write(dataObj, dataObjOffset + dataObjCurPos, curwrite);

						dataObjCurPos += curwrite;
						dloadcount += curwrite;
					}

				}
				while (dataNameObjCurPos + dataObjCurPos < totalSize);
			}

		}
		catch (Exception ex)
		{
			// A failure stops the packet partway; the return value still counts the bytes already
			// written.
			WMSLoggerFactory.getLogger(SmoothStreamerLiveRepeaterPlayer.class).error("SmoothStreamerLiveRepeaterPlayer.packetOutput: " + ex.toString());
			ex.printStackTrace();
		}

		return dloadcount;
	}
}
