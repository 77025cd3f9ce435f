package com.lanteza.wms.http;

/**
 * The adapter that hands HTTP requests to the HTTP streamers; the streamers log their request errors under its name
 * (com.lanteza.wms.server.Server does the handing in this server).
 */
public class HTTPRequestAdapter
{
}
