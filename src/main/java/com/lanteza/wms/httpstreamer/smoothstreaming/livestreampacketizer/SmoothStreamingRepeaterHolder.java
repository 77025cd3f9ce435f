/*
 * Converts one repeater event (fragment start, media packet added, fragment header set, fragment
 * end, fragment cleared, or a text message) to and from a binary form. serialize writes a
 * length-prefixed header block of fixed fields plus fields that depend on repeaterType, and hands
 * any bulk bytes (media payload or fragment header data) back separately in the data fields of the
 * result. deserialize expects those two parts back to back: the header block first, then the
 * payload up to len. Both directions catch, log and swallow exceptions, so a caller always gets an
 * object back, possibly only partly filled.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;

public class SmoothStreamingRepeaterHolder
{
    /**
     * Event codes stored in repeaterType; they choose which extra fields follow the fixed header
     * and whether a payload is attached.
     */
    public static final int REPEATER_STARTFRAGMENT = 1;
    public static final int REPEATER_ADDFRAGMENTMEDIAPACKET = 2;
    public static final int REPEATER_SETFRAGMENTHEADER = 3;
    public static final int REPEATER_ENDFRAGMENT = 4;
    public static final int REPEATER_CLEARFRAGMENT = 5;
    public static final int REPEATER_MSG = 100;
    
    /**
     * Written and read as a single byte, so only the low 8 bits survive a round trip.
     */
    private int type = 0;
    private int repeaterType = 0;
    /**
     * -1 marks a holder whose sequence and fragmentId were never set or never decoded.
     */
    private long sequence = -1;
    private long fragmentId = -1;
    private long startTime = 0;
    private String repeaterMessage = null;
    private long endTime = 0;
    private SmoothStreamingMediaPacket mediaPacket = null;
    private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
    private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
    private SmoothStreamingFragmentHeader fragmentHeader = null;
    
    /**
     * Builds a REPEATER_MSG holder; all other fields keep their defaults and are still written out
     * by serialize.
     */
    static public SmoothStreamingRepeaterHolder createRepeaterMessage(String message)
    {
        SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
        repeaterHolder.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_MSG);
        repeaterHolder.setRepeaterMessage(message);
        return repeaterHolder;
    }
    
    /**
     * Returns a holder with default field values if len is below 4 or the declared header length
     * runs past len. If decoding fails partway, the fields already assigned stay set.
     */
    static public SmoothStreamingRepeaterHolder deserialize(byte []data, int offset,int len)
    {
        SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
        try
        {
            if (len >= 4)
            {
                int cursor = 0;
                int mdataLen = BufferUtils.byteArrayToInt(data, offset+cursor,4);
                cursor += 4;
                
                // The length prefix counts only the bytes after itself, matching the h-4 written
                // by serialize; a prefix of 100 with len 90 fails here because 100 > 86.
                if (mdataLen > (len-cursor))
                {
                   WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error("SmoothStreamingRepeaterHolder.deserialize: Bad header size: "+mdataLen+":"+len);
                   return repeaterHolder;
                }

                // The stream is bounded to the header block, so reads of the fixed and per-type
                // fields cannot reach into the payload that follows.
                ByteArrayInputStream bain = new ByteArrayInputStream(data, offset+cursor, mdataLen);
                DataInputStream dain = new DataInputStream(bain);
                
                // payload data follows the header block
                cursor+=mdataLen;

                // The version byte is consumed to keep the stream aligned with the layout
                // serialize writes.
                byte mversion = dain.readByte();
                byte mtype = dain.readByte();

                repeaterHolder.type = mtype;
                
                // Fixed part after the length prefix is 27 bytes (version, type and repeaterType
                // bytes, then three longs); per-type fields follow.
                int repeaterType = dain.readByte();
                long sequence = dain.readLong();
                long fragmentId = dain.readLong();
                long startTime = dain.readLong();

                repeaterHolder.repeaterType = repeaterType;
                repeaterHolder.sequence = sequence;
                repeaterHolder.fragmentId = fragmentId;
                repeaterHolder.startTime = startTime;

                // A repeaterType matching no case leaves only the fixed fields set, so the
                // following payload is ignored.
                switch(repeaterType)
                {
                    case REPEATER_STARTFRAGMENT:
                       break;
                    case REPEATER_ADDFRAGMENTMEDIAPACKET:
                        SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
                        repeaterHolder.mediaPacket = mediaPacket;
                        mediaPacket.setTimecode(dain.readLong());
                        mediaPacket.setFrameType(dain.readByte());
                        mediaPacket.setType(dain.readByte());
                        
                        // The payload is everything from the end of the header block to len,
                        // wrapped as the packet's one fragment.
                        RTPPacketFragment srcFragment = new RTPPacketFragment(data, offset+cursor, len-cursor);
                        RTPPacketFragmentList fragmentList = mediaPacket.getFragmentList();
                        fragmentList.addPacketFragment(srcFragment);
                        break;
                    case REPEATER_SETFRAGMENTHEADER:
                        // Zero marks an absent audio info block, so mediaInfoAudio stays null; the
                        // video block below uses the same rule.
                        short alen = dain.readShort();
                        if (alen > 0)
                        {
                            byte []adata = new byte[alen];
                            dain.read(adata);
                            repeaterHolder.mediaInfoAudio = SmoothStreamingMediaInfoAudio.deserialize(adata, 0, adata.length);
                        }
                        short vlen = dain.readShort();
                        if (vlen > 0)
                        {
                            byte []vdata = new byte[vlen];
                            dain.read(vdata);
                            repeaterHolder.mediaInfoVideo = SmoothStreamingMediaInfoVideo.deserialize(vdata, 0, vdata.length);
                        }

                        repeaterHolder.fragmentHeader = new SmoothStreamingFragmentHeader();
                        // Whatever follows the header block becomes the fragment header data, even
                        // when it is empty.
                        srcFragment = new RTPPacketFragment(data, offset+cursor, len-cursor);
                        repeaterHolder.fragmentHeader.setHeaderData(srcFragment);
                        break;
                    case REPEATER_ENDFRAGMENT:
                        repeaterHolder.endTime = dain.readLong();
                        break;
                    case REPEATER_CLEARFRAGMENT:
                        break;
                    case REPEATER_MSG:
                        // readUTF takes the two-byte length prefix that writeUTF puts before the
                        // modified UTF-8 text.
                        repeaterHolder.repeaterMessage = dain.readUTF();                        
                        break;
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error("SmoothStreamingRepeaterHolder.deserialize: " + e.toString());
        }
        return repeaterHolder;
    }
    
    /**
     * The result holds two byte ranges: the header in header/hoffset/hlen and optional bulk bytes
     * in data/doffset/dlen. The receiver must place them back to back for deserialize to read
     * them. If an exception occurs, only timecode and type are set.
     */
    public SmoothStreamingRepeaterHolderSerialized serialize()
    {
        SmoothStreamingRepeaterHolderSerialized result = new SmoothStreamingRepeaterHolderSerialized();
        result.timecode = getTimecode();
        result.type = 9;
        try
        {
            ByteArrayOutputStream baout = new ByteArrayOutputStream(); 
            DataOutputStream dout = new DataOutputStream(baout);
            
            // placeholder for the header length, filled in below
            dout.writeInt(0);
            
            // Version 1 is always written; deserialize reads this byte but decodes every version
            // the same way.
            dout.writeByte(1);
            dout.writeByte(type);
            
            dout.writeByte(repeaterType);
            dout.writeLong(sequence);
            dout.writeLong(fragmentId);
            dout.writeLong(startTime);
            
            switch(repeaterType)
            {
                case REPEATER_STARTFRAGMENT:
                    break;
                case REPEATER_ADDFRAGMENTMEDIAPACKET:

                    // Requires mediaPacket to be set for this event type.
                    dout.writeLong(mediaPacket.getTimecode());
                    dout.writeByte(mediaPacket.getFrameType());
                    dout.writeByte(mediaPacket.getType());
                  
                    RTPPacketFragmentList fragmentList = mediaPacket.getFragmentList();
                    List<RTPPacketFragment> packetFragments = fragmentList.getFragments();
                    // With one fragment, its buffer range is passed through without copying.
                    if (packetFragments.size() == 1)
                    {
                        RTPPacketFragment fragment = packetFragments.get(0);
                        result.data = fragment.getBuffer();
                        result.doffset = fragment.getOffset();
                        result.dlen = fragment.getLen();
                    }
                    else if (packetFragments.size()>1)
                    {
                        byte ba[]  = new byte[fragmentList.size()];
                        int boffset = 0;
                        for(RTPPacketFragment fragment : packetFragments)
                        {
                            System.arraycopy(fragment.getBuffer(), fragment.getOffset(), ba, boffset, fragment.getLen());
                            boffset += fragment.getLen();
                            
                        }
                        result.data = ba;
                        result.doffset = 0;
                        result.dlen = ba.length;
                    }
                    break;
                case REPEATER_SETFRAGMENTHEADER:
                    byte []audioData = null;
                    byte []videoData = null;
                    
                    if (mediaInfoAudio != null)
                        audioData = mediaInfoAudio.serialize();
                    if (mediaInfoVideo != null)
                        videoData = mediaInfoVideo.serialize();
                    
                    // Each info block is written as a short length then its bytes; an absent block
                    // is written as length 0, which deserialize reads as null.
                    if (audioData != null)
                    {
                        dout.writeShort(audioData.length);
                        dout.write(audioData);
                    }
                    else
                    {
                        dout.writeShort(0);
                    }

                    if (videoData != null)
                    {
                        dout.writeShort(videoData.length);
                        dout.write(videoData);
                    }
                    else
                    {
                        dout.writeShort(0);
                    }

                    // Requires fragmentHeader to be set; header data of length 0 leaves the data
                    // fields unset.
                    RTPPacketFragment srcHeaderData = fragmentHeader.getHeaderData();
                    if (srcHeaderData.getLen() > 0)
                    {
                        result.data = srcHeaderData.getBuffer();
                        result.doffset = srcHeaderData.getOffset();
                        result.dlen = srcHeaderData.getLen();
                    }
                    break;
                case REPEATER_ENDFRAGMENT:

                    dout.writeLong(endTime);
                    break;
                case REPEATER_CLEARFRAGMENT:
                    break;
                case REPEATER_MSG:
                    
                    dout.writeUTF(repeaterMessage);                        
                    break;
            }

            byte []header = baout.toByteArray();
            int h = header.length;
            
            // Stores the block length without the prefix itself; for REPEATER_STARTFRAGMENT h is
            // 31, so 27 is stored.
            BufferUtils.intToByteArray(h-4, header, 0,4);

            result.header = header;
            result.hoffset = 0;
            result.hlen = h;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error("SmoothStreamingRepeaterHolder.serialize: " + e.toString());
            e.printStackTrace();
        }        
        
        return result;        
    }

    public int getRepeaterType()
    {
        return repeaterType;
    }

    public void setRepeaterType(int repeaterType)
    {
        this.repeaterType = repeaterType;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    /**
     * Integer division by 10000 truncates; a startTime of 50,000,000 gives 5000 and 9,999 gives 0.
     */
    public long getTimecode()
    {
        return startTime / 10000L;
    }
    
    public long getStartTime()
    {
        return startTime;
    }

    public void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }

    public long getEndTime()
    {
        return endTime;
    }

    public void setEndTime(long endTime)
    {
        this.endTime = endTime;
    }

    public SmoothStreamingMediaPacket getMediaPacket()
    {
        return mediaPacket;
    }

    public void setMediaPacket(SmoothStreamingMediaPacket mediaPacket)
    {
        this.mediaPacket = mediaPacket;
    }

    public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
    {
        return mediaInfoAudio;
    }

    public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
    {
        this.mediaInfoAudio = mediaInfoAudio;
    }

    public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
    {
        return mediaInfoVideo;
    }

    public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
    {
        this.mediaInfoVideo = mediaInfoVideo;
    }

    public SmoothStreamingFragmentHeader getFragmentHeader()
    {
        return fragmentHeader;
    }

    public void setFragmentHeader(SmoothStreamingFragmentHeader fragmentHeader)
    {
        this.fragmentHeader = fragmentHeader;
    }

    public long getSequence()
    {
        return sequence;
    }

    public void setSequence(long sequence)
    {
        this.sequence = sequence;
    }

    public long getFragmentId()
    {
        return fragmentId;
    }

    public void setFragmentId(long fragmentId)
    {
        this.fragmentId = fragmentId;
    }

	public String getRepeaterMessage() {
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage) {
		this.repeaterMessage = repeaterMessage;
	}
}
