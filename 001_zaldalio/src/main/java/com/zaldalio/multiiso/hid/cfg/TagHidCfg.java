package com.zaldalio.multiiso.hid.cfg;

import com.zaldalio.helpers.Conversion;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class TagHidCfg implements Serializable
{
// <editor-fold defaultstate="collapsed" desc="Definitions">
    
	private static final byte[] abyApduCmd = {(byte) 0xFF, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x17, (byte) 0x19};
	
	protected byte byMode = 0x00;
	
	/**
	 * Option bits. The low nibble holds 0x01 ASCII, 0x02 delimiter and 0x04 reverse UID. The high
	 * nibble holds their _LF counterparts 0x10, 0x20 and 0x40, plus 0x80 for LF decimal mode.
	 * Every bit starts set.
	 */
	private byte byMiscCfg = (byte) 0xFF;
	private byte byDelimiter = 0x0A;
	private byte byCharacterDelay = (byte) 0xFF;
	
	private String szError = "";

// </editor-fold>

// <editor-fold defaultstate="collapsed" desc="Public members">
        
    // TODO Make this OOP compatible!
	public byte byDelimiter_LF = 0x0A;
	public byte byCharacterDelay_LF = (byte) 0xFF;
	
	public byte enMode_LF;
	
	/**
	 * A size of 36 adds the LF bytes at 28 to 30. Any other value makes getCommand stop after byte
	 * 27.
	 */
	public byte byCfgSize = 36;
	 
// </editor-fold>
        
// <editor-fold defaultstate="collapsed" desc="Accessors">
    
    public TagHidCfgParameters getMemoryReadingParameters()
	{
		return oMemParams;
	}

	public HidMode getHidMode()
	{
		return enMode;
	}
	
	public byte getDelimiter()
	{
		return byDelimiter;
	}
	
	public byte getDelimiter_LF()
	{
		return byDelimiter_LF;
	}

	public void setDelimiter(byte byDelimiter)
	{
		this.byDelimiter = byDelimiter;
	}
	
	public byte getCharacterDelay()
	{
		return byCharacterDelay;
	}

	public void setCharacterDelay(byte byCharacterDelay)
	{
		this.byCharacterDelay = byCharacterDelay;
	}
	
	protected void setOptionByte(byte byOption)
	{
		byMiscCfg = byOption;
	}
	
	public byte[] getReaderKey()
	{
		return abyReaderKey;
	}

	public void setReaderKey(byte[] abyReaderKey) 
	{
		this.abyReaderKey = abyReaderKey;
	}

// </editor-fold>
    
// <editor-fold defaultstate="collapsed" desc="Members">
    private HidMode enMode;
	private TagHidCfgParameters oMemParams;
	
	private byte[] abyReaderKey = {};
	
// </editor-fold>

// <editor-fold defaultstate="collapsed" desc="Constructors">
    
    public TagHidCfg()
	{
		this(HidMode.HID_MODE_OFF, null);
	}
	
	public TagHidCfg(HidMode enMode)
	{
		this(enMode, null);
	}
	
	/**
	 * HID_MODE_MEM requires oParams and stores it. Other modes ignore oParams, so getCommand fills
	 * the parameter span with 0xFF. A null mode throws NullPointerException at the switch.
	 */
	public TagHidCfg(HidMode enMode, TagHidCfgParameters oParams)
	{
		this.enMode = enMode;
		switch(enMode)
		{
			case HID_MODE_UID:
				byMode = 0x00;
				break;
			
			case HID_MODE_MEM:
				if(oParams == null)
					throw new RuntimeException("You need to provide parameters for this mode!");
				oMemParams = oParams;
				byMode = 0x01;
				break;
				
			case HID_MODE_OFF:
				byMode = (byte) 0xFF;
				break;
			
			default:
				throw new IllegalArgumentException("Unknown mode selected!");
		}
	}

// </editor-fold>

// <editor-fold defaultstate="collapsed" desc="Definitions">
	public enum HidMode
	{
		HID_MODE_UID,
		HID_MODE_OFF,
		HID_MODE_MEM
	}
	
// </editor-fold>
	
// <editor-fold defaultstate="collapsed" desc="Public methods">
	
	public boolean isValid()
	{
		if(oMemParams != null)
		{
			return oMemParams.isValid();
		}
		
		return true;
	}
	
	/**
	 * Command layout: bytes 0-5 come from abyApduCmd, 6 is the mode, 7 the card type and 8 onward
	 * the parameters. Then 25 is options, 26 delimiter and 27 character delay. Bytes 28-30 hold
	 * the LF settings when the size is 36. Bytes never written stay zero. Throws if the memory
	 * parameters fail validation.
	 */
	public byte[] getCommand() throws Exception
	{
		int n = 0;
		byte [] abyCommand = new byte[byCfgSize];
	 
		for(n = 0; n < 6; n++)
			abyCommand[n] = abyApduCmd[n];
	 
		abyCommand[6] = byMode;
						
		if(oMemParams != null)
		{
			n = 8;
			abyCommand[7] = oMemParams.getCardType();
	 
			for(byte by : oMemParams.getParamBytes())
			{
				abyCommand[n++] = by;
			}
		}
		else
		{
			abyCommand[7] = (byte) 0xFF;
			// This fills the same span, 8 to 24, that the parameter bytes start in. Both branches
			// leave byte 25 onward to the fields below.
			for(n = 8; n < 25; n++)
				abyCommand[n] = (byte) 0xFF;
		}
	 
		abyCommand[25] = byMiscCfg;
		abyCommand[26] = byDelimiter;
		abyCommand[27] = byCharacterDelay;

		if(byCfgSize == 36)
		{
				abyCommand[28] = byDelimiter_LF;
				abyCommand[29] = byCharacterDelay_LF;
				abyCommand[30] = enMode_LF;
				// Byte 4 grows by 8, the difference between the 36- and 28-byte sizes. Only the
				// copy changes, so abyApduCmd keeps its values for the next call.
				abyCommand[4] += 8;
		}
	
		if(isValid())
	    {
			return abyCommand;
		}
		else
			throw new Exception("Configuration invalid: " + szError);
	}

	public String getCommandStr() throws Exception
	{
	    return Conversion.bytesToHex(getCommand());
	}

    /**
     * Enable reverse UID.
     *
     * @param bEnable TRUE if reverse UID mode is to be enabled, false if disabled.
     */
    public void setReverseUID(boolean bEnable)
	{
		if(bEnable)
			byMiscCfg |= 0x04;
		else
			byMiscCfg &= ~0x04;
	}

    /**
     * Enable reverse UID.
     *
     * @param bEnable TRUE if reverse UID mode is to be enabled, false if disabled.
     */
	public void setReverseUID_LF(boolean bEnable)
	{
		if(bEnable)
			byMiscCfg |= 0x40;
		else
			byMiscCfg &= ~0x40;
	}

    /**
     * Is reverse UID enabled?
     *
     * @return true if reverse UID is enabled. false if it is not.
     */
    public boolean isReverseUIDEnabled()
	{
		return (byMiscCfg & 0x04) != 0;
	}

    /**
     * Is reverse UID enabled?
     *
     * @return true if reverse UID is enabled. false if it is not.
     */
	public boolean isReverseUIDEnabled_LF()
	{
		return (byMiscCfg & 0x40) != 0;
	}
	
	/**
	* Enable delimiter between the UID bytes.
	*
	* @param bEnable TRUE if delimiter is to be enabled, false if disabled.
	*/
	public void enableDelimiter(boolean bEnable)
	{
		if(bEnable)
			byMiscCfg |= 0x02;
		else
			byMiscCfg &= ~0x02;
	}
	 
	/**
	* Is delimiter enabled between the UID bytes?
	*
	* @return  true if delimiter is enabled. false if it is not.
	*/
	public boolean isDelimiterEnabled()
	{
		return (byMiscCfg & 0x02) != 0;
	}
	
	/**
	* Enable delimiter between the UID bytes.
	*
	* @param bEnable TRUE if delimiter is to be enabled, false if disabled.
	*/
	public void enableDelimiter_LF(boolean bEnable)
	{
		if(bEnable)
			byMiscCfg |= 0x20;
		else
			byMiscCfg &= ~0x20;
	}
	
	/**
	* Is delimiter enabled between the UID bytes?
	*
	* @return  true if delimiter is enabled. false if it is not.
	*/
	public boolean isDelimiterEnabled_LF()
	{
		return (byMiscCfg & 0x20) != 0;
	}
	
	/**
	* Enable ascii mode.
	*
	* @param bEnable TRUE if ascii mode is to be enabled, false if disabled.
	*/
	public void enableAsciiMode(boolean bEnable)
	{
		if(bEnable)
			byMiscCfg |= 0x01;
		else
			byMiscCfg &= ~0x01;
	}
	
	/**
	* Is ascii mode enabled?
	*
	* @return  true if ascii mode is enabled. false if it is not.
	*/
	public boolean isAsciiModeEnabled()
	{
		return (byMiscCfg & 0x01) != 0;
	}
	
	/**
	* Enable ascii mode.
	*
	* @param bEnable TRUE if ascii mode is to be enabled, false if disabled.
	*/
	public void enableAsciiMode_LF(boolean bEnable)
	{
		if(bEnable)
			byMiscCfg |= 0x10;
		else
			byMiscCfg &= ~0x10;
	}
	
	/**
	* Is ascii mode enabled?
	*
	* @return  true if ascii mode is enabled. false if it is not.
	*/
	public boolean isAsciiModeEnabled_LF()
	{
		return (byMiscCfg & 0x10) != 0;
	}
	
	/**
	* Enable decimal mode.
	*
	* @param bEnable TRUE if decimal mode is to be enabled, false if disabled.
	*/
	
	public void enableDecimalMode_LF(boolean bEnable)
	{
		if(bEnable)
			byMiscCfg|= 0x80;
		else
			byMiscCfg&= 0x7F;
	}
	
	/**
	* Is decimal mode enabled?
	*
	* @return  true if decimal mode is enabled. false if it is not.
	*/
	public boolean isDecimalModeEnabled_LF()
	{
		return (byMiscCfg&0x80) != 0;
	}
// </editor-fold>

// <editor-fold defaultstate="collapsed" desc="Serialization">
	public void serialize(String szFilename) throws IOException
	{
	    ObjectOutputStream oObjectStream = null;

	    File oFile = new File(szFilename);
	
	    try {
	        FileOutputStream oFileStream = new FileOutputStream(oFile);
	        oObjectStream = new ObjectOutputStream(oFileStream);

	        oObjectStream.writeObject(this);
	    }
	    catch(IOException ex)
	    {
	        throw new IOException("Serialization error! Can't write configuration to file " + szFilename + ": " + ex.getMessage());
	    }
	    finally
	    {
	        if(oObjectStream != null)
	        {
                oObjectStream.close();
	        }
	    }
	}
	
    public static TagHidCfg deserialize(String szFilename) throws IOException
    {
        ObjectInputStream oObjectStream = null;
        FileInputStream oFileStream = null;

        File oFile = new File(szFilename);
        TagHidCfg oCfg = null;

        try
		{
			oFileStream = new FileInputStream(oFile);
            // Every class named in the stream must pass isConfigurationClass before it is loaded.
            // Any other class aborts reading with InvalidClassException, which surfaces as
            // IOException.
            oObjectStream = new ObjectInputStream(oFileStream)
            {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass oDesc) throws IOException, ClassNotFoundException
                {
                    if(!isConfigurationClass(oDesc.getName()))
                        throw new InvalidClassException(oDesc.getName(), "Unexpected class in configuration file");
                    return super.resolveClass(oDesc);
                }
            };
            oCfg = (TagHidCfg) oObjectStream.readObject();
        }
		catch(IOException ex)
		{
            throw new IOException("Error reading configuration. Please check format. Error: " + ex.getMessage());

        }
		catch(ClassNotFoundException ex)
		{
            throw new IOException("Invalid file format: " + ex.getMessage());
        }
		finally
        {
            // Closing the object stream also closes the file stream. The file stream is closed on
            // its own only when the ObjectInputStream constructor failed, for example on a bad
            // stream header.
            if(oObjectStream != null)
            {
                oObjectStream.close();
            }
            else if(oFileStream != null)
            {
                oFileStream.close();
            }
        }

        return oCfg;
    }

    /**
     * Accepts classes in this package or below. The prefix keeps its trailing dot, so nested types
     * such as TagHidCfg$HidMode match. Also accepts java.lang.Enum, java.lang.String and "[B", the
     * JVM name for byte[].
     */
    private static boolean isConfigurationClass(String szName)
    {
        String szCfgName = TagHidCfg.class.getName();
        String szPackagePrefix = szCfgName.substring(0, szCfgName.lastIndexOf('.') + 1);

        return szName.startsWith(szPackagePrefix)
            || szName.equals("java.lang.Enum")
            || szName.equals("java.lang.String")
            || szName.equals("[B");
    }
// </editor-fold>

}
