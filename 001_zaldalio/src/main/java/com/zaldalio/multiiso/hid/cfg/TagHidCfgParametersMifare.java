/*
 * Holds memory-reading parameters for MIFARE Ultralight, Ultralight C, Classic 1k and 4k and NTAG
 * 203 tags in the 17-byte parameter array. The block or page number is at index 0, the key number
 * at 1, the offset at 2 and a 16-bit byte count at 3 and 4. The constructor fixes the card type
 * code and name from the chosen variant, and isValid checks the stored values against per-variant
 * ranges, collecting a message for each failure.
 */
package com.zaldalio.multiiso.hid.cfg;

import com.zaldalio.helpers.Conversion;

/**
 * HID mode memory reading parameters for MIFARE and NTAG tags.
 */
public class TagHidCfgParametersMifare extends TagHidCfgParameters
{	
	private static final String NAME_MIFARE1K = "MIFARE Classic 1k";
	private static final String NAME_MIFARE4K = "MIFARE Classic 4k";
	private static final String NAME_MIFAREUL = "MIFARE Ultralight";
	private static final String NAME_NTAG203 = "NTAG 203";
	private static final String NAME_MIFAREULC = "MIFARE Ultralight C";
	
	public enum MifareType
	{
		/**
		 * Mifare Ultralight
		 */
		MIFAREUL,
		/**
		 * Mifare Classic 1k
		 */
		MIFARE1K,
		/**
		 * Mifare Classic 4k
		 */
		MIFARE4K,
		/**
		 * Mifare Ultralight C
		 */
		MIFAREULC,
		/**
		 * NTAG 203
		 */
		NTAG203
	}
	
	/**
	 * Selects which range table isValid applies, and is set once in the constructor.
	 */
	private MifareType enMifareType;
	
	@Override
	public boolean isValid()
	{
		// Block and offset are read unsigned, while the byte count is already an unsigned 16-bit
		// value from getNumberOfBytes.
		int nBlockNo = Conversion.byteToIntUnsigned(getBlockNumber());
		int nOffset = Conversion.byteToIntUnsigned(getOffset());
		int nNob = getNumberOfBytes();
                
		szError = "";
		
		// Messages accumulate, so a single call can report block, offset and count errors
		// together, and an empty string means valid.
		switch(enMifareType)
		{
			case MIFAREUL:
                            if(nBlockNo > 0x0F)
                                    szError += "\nInvalid page number! For this tag, it should be a value between 0 (0x00) and 15 (0x0F)";

                            if(nOffset >= 0x04)
                                    szError += "\nInvalid offset! For this tag, it should be a value between 0 (0x00) and 3 (0x03)";

			    if((nNob == 0) || (nNob > 0x30))
				szError += "\nInvalid number of bytes! For this tag, it should be a value between 1 (0x01) and 48 (0x30)";
			    
			    break;
			     
			// Example: block 64 fails here (limit 63), but offset 15 and 768 bytes both pass.
			case MIFARE1K:
                            if(nBlockNo > 0x3F)
                                    szError += "\nInvalid block number! For this tag, it should be a value between 0 (0x00) and 63 (0x3F)";

                            if(nOffset >= 0x10)
                                    szError += "\nInvalid offset! For this tag, it should be a value between 0 (0x00) and 15 (0x0F)";

			    if((nNob == 0) || (nNob > 768))
				szError += "\nInvalid number of bytes! For this tag, it should be a value between 1 (0x01) and 768 (0x300)";
			    
			    break;
			     
			case MIFARE4K:
                            if(nBlockNo > 0xFF)
                                    szError += "\nInvalid block number! For this tag, it should be a value between 0 (0x00) and 255 (0xFF)";

                            if(nOffset >= 0x10)
                                    szError += "\nInvalid offset! For this tag, it should be a value between 0 (0x00) and 15 (0x0F)";

			    if((nNob == 0) || (nNob > 3456))
				szError += "\nInvalid number of bytes! For this tag, it should be a value between 1 (0x01) and 3456 (0xD80)";
			    
			    break;
			     
			case MIFAREULC:
                            if(nBlockNo > 0x2B)
                                    szError += "\nInvalid page number! For this tag, it should be a value between 0 (0x00) and 43 (0x2B)";

                            if(nOffset >= 0x04)
                                    szError += "\nInvalid offset! For this tag, it should be a value between 0 (0x00) and 3 (0x03)";

			    if((nNob == 0) || (nNob > 144))
				szError += "\nInvalid number of bytes! For this tag, it should be a value between 1 (0x01) and 144 (0x90)";
			    
			    break;
			      
			case NTAG203:
			    if(nBlockNo > 0x2A)
				szError += "\nInvalid page number! For this tag, it should be a value between 0 (0x00) and 42 (0x2A)";
			    
			    if(nOffset >= 0x04)
				szError += "\nInvalid offset! For this tag, it should be a value between 0 (0x00) and 3 (0x03)";
			    
			    if((nNob == 0) || (nNob > 144))
				szError += "\nInvalid number of bytes! For this tag, it should be a value between 1 (0x01) and 144 (0x90)";
			    
			    break;
		}
	       
		return szError.equals("");
	}
	
