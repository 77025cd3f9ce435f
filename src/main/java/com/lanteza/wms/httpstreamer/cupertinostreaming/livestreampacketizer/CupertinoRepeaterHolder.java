/*
 * Holds one message of a live packetizer's repeater stream and converts it to and from a binary
 * frame. Each constructor fixes the message kind (start, end, TS payload or reset),
 * createRepeaterMessage builds a text message, and setters fill in codec-info messages. serialize
 * writes a 2-byte length prefix, a version byte, the type, timecode, sequence and chunk id, then
 * fields that depend on the type. For TS messages the media bytes stay out of the header and are
 * reported separately. deserialize reads the same layout back and expects those payload bytes to
 * follow the header in the same buffer.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

public class CupertinoRepeaterHolder
{

    /**
     * Type codes travel as one byte. Each audio variant shares the layout of its non-audio
     * counterpart, and codes 7 to 10 have no constant and carry nothing beyond the common header.
     */
    public static final int REPEATER_START = 1;
    public static final int REPEATER_END = 2;
    public static final int REPEATER_TS = 3;
    public static final int REPEATER_RESET = 4;
    public static final int REPEATER_SETCODECINFOVIDEO = 5;
    public static final int REPEATER_SETCODECINFOAUDIO = 6;
    public static final int REPEATER_AUDIOSTART = 11;
    public static final int REPEATER_AUDIOEND = 12;
    public static final int REPEATER_AUDIOTS = 13;
    public static final int REPEATER_MSG = 100;
    private int chunkId = 0;
    private int streamMode = 0;
    private int videoCodec = 0;
    private int audioCodec = 0;
    private long timecode = 0L;
    private CupertinoTSHolder holder = null;
    private long sequence = 0L;
    private int repeaterType = 0;
    /**
     * The empty default matters because serialize passes this to writeUTF for start messages, and
     * writeUTF throws on null.
     */
    private String encUrl = "";
    /**
     * Null means no bytes: serialize then writes length 0, and deserialize leaves the field null
     * when it reads length 0.
     */
    private byte encRepeaterBytes[] = null;
    private String repeaterMessage = null;
    private MediaCodecInfoVideo codecInfoVideo = null;
    private MediaCodecInfoAudio codecInfoAudio = null;

    public CupertinoRepeaterHolder()
    {
    }

    /**
     * Builds a start message. Only start and audio-start messages serialize the stream mode,
     * codecs, URL and these bytes.
     */
    public CupertinoRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode, byte encRepeaterBytes[])
    {
        this.sequence = sequence;
        this.chunkId = chunkId;
        this.streamMode = streamMode;
        this.videoCodec = videoCodec;
        this.audioCodec = audioCodec;
        this.encUrl = encUrl;
        this.timecode = timecode;
        this.encRepeaterBytes = encRepeaterBytes;
        repeaterType = REPEATER_START;
    }

    public CupertinoRepeaterHolder(long sequence, int chunkId, long timecode)
    {
        this.sequence = sequence;
        this.chunkId = chunkId;
        this.timecode = timecode;
        repeaterType = REPEATER_END;
    }

    /**
     * Copies the timecode from the TS holder, so holder must not be null.
     */
    public CupertinoRepeaterHolder(long sequence, int chunkId, CupertinoTSHolder holder)
    {
        this.sequence = sequence;
        this.chunkId = chunkId;
        this.holder = holder;
        timecode = holder.getTimecode();
        repeaterType = REPEATER_TS;
    }

    /**
     * Builds a reset message. Chunk id and timecode stay 0, and nothing beyond the common header
     * is serialized.
     */
    public CupertinoRepeaterHolder(long sequence)
    {
        this.sequence = sequence;
        repeaterType = REPEATER_RESET;
    }

    /**
     * Returns null if any read throws. If len is below 4 or the header length does not fit, it
     * logs (for the size check only) and returns a blank holder whose type is 0.
     */
    public static CupertinoRepeaterHolder deserialize(byte data[], int offset, int len)
    {
        CupertinoRepeaterHolder ch = new CupertinoRepeaterHolder();
        try
        {
            if (len >= 4)
            {
                int pos = 0;
                // The first two bytes give the header length without counting themselves. A reset
                // frame has 1+1+8+8+4 = 22 header bytes, so it carries prefix 22 and is 24 bytes
                // long.
                int headerLen = BufferUtils.byteArrayToInt(data, offset + pos, 2);
                pos += 2;
                if (headerLen > len - pos)
                    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error("CupertinoRepeaterHolder.deserialize: Bad header size: " + headerLen + ":" + len);
                else
                {
                    // Bounding the stream to headerLen keeps type-specific reads from running into
                    // the payload. pos now marks where the payload begins.
                    ByteArrayInputStream bais = new ByteArrayInputStream(data, offset + pos, headerLen);
                    DataInputStream dais = new DataInputStream(bais);
                    pos += headerLen;
                    // format version byte, not used
                    dais.readByte();
                    // readByte is signed, which still covers every code used here, including 100.
                    ch.repeaterType = dais.readByte();
                    ch.timecode = dais.readLong();
                    ch.sequence = dais.readLong();
                    ch.chunkId = dais.readInt();
                    switch (ch.repeaterType)
                    {
                        case REPEATER_START:
                        case REPEATER_AUDIOSTART:
                            ch.streamMode = dais.readInt();
                            ch.videoCodec = dais.readInt();
                            ch.audioCodec = dais.readInt();
                            ch.encUrl = dais.readUTF();
                            int encLen = dais.readUnsignedShort();
                            if (encLen > 0)
                            {
                                ch.encRepeaterBytes = new byte[encLen];
                                dais.readFully(ch.encRepeaterBytes);
                            }
                            break;

                        case REPEATER_TS:
                        case REPEATER_AUDIOTS:
                            byte tstype = dais.readByte();
                            long timecode90 = dais.readLong();
                            int duration = dais.readInt();
                            byte codec = dais.readByte();
                            boolean iskey = dais.readByte() != 0;
                            // The payload is everything after the header in the caller's array.
                            // With len 100 and headerLen 40, pos is 42 and the payload is the 58
                            // bytes starting at offset+42.
                            ch.holder = new CupertinoTSHolder(tstype, codec, data, offset + pos, len - pos, ch.timecode, timecode90);
                            ch.holder.setKey(iskey);
                            ch.holder.setDuration(duration);
                            break;

                        case REPEATER_SETCODECINFOVIDEO:
                        {
                            ch.codecInfoVideo = new MediaCodecInfoVideo();
                            int serlen = dais.readInt();
                            if (serlen > 0)
                            {
                                // On this bounded stream, available() counts only the header bytes
                                // that remain. A larger claimed size throws here and is caught, so
                                // the method returns null.
                                if (serlen > dais.available())
                                    throw new EOFException("Bad codec info size: " + serlen + ":" + dais.available());
                                byte bts[] = new byte[serlen];
                                dais.read(bts);
                                ch.codecInfoVideo.deserialize(bts, 0, serlen);
                            }
                            break;
                        }

                        case REPEATER_SETCODECINFOAUDIO:
                        {
                            ch.codecInfoAudio = new MediaCodecInfoAudio();
                            int serlen = dais.readInt();
                            if (serlen > 0)
                            {
                                if (serlen > dais.available())
                                    throw new EOFException("Bad codec info size: " + serlen + ":" + dais.available());
                                byte bts[] = new byte[serlen];
                                dais.read(bts);
                                ch.codecInfoAudio.deserialize(bts, 0, serlen);
                            }
                            break;
                        }

                        case REPEATER_MSG:
                            ch.repeaterMessage = dais.readUTF();
                            break;

                        // These types have nothing beyond the common header, and unknown codes are
                        // accepted the same way.
                        case REPEATER_END:
                        case REPEATER_RESET:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case REPEATER_AUDIOEND:
                        default:
                            //Do nothing
                            break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Covers EOFException from a header shorter than its type needs, among other failures.
            // Unlike the size check above, this path returns null.
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error("CupertinoRepeaterHolder.deserialize: " + e.toString());
            ch = null;
        }
        return ch;
    }

    public static CupertinoRepeaterHolder createRepeaterMessage(String repeaterMessage)
    {
        CupertinoRepeaterHolder ch = new CupertinoRepeaterHolder();
        ch.setRepeaterType(REPEATER_MSG);
        ch.setRepeaterMessage(repeaterMessage);
        return ch;
    }

    /**
     * On an exception it logs and returns the object with only timecode and type set, so callers
     * cannot tell failure from the return value alone.
     */
    public CupertinoRepeaterHolderSerialized serialize()
    {
        CupertinoRepeaterHolderSerialized chs = new CupertinoRepeaterHolderSerialized();
        chs.timecode = timecode;
        // Start, TS and end messages and their audio variants overwrite this with 9. Reset,
        // codec-info and text messages keep their own code.
        chs.type = repeaterType;
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream daos = new DataOutputStream(baos);
            // Placeholder for the length prefix, which is patched once the full size is known.
            daos.writeShort(0);
            // Version byte. deserialize reads it and ignores it.
            daos.writeByte(2);
            daos.writeByte(repeaterType);
            daos.writeLong(timecode);
            daos.writeLong(sequence);
            daos.writeInt(chunkId);
            switch (repeaterType)
            {
                case REPEATER_START:
                case REPEATER_AUDIOSTART:
                    chs.type = 9;
                    daos.writeInt(streamMode);
                    daos.writeInt(videoCodec);
                    daos.writeInt(audioCodec);
                    daos.writeUTF(encUrl);
                    if (encRepeaterBytes != null)
                    {
                        // Written as 16 bits to match readUnsignedShort on the reading side.
                        daos.writeShort(encRepeaterBytes.length);
                        daos.write(encRepeaterBytes);
                    } else
                    {
                        daos.writeShort(0);
                    }
                    break;

                case REPEATER_TS:
                case REPEATER_AUDIOTS:
                    chs.type = 9;
                    // TS types require a non-null holder here.
                    daos.writeByte(holder.getType());
                    daos.writeLong(holder.getTimecode90());
                    daos.writeInt(holder.getDuration());
                    daos.writeByte(holder.getCodec());
                    daos.writeByte(holder.isKey() ? 1 : 0);
                    // The media bytes are not copied into the header. The caller gets the block
                    // and its range and must send them right after the header, because deserialize
                    // takes everything after the header as payload.
                    chs.data = holder.getBlock();
                    chs.doffset = holder.getOffset();
                    chs.dlen = holder.getLen();
                    break;

                case REPEATER_SETCODECINFOVIDEO:
                    if (codecInfoVideo != null)
                    {
                        // The size goes first as an int, matching the readInt and availability
                        // check in deserialize. Null info writes size 0, which deserialize reads
                        // back as an empty info object.
                        int serlen = codecInfoVideo.getSerializeSize();
                        daos.writeInt(serlen);
                        byte bts[] = new byte[serlen];
                        codecInfoVideo.serialize(bts, 0);
                        daos.write(bts);
                    } else
                    {
                        daos.writeInt(0);
                    }
                    break;

                case REPEATER_SETCODECINFOAUDIO:
                    if (codecInfoAudio != null)
                    {
                        int serlen = codecInfoAudio.getSerializeSize();
                        daos.writeInt(serlen);
                        byte bts[] = new byte[serlen];
                        codecInfoAudio.serialize(bts, 0);
                        daos.write(bts);
                    } else
                    {
                        daos.writeInt(0);
                    }
                    break;

                case REPEATER_MSG:
                    // writeUTF throws on a null message. The exception is caught below, and the
                    // returned object then has no header.
                    daos.writeUTF(repeaterMessage);
                    break;

                case REPEATER_END:
                case REPEATER_AUDIOEND:
                    chs.type = 9;
                    //Do nothing
                    break;

                case REPEATER_RESET:
                case 7:
                case 8:
                case 9:
                case 10:
                default:
                    //Do nothing
                    break;
            }
            // An end frame is 2+1+1+8+8+4 = 24 bytes, so the prefix becomes 22.
            byte ba[] = baos.toByteArray();
            int length = ba.length;
            // header size excludes the 2-byte length prefix itself
            BufferUtils.intToByteArray(length - 2, ba, 0, 2);
            chs.header = ba;
            chs.hoffset = 0;
            chs.hlen = length;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error("CupertinoRepeaterHolder.serialize: " + e.toString());
        }
        return chs;
    }

    public int getChunkId()
    {
        return chunkId;
    }

    public void setChunkId(int chunkId)
    {
        this.chunkId = chunkId;
    }

    public int getStreamMode()
    {
        return streamMode;
    }

    public void setStreamMode(int streamMode)
    {
        this.streamMode = streamMode;
    }

    public int getVideoCodec()
    {
        return videoCodec;
    }

    public void setVideoCodec(int videoCodec)
    {
        this.videoCodec = videoCodec;
    }

    public int getAudioCodec()
    {
        return audioCodec;
    }

    public void setAudioCodec(int audioCodec)
    {
        this.audioCodec = audioCodec;
    }

    public long getTimecode()
    {
        return timecode;
    }

    public void setTimecode(long timecode)
    {
        this.timecode = timecode;
    }

    public CupertinoTSHolder getHolder()
    {
        return holder;
    }

    public void setHolder(CupertinoTSHolder holder)
    {
        this.holder = holder;
    }

    public long getSequence()
    {
        return sequence;
    }

    public void setSequence(long sequence)
    {
        this.sequence = sequence;
    }

    public int getRepeaterType()
    {
        return repeaterType;
    }

    public void setRepeaterType(int repeaterType)
    {
        this.repeaterType = repeaterType;
    }

    public String getEncUrl()
    {
        return encUrl;
    }

    public void setEncUrl(String encUrl)
    {
        this.encUrl = encUrl;
    }

    public byte[] getEncRepeaterBytes()
    {
        return encRepeaterBytes;
    }

    public void setEncRepeaterBytes(byte[] encRepeaterBytes)
    {
        this.encRepeaterBytes = encRepeaterBytes;
    }

    public String getRepeaterMessage()
    {
        return repeaterMessage;
    }

    public void setRepeaterMessage(String repeaterMessage)
    {
        this.repeaterMessage = repeaterMessage;
    }

    /**
     * Both description getters return null regardless of the codec fields.
     */
    public String getAudioCodecDescription()
    {
        return null;
    }

    public String getVideoCodecDescription()
    {
        return null;
    }

    public MediaCodecInfoAudio getCodecInfoAudio()
    {
        return codecInfoAudio;
    }

    public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
    {
        this.codecInfoAudio = codecInfoAudio;
    }

    public MediaCodecInfoVideo getCodecInfoVideo()
    {
        return codecInfoVideo;
    }

    public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
    {
        this.codecInfoVideo = codecInfoVideo;
    }

}
