/*
 * Fills the configuration array for card type 3. The application ID, read offset and byte count
 * are each stored as three bytes, lowest byte first, at indexes 0-2, 6-8 and 9-11. The key number,
 * authentication type and file number are single bytes at indexes 3-5. Every other byte stays 0xFF
 * from the constructor. Validation checks only the byte count.
 */
package com.zaldalio.multiiso.hid.cfg;

import com.zaldalio.helpers.Conversion;

/**
 * HID mode memory reading parameters for MIFARE DESFire tags.
 */
public class TagHidCfgParametersDesfire extends TagHidCfgParameters
{	
	private static final String NAME_DESFIRE = "MIFARE DESFire";
	
	@Override
	public boolean isValid()
	{
		int nNob = getNumberOfBytes();

		// The error text is cleared on each call, so messages from earlier checks do not pile up.
		szError = "";
		
		// setNumberOfBytes accepts 0 up to 0xFFFFFF, so the tighter 1..1024 limit is enforced only
		// here. Right after construction the count reads back as 0xFFFFFF, so the object stays
		// invalid until a count is set.
		if((nNob == 0) || (nNob > 1024))
			szError += "\nInvalid number of bytes! For this tag, the acceptable value is between 1 (0x01) and 1024 (0x400)";
		         
		return szError.equals("");
	}

	public TagHidCfgParametersDesfire()
	{
		byCardType = 3;
		szCardName = NAME_DESFIRE;
		
		// With every byte at 0xFF, getAid, getOffset and getNumberOfBytes each return 0xFFFFFF
		// until their setters are called.
		for(int n = 0; n < 17; n++)
			abyCardCfg[n] = (byte) 0xFF;
	}

	public void setAid(int nAid)
	{
		if((nAid >= 0) && (nAid <= 0x00FFFFFF))
		{
			// For example, 0x123456 is stored as index 0 = 0x56, index 1 = 0x34 and index 2 =
			// 0x12.
			abyCardCfg[2] = (byte) ((nAid >> 16) & 0xFF);
			abyCardCfg[1] = (byte) ((nAid >> 8) & 0xFF);
			abyCardCfg[0] = (byte) (nAid & 0xFF);
		}
		else
			throw new IllegalArgumentException("The application ID have to be a number between 0 and 16777215!");
	}

	public int getAid()
	{
		int nByH = Conversion.byteToIntUnsigned(abyCardCfg[2]);
		int nByM = Conversion.byteToIntUnsigned(abyCardCfg[1]);
		int nByL = Conversion.byteToIntUnsigned(abyCardCfg[0]);
		// Rebuilds the value with index 2 as the high byte and index 0 as the low byte, reversing
		// setAid.
		return (nByH << 16 | nByM << 8 | nByL);
	}

	public void setPiccKeyNo(byte byPiccKeyNo)
	{
		abyCardCfg[3] = byPiccKeyNo;
	}

	public byte getPiccKeyNo()
	{
		return abyCardCfg[3];
	}

	public void setAuthType(byte byAuthType)
	{
		abyCardCfg[4] = byAuthType;
	}

	public byte getAuthType()
	{
		return abyCardCfg[4];
	}

	public void setFileNo(byte byFileNo)
	{
		abyCardCfg[5] = byFileNo;
	}

	public byte getFileNo()
	{
		return abyCardCfg[5];
	}

	public void setOffset(int nOffset)
	{
		if((nOffset >= 0) && (nOffset <= 0x00FFFFFF))
		{
			abyCardCfg[8] = (byte) ((nOffset >> 16) & 0xFF); 
			abyCardCfg[7] = (byte) ((nOffset >> 8) & 0xFF);
			abyCardCfg[6] = (byte) (nOffset & 0xFF);
		}
		else
			throw new IllegalArgumentException("The offset have to be a number between 0 and 16777215!");
	}

	public int getOffset()
	{
		int nByH = Conversion.byteToIntUnsigned(abyCardCfg[8]);
		int nByM = Conversion.byteToIntUnsigned(abyCardCfg[7]);
		int nByL = Conversion.byteToIntUnsigned(abyCardCfg[6]);
		return (nByH << 16 | nByM << 8 | nByL);
	}

	public void setNumberOfBytes(int nLength)
	{
		if((nLength >= 0) && (nLength <= 0x00FFFFFF))
		{
			abyCardCfg[11] = (byte) ((nLength >> 16) & 0xFF); 
			abyCardCfg[10] = (byte) ((nLength >> 8) & 0xFF);
			abyCardCfg[9] = (byte) (nLength & 0xFF);
		}
		else
			throw new IllegalArgumentException("The number of bytes to read have to be a number between 0 and 16777215!");
	}

	public int getNumberOfBytes()
	{
		int nByH = Conversion.byteToIntUnsigned(abyCardCfg[11]);
		int nByM = Conversion.byteToIntUnsigned(abyCardCfg[10]);
		int nByL = Conversion.byteToIntUnsigned(abyCardCfg[9]);
		return (nByH << 16 | nByM << 8 | nByL);
	}	
}
