package com.zaldalio.multiiso.hid.pcsc;

import com.zaldalio.helpers.Conversion;

import javax.smartcardio.CardException;

/**
 * Simple actions for HID MultiIso reader based on extensions to PCSC
 *
 */
public class MultiIsoReader extends CardReader {
  /**
   * Authenticate the reader with a PIN
   *
   * @param abyPin The PIN as byte array
   * @param nReaderIndex The index of the HID reader
   * @return Success/failure of PIN load operation
   * @throws CardException if the reader rejects the command
   */
  public static boolean authenticateReader(byte[] abyPin, int nReaderIndex) throws CardException {
    byte[] abyAuthCmd = Conversion.hexStrToByteArr("FF0000000909");
    // A 6-byte header is followed by the first 8 PIN bytes. A shorter PIN array throws
    // ArrayIndexOutOfBoundsException, and any bytes after the eighth are ignored.
    byte[] abyApdu = new byte[14];
    int n;
    for (n = 0; n < 6; n++) {
      abyApdu[n] = abyAuthCmd[n];
    }
    for (n = 0; n < 8; n++) {
      abyApdu[n + 6] = abyPin[n];
    }
    String szResult = sendApduCommand(abyApdu, nReaderIndex);
    // The whole response must be exactly the status 9000, so a reply carrying any data bytes
    // counts as failure. Failure throws rather than returning false.
    if (szResult.equals("9000")) {
      return true;
    } else {
      throw new CardException("Error in reader authentication! Error: " + szResult);
    }
  }

  /**
   * Authenticate the reader with a PIN
   *
   * @param szPin The PIN as 16 character hex string
   * @param nReaderIndex The index of the HID reader
   * @return Success/failure of PIN load operation
   * @throws CardException if the reader rejects the command
   */
  public static boolean authenticateReader(String szPin, int nReaderIndex) throws CardException {
    // Only a 16-character hex string, which is 8 bytes, gets through.
    if (Conversion.isHexStrLen(szPin, 16)) {
      return authenticateReader(Conversion.hexStrToByteArr(szPin), nReaderIndex);
    } else {
      throw new IllegalArgumentException("The PIN value should be a 8 byte hex string!");
    }
  }

  /**
   * Load MIFARE Classic multiiso keys from host
   *
   * @param byKeyNo The key to load
   * @param byKeyType Whether this key is a Key A or Key B
   * @param abyKey The 6 byte key value to load
   * @param nReaderIndex The index of the HID reader
   * @return Success/failure of key load operation
   * @throws CardException if the reader rejects the command
   */
  public static boolean loadMifareKeys(byte byKeyNo, byte byKeyType, byte[] abyKey, int nReaderIndex) throws CardException {
    byte[] abyLoadCmd = Conversion.hexStrToByteArr("FF0000000A0700");
    // Layout is a 7-byte header, key number at 7, key type at 8 and the 6 key bytes at 9 to 14,
    // for 15 bytes.
    byte[] abyApdu = new byte[15];
    int n;
    for (n = 0; n < 7; n++) {
      abyApdu[n] = abyLoadCmd[n];
    }
    abyApdu[7] = byKeyNo;
    abyApdu[8] = byKeyType;
    for (n = 0; n < 6; n++) {
      abyApdu[n + 9] = abyKey[n];
    }
    String szResult = sendApduCommand(abyApdu, nReaderIndex);
    if (szResult.equals("9000")) {
      return true;
    } else {
      throw new CardException("Could not load Mifare keys! Error: " + szResult);
    }
  }

  /**
   * Load MIFARE DESFire multiiso key set from the host
   *
   * @param byPcdKeyNo Key number to load
   * @param abyAid The AID (3-byte) for which the PICC Master key set will be
   * used
   * @param byPiccKeyNo The key to use for authentication before writing changes
   * (Key 0x00 is the master key by default)
   * @param abyKey1 8-byte value of first DES/2K3DES key
   * @param abyKey2 8-byte value of second DES/2K3DES key
   * @param abyKey3 8-byte value of third DES/2K3DES key
   * @param nReaderIndex The index of the HID reader
   * @return Success/failure of key loading operation
   * @throws CardException if the reader rejects the command
   */
  public static boolean loadDesfireKeys(byte byPcdKeyNo, byte[] abyAid, byte byPiccKeyNo, byte[] abyKey1, byte[] abyKey2, byte[] abyKey3, int nReaderIndex) throws CardException {
    byte[] abyLoadCmd = Conversion.hexStrToByteArr("FF0000001F0701");
    // Layout is a 7-byte header, PCD key number at 7, AID at 8 to 10, PICC key number at 11, then
    // three 8-byte keys at 12, 20 and 28, for 36 bytes in all. Each key array must hold at least 8
    // bytes, and any extra bytes are ignored.
    byte[] abyApdu = new byte[36];
    int n;
    for (n = 0; n < 7; n++) {
      abyApdu[n] = abyLoadCmd[n];
    }
    abyApdu[7] = byPcdKeyNo;
    for (n = 0; n < 3; n++) {
      // The AID is sent in reverse byte order: {0x01, 0x02, 0x03} is written as 03 02 01 at
      // offsets 8 to 10.
      abyApdu[n + 8] = abyAid[2 - n];
    }
    abyApdu[11] = byPiccKeyNo;
    for (n = 0; n < 8; n++) {
      abyApdu[n + 12] = abyKey1[n];
    }
    for (n = 0; n < 8; n++) {
      abyApdu[n + 20] = abyKey2[n];
    }
    for (n = 0; n < 8; n++) {
      abyApdu[n + 28] = abyKey3[n];
    }
    String szResult = sendApduCommand(abyApdu, nReaderIndex);
    if (szResult.equals("9000")) {
      return true;
    } else {
      throw new CardException("Could not load DESFire keys! Error: " + szResult);
    }
  }

