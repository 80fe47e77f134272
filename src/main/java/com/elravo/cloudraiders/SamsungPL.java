/*
 * Pairs an SKU string with an mDevPL string, both set once by the constructor.
 */
package com.elravo.cloudraiders;

//-----------------------------------------------------------------------------------
public class SamsungPL
{
	
	public String mSKU;
	public String mDevPL;
	
	public SamsungPL(String theSKU, String theDevPL)
	{
		mSKU = theSKU;
		mDevPL = theDevPL;
	}//SKU
	
};
