/*
 * Builds reader-specific command APDUs from fixed hex headers plus caller bytes, sends them over
 * T=1 through the inherited sendApduCommand and interprets the hex reply. The PIN and key loaders
 * copy fixed-length slices of their arguments into a preallocated array and accept only the exact
 * reply "9000", otherwise throwing CardException with the reply text. The query methods strip the
 * status word or slice fixed hex positions out of the reply. Every method is static and passes its
 * reader index straight to CardReader.
 */
package com.zaldalio.multiiso.hid.pcsc;

import com.zaldalio.helpers.Conversion;

import javax.smartcardio.CardException;

/**
 *
 * This class is used to manage the MultiIsoReader,
 * all available commands are sent from here.
 *
 */
public class MultiIsoReader extends CardReader {

	/**
	 * abyPin must hold at least 8 bytes or the copy throws ArrayIndexOutOfBoundsException; bytes
	 * past the eighth are ignored.
	 */
	public static boolean authenticateReader(byte[] abyPin, int nReaderIndex) throws CardException {
		byte[] abyAuthCmd = Conversion.hexStrToByteArr("FF0000000909");
		// 6 header bytes plus 8 PIN bytes make 14.
		byte[] abyApdu = new byte[14];
		int n;

		for (n = 0; n < 6; ++n)
			abyApdu[n] = abyAuthCmd[n];
		for (n = 0; n < 8; ++n)
			abyApdu[n + 6] = abyPin[n];

		String szResult = sendApduCommand(abyApdu, nReaderIndex);
		// An exact match is required, so a reply with data bytes before 9000 also counts as
		// failure.
		if (szResult.equals("9000"))
			return true;
		else
			throw new CardException("Error in reader authentication! Error: " + szResult);
	}

	public static boolean authenticateReader(String szPin, int nReaderIndex) throws CardException {
		// The string is checked before conversion, so a rejected PIN sends nothing to the reader.
		if (Conversion.isHexStrLen(szPin, 16)) {
			return authenticateReader(Conversion.hexStrToByteArr(szPin), nReaderIndex);
		}
		else
			throw new IllegalArgumentException("The PIN value should be a 8 byte hex string!");
	}

	public static boolean loadMifareKeys(byte byKeyNo, byte byKeyType, byte[] abyKey, int nReaderIndex) throws CardException {
		byte[] abyLoadCmd = Conversion.hexStrToByteArr("FF0000000A0700");
		// 7 header bytes, key number, key type and 6 key bytes make 15.
		byte[] abyApdu = new byte[15];
		int n;

		for (n = 0; n < 7; ++n)
			abyApdu[n] = abyLoadCmd[n];
		abyApdu[7] = byKeyNo;
		abyApdu[8] = byKeyType;
		for (n = 0; n < 6; ++n)
			abyApdu[n + 9] = abyKey[n];

		String szResult = sendApduCommand(abyApdu, nReaderIndex);
		if (szResult.equals("9000"))
			return true;
		else
			throw new CardException("Could not load Mifare keys! Error: " + szResult);
	}

	public static boolean loadDesfireKeys(byte byPcdKeyNo, byte[] abyAid, byte byPiccKeyNo, byte[] abyKey1, byte[] abyKey2, byte[] abyKey3, int nReaderIndex) throws CardException {
		byte[] abyLoadCmd = Conversion.hexStrToByteArr("FF0000001F0701");
		// 7 header bytes, PCD key number, 3 AID bytes, PICC key number and three 8-byte keys make
		// 36.
		byte[] abyApdu = new byte[36];
		int n;

		for (n = 0; n < 7; ++n)
			abyApdu[n] = abyLoadCmd[n];
		abyApdu[7] = byPcdKeyNo;
		// The AID is copied in reverse, so abyAid {01, 02, 03} is sent as 03 02 01.
		for (n = 0; n < 3; ++n)
			abyApdu[n + 8] = abyAid[2 - n];
		abyApdu[11] = byPiccKeyNo;
		for (n = 0; n < 8; ++n)
			abyApdu[n + 12] = abyKey1[n];
		for (n = 0; n < 8; ++n)
			abyApdu[n + 20] = abyKey2[n];
		for (n = 0; n < 8; ++n)
			abyApdu[n + 28] = abyKey3[n];

		String szResult = sendApduCommand(abyApdu, nReaderIndex);
		if (szResult.equals("9000"))
			return true;
		else
			throw new CardException("Could not load DESFire keys! Error: " + szResult);
	}

	public static boolean loadUlcKeys(byte[] abyKey1, byte[] abyKey2, int nReaderIndex) throws CardException {
		byte[] abyLoadCmd = Conversion.hexStrToByteArr("FF000000120704");
		// 7 header bytes plus two 8-byte keys make 23.
		byte[] abyApdu = new byte[23];
		int n;

		for (n = 0; n < 7; ++n)
			abyApdu[n] = abyLoadCmd[n];
		for (n = 0; n < 8; ++n)
			abyApdu[n + 7] = abyKey1[n];
		for (n = 0; n < 8; ++n)
			abyApdu[n + 15] = abyKey2[n];

		String szResult = sendApduCommand(abyApdu, nReaderIndex);
		if (szResult.equals("9000"))
			return true;
		else
			throw new CardException("Could not load MIFARE UL-C keys! Error: " + szResult);
	}

	public static String getHidConfig(int nReaderIndex) throws CardException {
		byte[] abyApdu = Conversion.hexStrToByteArr("FF000000011A");

		String szResult = sendApduCommand(abyApdu, nReaderIndex);
		// The last four hex characters are the status word, so "0102039000" yields "010203".
		if (szResult.endsWith("9000"))
			return szResult.substring(0, szResult.length() - 4);
		else
			throw new CardException("Could not load configuration data! Error: " + szResult);
	}

	public static boolean hasKeyboardInterface(int nReaderIndex) throws CardException {
		byte[] abyCmd = Conversion.hexStrToByteArr("FF0000000301600000");
		String szReply = sendApduCommand(abyCmd, nReaderIndex);
		// we are only interested in the bytes on positions 6 to 9; an error reply holds only its status
		if (szReply.length() < 20)
			return false;
		// Byte k sits at hex characters 2k and 2k+1, so bytes 6 to 9 are characters 12 to 19.
		szReply = szReply.substring(12, 20);
		if (szReply.equals("FA1F0C00") || szReply.equals("FA1F0100"))
			return true;

		return false;
	}

	public static int getFirmwareVersion(int nReaderIndex) throws CardException {
		byte[] abyCmd = Conversion.hexStrToByteArr("FF0000000301080000");
		String szReply = sendApduCommand(abyCmd, nReaderIndex);

		// Any other reply returns 0, so 0 means the version could not be read.
		if (szReply.startsWith("0800") && szReply.endsWith("9000")) {
			try {
				// Characters 8-9 hold byte 4 (minor) and 10-11 byte 5 (major), read as decimal;
				// minor "05" and major "01" give 105.
				String szMinor = szReply.substring(8, 10);
				String szMajor = szReply.substring(10, 12);
				int nVersion = Integer.parseInt(szMajor) * 100;
				nVersion += Integer.parseInt(szMinor);

				return nVersion;
			}
			catch (Exception oEx) {
				// A hex digit such as "0A" or a reply too short to slice, such as "08009000", ends
				// up here as a NumberFormatException.
				throw new NumberFormatException("Could not parse the reader response on firmware version: " + oEx.getMessage());
			}
		}

		return 0;
	}
}
