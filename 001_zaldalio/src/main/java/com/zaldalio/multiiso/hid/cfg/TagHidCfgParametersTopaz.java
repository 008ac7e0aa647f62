/*
 * Keeps Topaz tag settings (block number, offset, byte count) in bytes 0 to 2 of the inherited
 * abyCardCfg array, with card type 5 and name "Topaz". The getters and setters read and write
 * those bytes directly, and isValid checks all three together.
 */
package com.zaldalio.multiiso.hid.cfg;

import com.zaldalio.helpers.Conversion;

/*
TAG TOPAZ
----------------------------------------------
Byte   Setting
0x00   Block number
0x01   Offset
0x02   Number of Bytes max (1-128) 
*/

public class TagHidCfgParametersTopaz extends TagHidCfgParameters {

    private static final String NAME_TOPAZ = "Topaz";

    public TagHidCfgParametersTopaz() {
        this.byCardType = 5;
        this.szCardName = NAME_TOPAZ;
        // Presets the first 17 config bytes to 0xFF, which reads as 255, so a fresh object fails
        // every check in isValid until the three fields are set.
        for (int n = 0; n<17; n++) {
            this.abyCardCfg[n] = (byte) 0xFF; 
        }
    }
    
    public void setNumberOfBytes(byte byNob) {
        this.abyCardCfg[2] = byNob;
    }
    
    public byte getNumberOfBytes() {
        return this.abyCardCfg[2];
    }
    
    public void setBlockNumber(byte byBlock) {
        this.abyCardCfg[0] = byBlock;
    }
    
    public byte getBlockNumber() {
        return this.abyCardCfg[0];
    }
    
    public void setOffset(byte byOffset) {
        this.abyCardCfg[1] = byOffset;
    }

    public byte getOffset() {
        return this.abyCardCfg[1];
    }
    
    
    @Override    
    public boolean isValid() {
        
        // Converting unsigned makes a byte of 0x80 read as 128 rather than -128, so each range
        // check compares values from 0 to 255.
        int nBlockNo = Conversion.byteToIntUnsigned(getBlockNumber());
        int nOffset = Conversion.byteToIntUnsigned(getOffset());
        int nNob = Conversion.byteToIntUnsigned(getNumberOfBytes());

        // Cleared first so messages from an earlier call do not remain.
        this.szError = "";

        if ((nBlockNo<0) || (nBlockNo > 0x0E)){
            this.szError = this.szError + "\nInvalid block number! For this tag, it should be a value between 0 (0x00) and 14 (0x0E)";
        }
        if ((nOffset<0) || (nOffset > 0x07)){
            this.szError = this.szError + "\nInvalid offset! For this tag, it should be a value between 0 (0x00) and 7 (0x07)";
        }
        // Zero is rejected, and 0x80 (128) is the largest count accepted.
        if ((nNob<=0x00) || (nNob > 0x80)){
            this.szError = this.szError + "\nInvalid number of bytes! For this tag, it should be a value between 1 (0x01) and 128 (0x80)";
        }
        // The result is true only when none of the three checks added a message to szError.
        return this.szError.equals("");
    }    

}
