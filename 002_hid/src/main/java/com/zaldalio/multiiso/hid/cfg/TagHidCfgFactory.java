/*
 * Turns a 22-byte configuration written as 44 hex characters into a TagHidCfg. Byte 0 chooses the
 * mode: 0x01 is memory reading, 0x00 is UID, and any other value turns HID off. Only in memory
 * mode does byte 1 choose a card-specific parameters object, which then receives bytes 2 to 18.
 * Bytes 19 to 21 are read in every mode.
 */
package com.zaldalio.multiiso.hid.cfg;

import com.zaldalio.helpers.Conversion;

public class TagHidCfgFactory {

    /* --------------- creation from hex string ----------------- */
    public static TagHidCfg getConfigFromHexString(String szConfig) {
        TagHidCfg oCfg;
        TagHidCfgParameters oParams;
        int n;
        byte[] abyCfgParams = new byte[17];

        // The length counts hex characters, two per byte, so exactly 44 are needed; the hex check
        // runs before conversion.
        if (szConfig.length() != 22 * 2 || !(Conversion.isHexStr(szConfig))) {
            throw new IllegalArgumentException("Invalid input! Needed string representing " + 22 + " bytes of data!");
        }

        // convert to byte array
        byte[] abyCfg = Conversion.hexStrToByteArr(szConfig);


        // extract parameters	
        if (abyCfg[0] == 0x01) //memory reading mode
        {
            // parameter object for the card type
            switch (abyCfg[1]) {
                case 0:
                    oParams = new TagHidCfgParametersMifare(TagHidCfgParametersMifare.MifareType.MIFAREUL);
                    break;
                case 1:
                    oParams = new TagHidCfgParametersMifare(TagHidCfgParametersMifare.MifareType.MIFARE4K);
                    break;
                case 2:
                    oParams = new TagHidCfgParametersMifare(TagHidCfgParametersMifare.MifareType.MIFAREULC);
                    break;
                case 3:
                    oParams = new TagHidCfgParametersDesfire();
                    break;
                case 5:
                    oParams = new TagHidCfgParametersTopaz();
                    break;
                case 6:
                    oParams = new TagHidCfgParametersIso15693();
                    break;
                // Card type 4 and any unlisted code abort with an exception, so no partial
                // configuration is returned.
                default:
                    throw new IllegalArgumentException("Unknown card type!");
            }

            // copy params
            for (n = 0; n < 17; n++) {
                // The offset of 2 skips the mode and card type bytes; the 17-byte slice ends at
                // byte 18, just before the option byte.
                abyCfgParams[n] = abyCfg[n + 2];
            }

            // set them
            oParams.setConfigurationArray(abyCfgParams);
            // create the configuration
            oCfg = new TagHidCfg(TagHidCfg.HidMode.HID_MODE_MEM, oParams);
        }// not memory reading, UID
        else if (abyCfg[0] == 0x00) {
            oCfg = new TagHidCfg(TagHidCfg.HidMode.HID_MODE_UID);
        }// HID disabled
        else {
            // In UID and off mode, bytes 1 to 18 are ignored.
            oCfg = new TagHidCfg(TagHidCfg.HidMode.HID_MODE_OFF);
        }

        // now parse remaining parameters
        oCfg.setOptionByte(abyCfg[19]);
        oCfg.setDelimiter(abyCfg[20]);
        oCfg.setCharacterDelay(abyCfg[21]);

        return oCfg;

    }

}
