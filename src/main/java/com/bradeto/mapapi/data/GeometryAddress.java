package com.bradeto.mapapi.data;

/**
 * A geometry's address (its "adr"), such as a unit number, by which AddressGeomReference finds it.
 */
public class GeometryAddress
{
	private final String lookupKey;

	GeometryAddress(String lookupKey)
	{
		this.lookupKey = lookupKey;
	}

	public String getLookupKey()
	{
		return lookupKey;
	}
}
