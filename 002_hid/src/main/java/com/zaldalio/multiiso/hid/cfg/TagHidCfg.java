/*
 * Builds the 28-byte command that configures a reader's HID output, and saves and loads that
 * configuration as a file. The constructor fixes the mode byte and, for memory mode only, keeps
 * the memory-reading parameters. The flag, delimiter and delay setters change fields that
 * `getCommand` packs at fixed offsets, and the command is validated only after it is built.
 * `deserialize` reads through a stream that resolves only this package's classes, primitive arrays
 * and a short list of `java.lang` value types.
 */
package com.zaldalio.multiiso.hid.cfg;

import com.zaldalio.helpers.Conversion;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

public class TagHidCfg implements Serializable {

    public enum HidMode {

        HID_MODE_UID,
        HID_MODE_OFF,
        HID_MODE_MEM
    }
    ;
    /**
     * Copied unchanged into bytes 0 to 5 of every command.
     */
    private static final byte[] abyApduCmd = {(byte) 0xFF, 0x00, 0x00, 0x00, 0x17, 0x19};
    private HidMode enMode;
    /**
     * Set by the constructor from `enMode`: 0x00 for UID, 0x01 for MEM and 0xff for OFF.
     */
    protected byte byMode = 0x00;
    /**
     * Set only in MEM mode. When it is null, `getCommand` fills bytes 7 to 24 with 0xff and
     * `isValid` returns true.
     */
    private TagHidCfgParameters oMemParams;
    /**
     * Bit flags: 0x01 is ASCII mode, 0x02 enables the delimiter and 0x04 reverses the UID. The
     * start value 0xff has all three set.
     */
    private byte byMiscCfg = (byte) 0xff;
    private byte[] abyReaderKey = new byte[0];  // void
    private byte byDelimiter = 0x0a;
    private byte byCharacterDelay = (byte) 0xff; // NoDelay
    /**
     * Appended to the exception message that `getCommand` throws for an invalid configuration.
     */
    private String szError = "";

    public TagHidCfgParameters getMemoryReadingParameters() {
        return oMemParams;
    }

    public HidMode getHidMode() {
        return enMode;
    }

    public byte getDelimiter() {
        return byDelimiter;
    }

    public void setDelimiter(byte byDelimiter) {
        this.byDelimiter = byDelimiter;
    }

    public byte getCharacterDelay() {
        return byCharacterDelay;
    }

    public void setCharacterDelay(byte byCharacterDelay) {
        this.byCharacterDelay = byCharacterDelay;
    }

    /**
     * Replaces the whole flag byte, which overwrites any bits set through the three enable
     * methods.
     */
    protected void setOptionByte(byte byOption) {
        byMiscCfg = byOption;
    }

    public byte[] getReaderKey() {
        return abyReaderKey;
    }

    /**
     * Stores the caller's array itself, so later changes the caller makes to it show through
     * `getReaderKey`.
     */
    public void setReaderKey(byte[] abyReaderKey) {
        this.abyReaderKey = abyReaderKey;
    }

    /**
     * Create a new configuration with HID output switched off.
     */
    public TagHidCfg() {
        this(HidMode.HID_MODE_OFF, null);
    }

    public TagHidCfg(HidMode enMode) {
        this(enMode, null);
    }

    public TagHidCfg(HidMode enMode, TagHidCfgParameters oParams) {

        this.enMode = enMode;

        // select mode byte
        switch (enMode) {
            case HID_MODE_UID:
                byMode = 0x00;
                break;
            case HID_MODE_MEM:
                // MEM mode cannot build its card and parameter block without parameters, so it is
                // rejected here.
                if (oParams == null) {
                    throw new RuntimeException("You need to provide parameters for this mode!");
                }
                this.oMemParams = oParams;
                byMode = 0x01;
                break;
            case HID_MODE_OFF:
                byMode = (byte) 0xff;
                break;
            // A null `enMode` throws `NullPointerException` at the switch, before any case runs.
            default:
                throw new IllegalArgumentException("Unknown mode selected!");
        }

    }

    public boolean isValid() {
        if (oMemParams != null) {
            return oMemParams.isValid();
        }
        return true;
    }

    public byte[] getCommand() throws Exception {

        int n = 0;
        // Layout: header at 0 to 5, mode at 6, card type at 7, parameters at 8 to 24, flags at 25,
        // delimiter at 26 and delay at 27.
        byte[] abyCommand = new byte[28];

        // 6 bytes header
        for (n = 0; n < 6; n++) {
            abyCommand[n] = abyApduCmd[n];
        }

        // mode (1 byte)
        abyCommand[6] = byMode;

        // card / parameter configuration
        if (oMemParams != null) {
            // Parameter bytes start at 8, and any of bytes 8 to 24 they do not reach stay 0x00.
            // From the 18th byte on, parameters land on offsets 25 to 27, which are rewritten
            // below. A 21st byte throws `ArrayIndexOutOfBoundsException`.
            n = 8;
            abyCommand[7] = oMemParams.getCardType();
            for (byte by : oMemParams.getParamBytes()) {
                abyCommand[n++] = by;
            }
        } else {
            abyCommand[7] = (byte) 0xff;
            // 17 bytes of 0xff cover offsets 8 to 24.
            for (n = 8; n < 8 + 17; n++) {
                abyCommand[n] = (byte) 0xff;
            }
        }

        // misc option flags ( 1 byte )
        abyCommand[25] = byMiscCfg;

        // delimiter
        abyCommand[26] = byDelimiter;
        // character delay
        abyCommand[27] = byCharacterDelay;

        // check validity
        if (isValid()) {
            // The command is built first and checked afterwards. Validity depends only on the
            // memory parameters.
            return abyCommand;
        } else {
            throw new Exception("Configuration invalid: " + szError);
        }

    }

