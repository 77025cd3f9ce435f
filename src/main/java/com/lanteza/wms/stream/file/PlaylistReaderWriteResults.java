package com.lanteza.wms.stream.file;

// what a media reader's writePackets reports back (no member is read by its callers yet)
public class PlaylistReaderWriteResults
{
}
