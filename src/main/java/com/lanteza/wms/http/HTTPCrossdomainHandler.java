package com.lanteza.wms.http;

/**
 * The HTTP handler of cross domain policy files; the HTTP streamers log their client access policy events under
 * its name (they serve the file themselves).
 */
public class HTTPCrossdomainHandler
{
}
