/*
 * Pairs an SKU string with the text to display for it; the constructor sets both public fields.
 */
package com.elravo.cloudraiders;

//-----------------------------------------------------------------------------------
public class SamsungSKU
{
	
	public String mSKU;
	public String mDisplay;
	
	public SamsungSKU(String theSKU, String theDisplay)
	{
		mSKU = theSKU;
		mDisplay = theDisplay;
	}//SKU
	
};
