/*
 * An RTSP authentication type that declares no methods.
 */
package com.lanteza.wms.authentication;

public interface IAuthenticateRTSP
{
}
