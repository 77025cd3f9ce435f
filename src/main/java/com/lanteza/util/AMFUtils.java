package com.lanteza.util;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;

/**
 * Turns plain Java values into AMF values.
 */
public class AMFUtils
{
	/**
	 * Converts call parameters: AMFData stays, numbers, booleans and strings become AMFDataItems, null becomes AMF null,
	 * anything else its string form.
	 */
	public static AMFData[] convertParams(Object[] params)
	{
		if (params == null)
			return null;

		AMFData[] ret = new AMFData[params.length];
		for (int i = 0; i < params.length; i++)
		{
			Object param = params[i];
			if (param instanceof AMFData)
				ret[i] = (AMFData)param;
			else if (param == null)
				ret[i] = new AMFDataItem();
			else if (param instanceof Number)
				ret[i] = new AMFDataItem(((Number)param).doubleValue());
			else if (param instanceof Boolean)
				ret[i] = new AMFDataItem(((Boolean)param).booleanValue());
			else
				ret[i] = new AMFDataItem(param.toString());
		}
		return ret;
	}
}
