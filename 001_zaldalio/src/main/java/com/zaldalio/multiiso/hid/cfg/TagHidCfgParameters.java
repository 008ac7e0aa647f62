/*
 * Holds the 17-byte card configuration array, card type and card name shared by each card-specific
 * subclass. Subclasses fill the array and implement isValid, which also sets szError.
 * getParamBytes hands out the array only after isValid passes; otherwise it throws with the error
 * text.
 */
package com.zaldalio.multiiso.hid.cfg;

import java.io.Serializable;

public abstract class TagHidCfgParameters implements Serializable
{
	protected byte [] abyCardCfg = new byte[17];
	protected byte byCardType;
	protected String szError = "", szCardName = "";
	
	public abstract boolean isValid();
	
	public byte[] getParamBytes() throws Exception
	{
		if(isValid())
			return abyCardCfg;
		else
			throw new Exception(getError());
	}
	
	public byte getCardType()
	{
		return byCardType;
	}
	
	public String getError()
	{
		// isValid is re-run here so that szError matches the current array contents and not the
		// result of an earlier check.
		isValid();
		return szError;
	}
	
	public String getCardName()
	{
		return szCardName;
	}
	
	protected void setConfigurationArray(byte [] abyCfg)
	{
		// The array is copied only when its length is exactly 17; any other length throws.
		if(abyCfg.length == abyCardCfg.length)
		{
			for(int n = 0; n < abyCfg.length; n++)
				abyCardCfg[n] = abyCfg[n];
			
			return;
		}
		
		throw new IllegalArgumentException("Invalid array size! Should be " + abyCardCfg.length + ".");
	}
}
