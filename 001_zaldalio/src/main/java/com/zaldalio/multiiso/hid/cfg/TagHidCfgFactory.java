/*
 * Turns a hex configuration string into a TagHidCfg. Byte 0 picks memory, UID or off mode, and
 * memory mode builds card-specific parameters from bytes 1 to 18. Bytes 19 to 21 set the option,
 * delimiter and delay bytes, and a 60-character string also fills the LF fields from bytes 22 to
 * 24.
 */
package com.zaldalio.multiiso.hid.cfg;

import com.zaldalio.helpers.Conversion;

/**
 * Builds a HID mode configuration from its hex string representation.
 */
public class TagHidCfgFactory
{
    public static TagHidCfg getConfigFromHexString(String szConfig)
    {
        byte[] abyCfg;
        byte byCfgLength;
        byte []abyCfgParams = new byte[17];
        TagHidCfgParameters oParams;
        TagHidCfg oCfg;
        int n;

        byCfgLength = (byte)szConfig.length();

        // 22 bytes is 44 hex characters, the minimum that reaches index 21, which is read below.
        if(szConfig.length() < 22*2 || !Conversion.isHexStr(szConfig))
            throw new IllegalArgumentException("Invalid input! Needed string representing 22 bytes of data!");

        abyCfg = Conversion.hexStrToByteArr(szConfig);

        if(abyCfg[0] == 1)
        {
            // Codes 0, 1 and 2 map to Ultralight, Classic 4k and Ultralight C, and any code not
            // listed, such as 4, is rejected.
            switch(abyCfg[1])
            {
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

                default:
                    throw new IllegalArgumentException("Unknown card type!");
            }

            // Bytes 2 to 18 of the input become the 17 card parameter bytes, the same block
            // getCommand writes from index 8 on.
            for(n = 0; n < 17; n++)
                abyCfgParams[n] = abyCfg[n + 2];

            oParams.setConfigurationArray(abyCfgParams);

            oCfg = new TagHidCfg(TagHidCfg.HidMode.HID_MODE_MEM, oParams);
        }
        else if(abyCfg[0] == 0)
        {
            oCfg = new TagHidCfg(TagHidCfg.HidMode.HID_MODE_UID);
        }
        else
        {
            oCfg = new TagHidCfg(TagHidCfg.HidMode.HID_MODE_OFF);
        }

        oCfg.setOptionByte(abyCfg[19]);
        oCfg.setDelimiter(abyCfg[20]);
        oCfg.setCharacterDelay(abyCfg[21]);

        // A 60-character string carries the additional LF settings
        if(byCfgLength==60)
            {

                oCfg.byDelimiter_LF=abyCfg[22];
                oCfg.byCharacterDelay_LF=abyCfg[23];
                oCfg.enMode_LF=abyCfg[24];
                // byCfgSize decides whether getCommand writes the LF bytes at indices 28 to 30 and
                // raises the length byte by 8.
                oCfg.byCfgSize=36;
            }
            else
                oCfg.byCfgSize=28;

        return oCfg;
    }
}