    public String getCommandStr() throws Exception {
        // Returns the same bytes as `getCommand` in hex form, and throws the same exception when
        // the configuration is invalid.
        return Conversion.bytesToHex(getCommand());
    }

    public void setReverseUID(boolean bEnable) {
        if (bEnable) {
            // The compound operators narrow the result back to a byte. For example, 0xff with the
            // flag disabled becomes 0xfb.
            byMiscCfg |= 0x04;
        } else {
            byMiscCfg &= ~0x04;
        }
    }

    public boolean isReverseUIDEnabled() {
        return ((byMiscCfg & 0x04) != 0);
    }

    public void enableDelimiter(boolean bEnable) {
        if (bEnable) {
            byMiscCfg |= 0x02;
        } else {
            byMiscCfg &= ~0x02;
        }
    }

    public boolean isDelimiterEnabled() {
        return ((byMiscCfg & 0x02) != 0);
    }

    public void enableAsciiMode(boolean bEnable) {
        if (bEnable) {
            byMiscCfg |= 0x01;
        } else {
            byMiscCfg &= ~0x01;
        }
    }

    public boolean isAsciiModeEnabled() {
        return ((byMiscCfg & 0x01) != 0);
    }

    /* --------------- save & load configurations ----------------- */
    // save configuration to disk using serialization
    public void serialize(String szFilename) throws IOException {
        ObjectOutputStream oObjectStream = null;
        File oFile = new File(szFilename);

        try {
            // The file stream is closed only through the object stream in `finally`.
            FileOutputStream oFileStream = new FileOutputStream(oFile);
            oObjectStream = new ObjectOutputStream(oFileStream);

            oObjectStream.writeObject(this);
        } catch (IOException ex) {
            // Rethrows with the file name added to the message.
            throw new IOException("Serialization error! Can't write configuration to file " + szFilename + ": " + ex.getMessage());
        } finally {
            if (oObjectStream != null) {
                oObjectStream.close();
            }
        }

    }

    // load configuration from disk
    public static TagHidCfg deserialize(String szFilename) throws IOException {

        ObjectInputStream oObjectStream = null;
        FileInputStream oFileStream = null;
        File oFile = new File(szFilename);
        TagHidCfg oCfg = null;


        try {
            oFileStream = new FileInputStream(oFile);
            // Every class descriptor in the file passes through `isConfigClass` before it is
            // loaded.
            oObjectStream = createConfigInputStream(oFileStream);

            oCfg = (TagHidCfg) oObjectStream.readObject();

        } catch (IOException ex) {
            throw new IOException("Error reading configuration. Please check format. Error: " + ex.getMessage());
        } catch (ClassNotFoundException ex) {
            throw new IOException("Invalid file format: " + ex.getMessage());
        } finally {
            // Closing the object stream also closes the file stream beneath it. The file stream is
            // closed directly only when the object stream was never created.
            if (oObjectStream != null) {
                oObjectStream.close();
            } else if (oFileStream != null) {
                oFileStream.close();
            }
        }

        return oCfg;

    }

    // object stream restricted to the types a configuration consists of
    private static ObjectInputStream createConfigInputStream(InputStream oIn) throws IOException {
        return new ObjectInputStream(oIn) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // `resolveClass` runs for each class descriptor the stream meets. A rejected name
                // aborts `readObject` with an `IOException`, which `deserialize` rewraps.
                if (!isConfigClass(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in configuration file");
                }
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * Leading "[" characters are stripped first. For example, "[B" leaves "B" with length 1, which
     * is accepted as a primitive array. "[Ljava.lang.String;" is unwrapped to "java.lang.String"
     * and checked below.
     */
    private static boolean isConfigClass(String szName) {
        String szType = szName;
        while (szType.startsWith("[")) {
            szType = szType.substring(1);
        }
        // The lengths differ only when at least one "[" was removed, that is, for array types.
        if (szType.length() != szName.length()) {
            if (szType.length() == 1) {
                return true; // array of primitives
            }
            if (szType.startsWith("L") && szType.endsWith(";")) {
                szType = szType.substring(1, szType.length() - 1);
            } else {
                return false;
            }
        }
        // Covers this class and its nested `HidMode`, whose binary name also starts with the
        // package prefix.
        if (szType.startsWith(TagHidCfg.class.getPackage().getName() + ".")) {
            return true;
        }
        // `Enum` and `Number` are listed because serialized enums and boxed numbers also name
        // these superclasses.
        return szType.equals("java.lang.String") || szType.equals("java.lang.Enum")
                || szType.equals("java.lang.Number") || szType.equals("java.lang.Boolean")
                || szType.equals("java.lang.Byte") || szType.equals("java.lang.Short")
                || szType.equals("java.lang.Integer") || szType.equals("java.lang.Long")
                || szType.equals("java.lang.Character") || szType.equals("java.lang.Float")
                || szType.equals("java.lang.Double");
    }
}
