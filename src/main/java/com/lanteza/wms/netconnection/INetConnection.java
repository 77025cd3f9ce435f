package com.lanteza.wms.netconnection;

/**
 * A connection a stream is tied to besides its client (none in this server: the field of MediaStream stays null).
 */
public interface INetConnection
{
}
