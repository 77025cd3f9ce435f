/*
 * Builds a MediaStreamLive with no server behind it and checks the packets its status messages
 * produce. In the first test, sendDirect's message is flushed by processSendDirectMessages before
 * send runs, so onStatus comes first. Both messages become type-18 packets stamped with the video
 * timecode. The second test attaches a Client and decodes the queued NetStream.Play.Start message
 * to find timecodeOffset.
 */
package com.lanteza.wms.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RequestFunction;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

/**
 * The status messages a stream sends (sendDirect, send) become AMF0 data packets of the stream.
 */
public class MediaStreamStatusMessageTest
{
	@Test
	public void statusMessagesAreAMF0DataPackets()
	{
		MediaStreamLive stream = new MediaStreamLive();
		stream.init(new MediaStreamMap(null), 1, new WMSProperties());
		stream.setName("myStream");
		// Both packets take 1200 from here as their absolute timecode.
		stream.setVideoTC(1200, true);

		AMFDataObj status = new AMFDataObj();
		status.put("level", new AMFDataItem("status"));
		status.put("code", new AMFDataItem("NetStream.Play.Start"));
		status.put("description", new AMFDataItem("Started playing myStream."));
		status.put("clientid", new AMFDataItem(-1));
		status.put("isFastPlay", new AMFDataItem(false));

		stream.sendDirect("onStatus", status, "details", 3);
		stream.processSendDirectMessages();
		stream.send("onCuePoint", "cue1");

		List<AMFPacket> packets = stream.getPlayPackets();
		assertEquals(2, packets.size());
		// 18 is the RTMP type for an AMF0 data message.
		assertEquals(18, packets.get(0).getType());
		assertEquals(1200, packets.get(0).getAbsTimecode());

		AMFDataList expected = new AMFDataList();
		expected.add(new AMFDataItem("onStatus"));
		expected.add(status);
		expected.add(new AMFDataItem("details"));
		expected.add(new AMFDataItem(3));
		byte[] data = packets.get(0).getData();
		// Parsing the bytes back with RequestFunction compares the whole encoded message, nested
		// object and number included, rather than raw bytes.
		assertEquals(expected, new RequestFunction(data, 0, data.length).getMessage());

		// AMF0 bytes: string marker 2, 16 bit length, UTF-8; number marker 0 and a big-endian double
		byte[] cue = packets.get(1).getData();
		// "onCuePoint" has 10 characters, giving length bytes 0, 10; "cue1" gives 0, 4.
		assertArrayEquals(new byte[] {2, 0, 10, 'o', 'n', 'C', 'u', 'e', 'P', 'o', 'i', 'n', 't', 2, 0, 4, 'c', 'u', 'e', '1'}, cue);
		assertEquals(1200, packets.get(1).getAbsTimecode());
	}

	@Test
	public void livePlayStartSendsTheTimecodeOffsetAsANumber()
	{
		MediaStreamLive stream = new MediaStreamLive();
		stream.init(new MediaStreamMap(null), 1, new WMSProperties());
		Client client = new Client(1, "", "WIN 10,0,0,0");
		stream.setClient(client);
		stream.sendLivePlayStart(null, "myStream", 0, 1200);

		// the queued messages: stream begin, NetStream.Play.Reset, NetStream.Play.Start, |RtmpSampleAccess
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// removeAll drains the client's queue; index 2 is the Play.Start message in the order
		// listed above.
		client.getRespFunctions().removeAll().get(2).write(out, true, 0);
		byte[] data = out.toByteArray();
		// The first 12 written bytes precede the AMF body; element 3 of the decoded list is the
		// info object.
		AMFDataObj start = (AMFDataObj)new RequestFunction(data, 12, data.length - 12).getMessage().get(3);
		// The 1200 passed to sendLivePlayStart must come back as an AMF number item equal to
		// AMFDataItem(1200).
		assertEquals(new AMFDataItem(1200), ((Map<?, ?>)start.getValue()).get("timecodeOffset"));
	}
}