	public TagHidCfgParametersMifare(MifareType enType)
	{
		enMifareType = enType;
		
		// 1k and 4k share code 1, and Ultralight and NTAG 203 share code 0, so the card type byte
		// alone does not tell these variants apart; only enMifareType does.
		switch(enType)
		{
		    case MIFAREUL:
			byCardType = 0;
			szCardName = NAME_MIFAREUL;
			break;
			
		    case MIFARE1K:
			byCardType = 1;
			szCardName = NAME_MIFARE1K;
			break;
			
		    case MIFARE4K:
			byCardType = 1;
			szCardName = NAME_MIFARE4K;
			break;
			
		    case MIFAREULC:
			byCardType = 2;
			szCardName = NAME_MIFAREULC;
			break;
			
		    case NTAG203:
			byCardType = 0;
			szCardName = NAME_NTAG203;
			break;
			 
		}
		 
		// Every parameter byte starts at 0xFF, including the byte count, which reads as 65535
		// until set.
		for(int n = 0; n < 17; n++)
			abyCardCfg[n] = (byte) 0xFF;
	}

	public MifareType getMifareType()
	{
	    return enMifareType;
	}
	 
	public void setNumberOfBytes(int nCount)
	{
		// Accepts 0 to 65535, the range two bytes can hold, and anything else throws and leaves
		// the array unchanged.
		if((nCount >= 0) && (nCount <= 0xFFFF))
		{
			// Stored low byte first: 768 (0x0300) gives index 3 = 0x00 and index 4 = 0x03.
			abyCardCfg[4] = (byte) (nCount >> 8);
			abyCardCfg[3] = (byte) (nCount & 0xFF);
		}
		else
			throw new IllegalArgumentException("The number of bytes to read have to be a value between 0 and 65535!");
	}

	public int getNumberOfBytes()
	{
		int nByH = Conversion.byteToIntUnsigned(abyCardCfg[4]);
		int nByL = Conversion.byteToIntUnsigned(abyCardCfg[3]);
		// Rebuilds the count from the two bytes, so index 4 = 0x0D and index 3 = 0x80 give 0xD80 =
		// 3456.
		return (nByH << 8 | nByL);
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
		abyCardCfg[2] = byOffset;
	}

	public byte getOffset()
	{
		return abyCardCfg[2];
	}
	 
	/**
	 * The key number sits at index 1, between the block number and the offset.
	 */
	public void setPcdKeyNo(byte byKeyNo)
	{
		abyCardCfg[1] = byKeyNo;
	}

	public byte getPcdKeyNo()
	{
		return abyCardCfg[1];
	}
}
