package com.bradeto.mapapi.data;

/**
 * A geometry named by its address's lookup key.
 */
public class AddressGeomReference extends GeomReference
{
	private final String addressKey;

	public AddressGeomReference(String addressKey)
	{
		this.addressKey = addressKey;
	}

	public String getAddressKey()
	{
		return addressKey;
	}
}