  /**
   * Load MIFARE Ultralight C keys from the host
   *
   * @param abyKey1 8-byte value of the first key
   * @param abyKey2 8-byte value of the second key
   * @param nReaderIndex The index of the HID reader
   * @return Success/failure of key load operation
   * @throws CardException if the reader rejects the command
   */
  public static boolean loadUlcKeys(byte[] abyKey1, byte[] abyKey2, int nReaderIndex) throws CardException {
    byte[] abyLoadCmd = Conversion.hexStrToByteArr("FF000000120704");
    // Layout is a 7-byte header followed by two 8-byte keys at 7 and 15, for 23 bytes.
    byte[] abyApdu = new byte[23];
    int n;
    for (n = 0; n < 7; n++) {
      abyApdu[n] = abyLoadCmd[n];
    }
    for (n = 0; n < 8; n++) {
      abyApdu[n + 7] = abyKey1[n];
    }
    for (n = 0; n < 8; n++) {
      abyApdu[n + 15] = abyKey2[n];
    }
    String szResult = sendApduCommand(abyApdu, nReaderIndex);
    if (szResult.equals("9000")) {
      return true;
    } else {
      throw new CardException("Could not load MIFARE UL-C keys! Error: " + szResult);
    }
  }

  /**
   * Get the HID configuration as list of hex values
   *
   * @param nReaderIndex The index of the HID reader
   * @return Raw data of HID configuration
   * @throws CardException if the reader rejects the command
   */
  public static String getHidConfig(int nReaderIndex) throws CardException {
    byte[] abyLoadCmd = Conversion.hexStrToByteArr("FF000000011A");
    byte[] abyApdu = new byte[6];
    for (int n = 0; n < 6; n++) {
      abyApdu[n] = abyLoadCmd[n];
    }
    String szResult = sendApduCommand(abyApdu, nReaderIndex);
    if (szResult.endsWith("9000")) {
      // Strips the 4 hex characters of the trailing status word, leaving only the configuration
      // data.
      return szResult.substring(0, szResult.length() - 4);
    } else {
      throw new CardException("Could not load configuration data! Error: " + szResult);
    }
  }

  /**
   * Return true if the reader connects to a host computer using keyboard emulation
   *
   * @param nReaderIndex The index of the HID reader
   * @return Whether reader has keyboard interface or not
   * @throws CardException if the command cannot be sent
   */
  public static boolean hasKeyboardInterface(int nReaderIndex) throws CardException {
    byte[] abyCmd = Conversion.hexStrToByteArr("FF0000000301600000");
    String szReply = sendApduCommand(abyCmd, nReaderIndex);
    // Hex characters 12 to 19 (reply bytes 6 to 9) are compared, so shorter replies count as no
    // keyboard interface.
    if (szReply.length() < 20) {
      return false;
    }
    szReply = szReply.substring(12, 20);
    return szReply.equals("FA1F0C00");
  }

  /**
   * Get the shortened firmware version (e.g. 188 for version 1.88)
   *
   * @param nReaderIndex The index of the HID reader
   * @return The firmware version as major * 100 + minor, or 0 on an unexpected reply
   * @throws CardException if the command cannot be sent
   */
  public static int getFirmwareVersion(int nReaderIndex) throws CardException {
    byte[] abyCmd = Conversion.hexStrToByteArr("FF0000000301080000");
    String szReply = sendApduCommand(abyCmd, nReaderIndex);
    if (szReply.startsWith("0800") && szReply.endsWith("9000")) {
      try {
        int nVersion;
        // Minor comes before major in the reply, and both are parsed as decimal. For example, hex
        // characters 8 to 11 reading "8801" give 1 * 100 + 88 = 188. A-F digits or a short reply
        // end up as NumberFormatException.
        String szMinor = szReply.substring(8, 10);
        String szMajor = szReply.substring(10, 12);
        nVersion = Integer.parseInt(szMajor) * 100;
        nVersion += Integer.parseInt(szMinor);
        return nVersion;
      } catch (Exception oEx) {
        throw new NumberFormatException("Could not parse the reader response on firmware version: " + oEx.getMessage());
      }
    } else {
      // A reply without the expected prefix and trailing status gives 0 rather than an exception.
      return 0;
    }
  }

}
