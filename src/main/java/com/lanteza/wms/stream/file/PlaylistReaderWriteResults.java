package com.lanteza.wms.stream.file;

// what a media reader's writePackets reports back
public class PlaylistReaderWriteResults
{
}
