package com.lanteza.wms.stream;

/**
 * Supplies the metadata of a stream.
 */
public interface IMediaStreamMetaDataProvider
{
}
