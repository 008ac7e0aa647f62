/*
 * Holds ISO15693 memory-reading parameters as card type 6. Block number, offset and byte count sit
 * at indices 0, 1 and 2 of the 17-byte parameter array and are checked against fixed ranges.
 */
package com.zaldalio.multiiso.hid.cfg;

import com.zaldalio.helpers.Conversion;

/**
 * HID mode memory reading parameters for ISO15693 tags.
 */
public class TagHidCfgParametersIso15693 extends TagHidCfgParameters
{
	private static final String NAME_ISO15693 = "ISO15693";
	
	public TagHidCfgParametersIso15693()
	{
		byCardType = 6;
		szCardName = NAME_ISO15693;
		
		// Unused parameter bytes stay 0xFF.
		for(int n = 0; n < 17; n++)
			abyCardCfg[n] = (byte) 0xFF;
	}
	
		public void setNumberOfBytes(byte byNob)
	{
		abyCardCfg[2] = byNob;
	}

	public byte getNumberOfBytes()
	{
		return abyCardCfg[2];
	}

	public void setBlockNumber(byte byBlock)
	{
		abyCardCfg[0] = byBlock;
	}

	public byte getBlockNumber()
	{
		return abyCardCfg[0];
	}

	public void setOffset(byte byOffset)
	{
		abyCardCfg[1] = byOffset;
	}

	public byte getOffset()
	{
		return abyCardCfg[1];
	}
	
	@Override
	public boolean isValid()
	{
		
		// Block and offset are read unsigned, so 0x80 counts as 128 rather than negative.
		int nBlockNo = Conversion.byteToIntUnsigned(getBlockNumber());
		int nOffset = Conversion.byteToIntUnsigned(getOffset());
		int nNob = getNumberOfBytes();
		
		// Cleared on each call so messages from an earlier check do not pile up, and each failed
		// range test appends one newline-prefixed line.
		szError = "";
		
		if(nBlockNo > 63)
			szError += "\nInvalid block number! For this tag, it should be a value between 0 (0x00) and 63 (0x3F)";
		
		if(nOffset >= 4)
			szError += "\nInvalid offset! For this tag, it should be a value between 0 (0x00) and 3 (0x03)";
		
		if((nNob == 0) || (nNob > 255))
			szError += "\nInvalid number of bytes! For this tag, it should be a value between 1 (0x01) and 255 (0xFF)";
		
		return szError.equals("");
	}
}
