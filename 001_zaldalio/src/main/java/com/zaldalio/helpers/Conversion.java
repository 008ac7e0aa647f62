package com.zaldalio.helpers;

public class Conversion
{
	// Returns the bytes as one upper-case hex string without separators, e.g. "9000"
	public static String bytesToHex(byte[] abyBytes)
	{
		StringBuilder oSb = new StringBuilder();
		
		for(byte by : abyBytes)
			oSb.append(String.format("%02X", by));
		
		return oSb.toString();
	}
	
	// Converts a hex string to bytes; an odd number of digits is read with a leading 0
	public static byte[] hexStrToByteArr(String szHex)
	{
		if(szHex.length() % 2 != 0)
			szHex = "0" + szHex;
		
		byte[] abyBytes = new byte[szHex.length() / 2];
		
		for(int n = 0; n < abyBytes.length; n++)
			abyBytes[n] = (byte) Integer.parseInt(szHex.substring(2 * n, 2 * n + 2), 16);
		
		return abyBytes;
	}
	
	public static boolean isHexStr(String szHex)
	{
		return szHex != null && szHex.matches("[0-9A-Fa-f]+");
	}
	
	// nLength is the length in characters, e.g. 16 for 8 bytes
	public static boolean isHexStrLen(String szHex, int nLength)
	{
		return isHexStr(szHex) && szHex.length() == nLength;
	}
	
	public static int byteToIntUnsigned(byte by)
	{
		return by & 0xFF;
	}
}
