/*
 * Presents a form for choosing a tag type and entering where in its memory to read, and converts
 * between that form and the TagHidCfgParameters subclasses. The table aszCardModes drives the
 * form: selecting a row in the card type box triggers fillCardTypeSettings, which relabels and
 * enables up to six setting inputs from that row. loadConfig goes from a parameter object to the
 * form by selecting the matching row and writing hex text into the inputs. getCardConfigParams
 * goes back the other way by reading and range-checking those inputs into a new parameter object.
 * The card type list stays empty until setEnabled(true) or loadConfig fills it, so reading before
 * that only reports that no card type is selected.
 */
package com.zaldalio.multiiso.hid.gui;

import com.zaldalio.helpers.Conversion;
import com.zaldalio.helpers.ErrorHandling;
import com.zaldalio.multiiso.hid.cfg.TagHidCfgParameters;
import com.zaldalio.multiiso.hid.cfg.TagHidCfgParametersDesfire;
import com.zaldalio.multiiso.hid.cfg.TagHidCfgParametersIso15693;
import com.zaldalio.multiiso.hid.cfg.TagHidCfgParametersMifare;
import com.zaldalio.multiiso.hid.cfg.TagHidCfgParametersTopaz;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.border.TitledBorder;

/**
 * Keeps no copy of the settings; the combo boxes and text fields are the only state, and they are
 * rebuilt from aszCardModes whenever the card type changes.
 */
public class PanMemParams extends JPanel {
    
    /**
     * Card names come from fresh parameter objects' getCardName, so the strings shown in the list,
     * compared in getCardConfigParams and passed to setSelectedItem in loadConfig are the same
     * values the parameter objects report.
     */
    private static final String MIFARE1K = (new TagHidCfgParametersMifare(TagHidCfgParametersMifare.MifareType.MIFARE1K)).getCardName();
    private static final String MIFARE4K = (new TagHidCfgParametersMifare(TagHidCfgParametersMifare.MifareType.MIFARE4K)).getCardName();
    private static final String MIFAREUL = (new TagHidCfgParametersMifare(TagHidCfgParametersMifare.MifareType.MIFAREUL)).getCardName();
    private static final String MIFAREULC = (new TagHidCfgParametersMifare(TagHidCfgParametersMifare.MifareType.MIFAREULC)).getCardName();
    private static final String DESFIRE = (new TagHidCfgParametersDesfire()).getCardName();
    private static final String TOPAZ = (new TagHidCfgParametersTopaz()).getCardName();
    private static final String ISO15693 = (new TagHidCfgParametersIso15693()).getCardName();
    private static final String NTAG203 = (new TagHidCfgParametersMifare(TagHidCfgParametersMifare.MifareType.NTAG203)).getCardName();
    /**
     * Each row describes one card type: column 0 is the list entry, and columns 1 to 6 map to
     * setting inputs 1 to 6 as "label|byte length". An empty string leaves that input unused.
     * Column 7, present only in the DESFire row, holds the semicolon-separated choices for the
     * drop-down at position 5. Row order is the card type list order, so row 0 is the placeholder
     * that getCardConfigParams rejects.
     */
    private static final String[][] aszCardModes = {
        {"-- select --","","","","","",""},
        {ISO15693,"Block number:|1","Byte offset within block:|1","Number of bytes to read:|1","","",""},
        {MIFARE1K,"Block number:|1","PCD key number:|1","Byte offset within block:|1","Number of bytes to read:|2","",""},
        {MIFARE4K,"Block number:|1","PCD key number:|1","Byte offset within block:|1","Number of bytes to read:|2","",""},
        {MIFAREUL,"Page number:|1","Byte offset within page:|1","Number of bytes to read:|2","","",""},
        {MIFAREULC,"Page number:|1","Byte offset within page:|1","Number of bytes to read:|2","","",""},
        {DESFIRE,"Application ID:|3","PICC key number:|1","File number:|1","Byte offset within block:|3","Auth. type:|1","Number of bytes to read:|3","Plain;DES;2K3DES;3K3DES;AES"},
        {NTAG203,"Page number:|1","Byte offset within page:|1","Number of bytes to read:|2","","",""},
        {TOPAZ,"Block number:|1","Byte offset within block:|1","Number of bytes to read:|1","","",""}};
    /**
     * Its selected index doubles as the row index into aszCardModes, which holds because enableAll
     * adds the rows in table order.
     */
    private JComboBox oDrpCardType;
    /**
     * Setting 5 is a drop-down rather than a text field; its items are only added for rows whose
     * column 5 is filled, and its selected index is the value returned for setting 5.
     */
    private JComboBox oDrpSetting5;
    private JLabel oLblCardType;
    private JLabel oLblSetting1;
    private JLabel oLblSetting2;
    private JLabel oLblSetting3;
    private JLabel oLblSetting4;
    private JLabel oLblSetting5;
    private JLabel oLblSetting6;
    /**
     * The text inputs for settings 1 to 4 and 6; there is no oTxtSetting5, which is why the arrays
     * in getSettingIntValue and setSettingIntValue hold null at index 4.
     */
    private HexTextField oTxtSetting1;
    private HexTextField oTxtSetting2;
    private HexTextField oTxtSetting3;
    private HexTextField oTxtSetting4;
    private HexTextField oTxtSetting6;
    
    /**
     * Erstellt ein neues Panel
     */
    public PanMemParams() {
        // Only builds the components; the card type list stays empty until setEnabled(true) or
        // loadConfig fills it.
        initComponents();
    }
    
    /**
     * Aktiviert oder deaktiviert das Panel
     * @param bEnabled aktivieren?
     */
    @Override
    public void setEnabled(boolean bEnabled) {
        // The Swing state is set first, then the children are adjusted; enabling rebuilds the card
        // type list and resets every setting, while disabling resets the settings and empties the
        // list.
        super.setEnabled(bEnabled);
        if(bEnabled) {
            enableAll();
        } else {
            disableAll();
        }
    }
    
    /**
     * Aktiviert alle Komponenten
     */
    private void enableAll() {
        // Every child is enabled first, and clear at the end disables the setting inputs again,
        // leaving only the card type controls active until a type is chosen.
        for(Component oComponent : this.getComponents()) {
            oComponent.setEnabled(true);
        }
        // The list is emptied before refilling so that repeated enabling does not duplicate
        // entries.
        oDrpCardType.removeAllItems();
        for(String[] aszSettings : aszCardModes) {
            oDrpCardType.addItem(aszSettings[0]);
        }
        clear();
    }
    
    /**
     * Deaktiviert alle Komponenten
     */
    private void disableAll() {
        // Settings are reset before the list is emptied, then every child, including the labels
        // and the card type box, is disabled.
        clear();
        oDrpCardType.removeAllItems();
        for(Component oComponent : this.getComponents()) {
            oComponent.setEnabled(false);
        }
    }
    
    /**
     * Setzt das Panel zurück
     */
    private void clear() {
        // Puts all six rows back into the unused state: label disabled showing "-", input disabled
        // and empty, drop-down with no items. fillCardTypeSettings relies on this so that inputs
        // from a previously selected type never remain active.
        oLblSetting1.setEnabled(false);
        oLblSetting2.setEnabled(false);
        oLblSetting3.setEnabled(false);
        oLblSetting4.setEnabled(false);
        oLblSetting5.setEnabled(false);
        oLblSetting6.setEnabled(false);
        oLblSetting1.setText("-");
        oLblSetting2.setText("-");
        oLblSetting3.setText("-");
        oLblSetting4.setText("-");
        oLblSetting5.setText("-");
        oLblSetting6.setText("-");
        oTxtSetting1.setEnabled(false);
        oTxtSetting2.setEnabled(false);
        oTxtSetting3.setEnabled(false);
        oTxtSetting4.setEnabled(false);
        oDrpSetting5.setEnabled(false);
        oTxtSetting6.setEnabled(false);
        oTxtSetting1.setText("");
        oTxtSetting2.setText("");
        oTxtSetting3.setText("");
        oTxtSetting4.setText("");
        oDrpSetting5.removeAllItems();
        oTxtSetting6.setText("");
    }
    
    /**
     * Gibt den Namen einer Einstellung zurück
     * @param nIndex Index des Kartentyps
     * @param nField Nummer des Feldes
     * @return der Name der Konfigurationseinstellung
     */
    private String getSettingTitle(int nIndex, int nField) {
        // The pipe must be escaped because split takes a regular expression; for "Block number:|1"
        // the split yields "Block number:" and "1", so this returns "Block number:".
        return aszCardModes[nIndex][nField].split("\\|")[0];
    }
    
    /**
     * Gibt die maximale Länge (in Byte) einer Einstellung zurück
     * @param nIndex Index des Kartentyps
     * @param nField Nummer des Feldes
     * @return die Länge der Konfigurationseinstellung
     */
    private int getSettingByteLen(int nIndex, int nField) {
        // Uses the same split as getSettingTitle but parses the part after the pipe, so
        // "Application ID:|3" gives 3. An empty column has no second part, so callers check for
        // the empty string first.
        return Integer.parseInt(aszCardModes[nIndex][nField].split("\\|")[1]);
    }
    
    /**
     * Passt die Felder entsprechend dem gewählten Kartentypen an
     */
    private void fillCardTypeSettings() {
        // Index -1 means nothing is selected, for example while the list is being emptied; in that
        // case only the reset runs.
        int nCardType = oDrpCardType.getSelectedIndex();
        clear();
        if(nCardType > -1) {
            // Each of the six blocks checks its own column; for the Mifare Ultralight row, columns
            // 4 to 6 are empty, so only three inputs become active.
            if(!aszCardModes[nCardType][1].equals("")) {
                oLblSetting1.setText(getSettingTitle(nCardType, 1));
                oLblSetting1.setEnabled(true);
                oTxtSetting1.setEnabled(true);
                // The byte length from the table is passed to the input's setMaxLength, for
                // example 3 for the DESFire application ID and 1 for a block number.
                oTxtSetting1.setMaxLength(getSettingByteLen(nCardType, 1));
            }
            if(!aszCardModes[nCardType][2].equals("")) {
                oLblSetting2.setText(getSettingTitle(nCardType, 2));
                oLblSetting2.setEnabled(true);
                oTxtSetting2.setEnabled(true);
                oTxtSetting2.setMaxLength(getSettingByteLen(nCardType, 2));
            }
            if(!aszCardModes[nCardType][3].equals("")) {
                oLblSetting3.setText(getSettingTitle(nCardType, 3));
                oLblSetting3.setEnabled(true);
                oTxtSetting3.setEnabled(true);
                oTxtSetting3.setMaxLength(getSettingByteLen(nCardType, 3));
            }
            if(!aszCardModes[nCardType][4].equals("")) {
                oLblSetting4.setText(getSettingTitle(nCardType, 4));
                oLblSetting4.setEnabled(true);
                oTxtSetting4.setEnabled(true);
                oTxtSetting4.setMaxLength(getSettingByteLen(nCardType, 4));
            }
            if(!aszCardModes[nCardType][5].equals("")) {
                oLblSetting5.setText(getSettingTitle(nCardType, 5));
                oLblSetting5.setEnabled(true);
                oDrpSetting5.setEnabled(true);
                // Column 7 is read only inside this branch, and only the DESFire row fills column
                // 5, so rows with seven columns are never indexed at 7. For DESFire this adds
                // Plain, DES, 2K3DES, 3K3DES and AES at indices 0 to 4.
                for(String szItem : aszCardModes[nCardType][7].split(";")) {
                    oDrpSetting5.addItem(szItem);
                }
            }
            if(!aszCardModes[nCardType][6].equals("")) {
                oLblSetting6.setText(getSettingTitle(nCardType, 6));
                oLblSetting6.setEnabled(true);
                oTxtSetting6.setEnabled(true);
                oTxtSetting6.setMaxLength(getSettingByteLen(nCardType, 6));
            }
        }
    }
    
    /**
     * Gibt den Wert einer Einstellung (Nummer 1-6) als Zahl zurück;
     * für Einstellung 5 den Index der Auswahl
     * @param nSetting Nummer der Einstellung
     * @return der eingestellte Wert
     * @throws IllegalArgumentException wenn das Feld leer ist oder keine Auswahl getroffen wurde
     */
    private int getSettingIntValue(int nSetting) {
        // Converts the 1-based setting number to an array index, so setting 5 becomes index 4, the
        // drop-down slot.
        --nSetting;
        HexTextField[] aoTxtSettings = {oTxtSetting1, oTxtSetting2, oTxtSetting3, oTxtSetting4, null, oTxtSetting6};
        JLabel[] aoLblSettings = {oLblSetting1, oLblSetting2, oLblSetting3, oLblSetting4, null, oLblSetting6};
        int nResult = 0;
        if(nSetting != 4) {
            // An empty input is rejected with the label text, colons replaced by spaces, so the
            // message names the field the user left blank.
            String szTxt = aoTxtSettings[nSetting].getText();
            if(szTxt.equals("")) {
                throw new IllegalArgumentException(aoLblSettings[nSetting].getText().replace(':', ' ') + " is empty!");
            } else {
                // Parsing of the text is left to HexTextField.getIntegerValue.
                nResult = aoTxtSettings[nSetting].getIntegerValue();
            }
        } else {
            if(oDrpSetting5.getSelectedIndex() > -1) {
                // For the drop-down, the value is the position of the selection, not its text.
                nResult = oDrpSetting5.getSelectedIndex();
            } else {
                throw new IllegalArgumentException(aoLblSettings[nSetting].getText().replace(':', ' ') + " has no selected value!");
            }
        }
        return nResult;
    }
    
    /**
     * Gibt den Wert einer Einstellung (Nummer 1-6) als Byte zurück
     * @param nSetting Nummer der Einstellung
     * @return der eingestellte Wert als Byte
     * @throws NumberFormatException wenn der Wert nicht zwischen 0 und 255 liegt
     * @throws IllegalArgumentException wenn das Feld leer ist oder keine Auswahl getroffen wurde
     */
    private byte getSettingByteValue(int nSetting) {
        // Narrowing keeps only values 0 to 255. For example, 200 passes and is stored as the
        // signed byte -56, while 256 or a negative value raises NumberFormatException instead of
        // wrapping. Setting 5 can also go through here, since its indices 0 to 4 fit in a byte.
        int nInt = getSettingIntValue(nSetting);
        if(nInt >= 0 && nInt <= 255) {
            return (byte)nInt;
        } else {
            throw new NumberFormatException("The value " + nInt + " is not a " +
                    "valid byte value!");
        }
    }
    
    /**
     * Setzt den Wert eines gegebenen Feldes
     * @param nFieldNumber Nummer des Feldes
     * @param nValue Wert
     */
    private void setSettingIntValue(int nFieldNumber, int nValue) {
        // Typed as JTextField because only setText is needed; index 4 is null because setting 5 is
        // handled by the drop-down.
        JTextField[] aoTxtSettings = {oTxtSetting1, oTxtSetting2, oTxtSetting3, oTxtSetting4, null, oTxtSetting6};
        if(--nFieldNumber != 4) {
            // Values are written as lower-case hex with a 0x prefix, so 26 becomes "0x1a".
            aoTxtSettings[nFieldNumber].setText("0x" + Integer.toHexString(nValue));
        } else {
            // For setting 5 the value is a list index, so the drop-down must already have been
            // filled by fillCardTypeSettings.
            oDrpSetting5.setSelectedIndex(nValue);
        }
    }
    
    /**
     * Setzt den Wert eines gegebenen Feldes
     * @param nFieldNumber Nummer des Feldes
     * @param byValue Wert
     */
    private void setSettingByteValue(int nFieldNumber, byte byValue) {
        // The byte is widened as unsigned so that a stored (byte) 0xC8 appears as "0xc8" rather
        // than as a negative number.
        setSettingIntValue(nFieldNumber, Conversion.byteToIntUnsigned(byValue));
    }
    
    /**
     * Lädt eine gegebene Konfiguration
     * @param oParams Konfiguration
     */
    public void loadConfig(TagHidCfgParameters oParams) {
        // Enabling first rebuilds the card type list, because setSelectedItem can only find the
        // card name once the list holds it.
        setEnabled(true);
        if(oParams instanceof TagHidCfgParametersMifare) {
            TagHidCfgParametersMifare oParamsMifare = (TagHidCfgParametersMifare)oParams;
            // fillCardTypeSettings then runs, so the inputs carry this type's labels and length
            // limits before any values are written.
            oDrpCardType.setSelectedItem(oParamsMifare.getCardName());
            fillCardTypeSettings();
            // The Ultralight, Ultralight C and NTAG203 rows have three inputs (page, offset,
            // count) and no key number, so their values go to settings 1 to 3. Mifare 1K and 4K
            // use four inputs, with the PCD key at position 2.
            if(oParamsMifare.getMifareType() == TagHidCfgParametersMifare.MifareType.MIFAREUL ||
                    oParamsMifare.getMifareType() == TagHidCfgParametersMifare.MifareType.MIFAREULC ||
                    oParamsMifare.getMifareType() == TagHidCfgParametersMifare.MifareType.NTAG203) {
                setSettingByteValue(1, oParamsMifare.getBlockNumber());
                setSettingByteValue(2, oParamsMifare.getOffset());
                setSettingIntValue(3, oParamsMifare.getNumberOfBytes());
            } else {
                setSettingByteValue(1, oParamsMifare.getBlockNumber());
                setSettingByteValue(2, oParamsMifare.getPcdKeyNo());
                setSettingByteValue(3, oParamsMifare.getOffset());
                setSettingIntValue(4, oParamsMifare.getNumberOfBytes());
            }
        } else if(oParams instanceof TagHidCfgParametersDesfire) {
            TagHidCfgParametersDesfire oParamsDesfire = (TagHidCfgParametersDesfire)oParams;
            // In this and the following branches, the inputs are set up by the action event that
            // setSelectedItem fires to the listener registered in initComponents.
            oDrpCardType.setSelectedItem(oParamsDesfire.getCardName());
            // The application ID and offset are written as ints because their inputs hold three
            // bytes.
            setSettingIntValue(1, oParamsDesfire.getAid());
            setSettingByteValue(2, oParamsDesfire.getPiccKeyNo());
            setSettingByteValue(3, oParamsDesfire.getFileNo());
            setSettingIntValue(4, oParamsDesfire.getOffset());
            // The stored auth byte is mapped back to a drop-down index: 0xFF to Plain (0), 0x0A to
            // 2K3DES (2), 0x1A to 3K3DES (3) and 0xAA to AES (4). Index 1 is never chosen here
            // because DES shares 0x0A, and any other byte leaves the current selection unchanged.
            switch(oParamsDesfire.getAuthType()) {
                case (byte) 0xAA:
                    setSettingIntValue(5, 4);
                    break;
                case (byte) 0xFF:
                    setSettingIntValue(5, 0);
                    break;
                case 0x0A:
                    setSettingIntValue(5, 2);
                    break;
                case 0x1A:
                    setSettingIntValue(5, 3);
                    break;
                default:
                    break;
            }
            setSettingIntValue(6, oParamsDesfire.getNumberOfBytes());
        } else if (oParams instanceof TagHidCfgParametersIso15693) {
            TagHidCfgParametersIso15693 oParamsIso15693 = (TagHidCfgParametersIso15693)oParams;
            oDrpCardType.setSelectedItem(oParamsIso15693.getCardName());
            // ISO 15693 and Topaz share the three-field layout of block, offset and count, all
            // single bytes.
            setSettingByteValue(1, oParamsIso15693.getBlockNumber());
            setSettingByteValue(2, oParamsIso15693.getOffset());
            setSettingByteValue(3, oParamsIso15693.getNumberOfBytes());
        } else if(oParams instanceof TagHidCfgParametersTopaz) {
            TagHidCfgParametersTopaz oParamsTopaz = (TagHidCfgParametersTopaz)oParams;
            oDrpCardType.setSelectedItem(oParamsTopaz.getCardName());
            setSettingByteValue(1, oParamsTopaz.getBlockNumber());
            setSettingByteValue(2, oParamsTopaz.getOffset());
            setSettingByteValue(3, oParamsTopaz.getNumberOfBytes());
        } else {
            // Reached for any parameter subclass that has no matching row.
            throw new IllegalArgumentException("Parameter type " + oParams.getClass().getName() + " unknown!");
        }
    }
    
    /**
     * Liest die Konfiguration aus den Feldern
     * @return Konfiguration
     */
    public TagHidCfgParameters getCardConfigParams() {
        // Stays null whenever the form cannot be read, so callers must check for null; problems
        // are reported through ErrorHandling rather than thrown.
        TagHidCfgParameters oParams = null;
        // Index 0 is the "-- select --" placeholder and -1 means no selection, so both lead to the
        // "No card type selected" message.
        if(oDrpCardType.getSelectedIndex() > 0) {
            String szSelectedItem = oDrpCardType.getSelectedItem().toString();
            try {
                // The chosen type is recognised by comparing its displayed name with the constants
                // built from getCardName.
                if(szSelectedItem.equals(MIFARE1K)) {
                    TagHidCfgParametersMifare oParamsMifare =
                            new TagHidCfgParametersMifare(TagHidCfgParametersMifare.MifareType.MIFARE1K);
                    // Each getter throws on an empty or out-of-range input, so the first bad field
                    // aborts construction and the partly filled object is discarded.
                    oParamsMifare.setBlockNumber(getSettingByteValue(1));
                    oParamsMifare.setPcdKeyNo(getSettingByteValue(2));
                    oParamsMifare.setOffset(getSettingByteValue(3));
                    // The byte count uses the int getter because its input allows two bytes; for
                    // Mifare 1K and 4K it is setting 4, because setting 2 holds the key number.
                    oParamsMifare.setNumberOfBytes(getSettingIntValue(4));
                    oParams = oParamsMifare;
                } else if(szSelectedItem.equals(MIFARE4K)) {
                    TagHidCfgParametersMifare oParamsMifare =
                            new TagHidCfgParametersMifare(TagHidCfgParametersMifare.MifareType.MIFARE4K);
                    oParamsMifare.setBlockNumber(getSettingByteValue(1));
                    oParamsMifare.setPcdKeyNo(getSettingByteValue(2));
                    oParamsMifare.setOffset(getSettingByteValue(3));
                    oParamsMifare.setNumberOfBytes(getSettingIntValue(4));
                    oParams = oParamsMifare;
                } else if(szSelectedItem.equals(MIFAREUL)) {
                    TagHidCfgParametersMifare oParamsMifare =
                            new TagHidCfgParametersMifare(TagHidCfgParametersMifare.MifareType.MIFAREUL);
                    oParamsMifare.setBlockNumber(getSettingByteValue(1));
                    oParamsMifare.setOffset(getSettingByteValue(2));
                    oParamsMifare.setNumberOfBytes(getSettingIntValue(3));
                    oParams = oParamsMifare;
                } else if(szSelectedItem.equals(NTAG203)) {
                    TagHidCfgParametersMifare oParamsMifare =
                            new TagHidCfgParametersMifare(TagHidCfgParametersMifare.MifareType.NTAG203);
                    oParamsMifare.setBlockNumber(getSettingByteValue(1));
                    oParamsMifare.setOffset(getSettingByteValue(2));
                    oParamsMifare.setNumberOfBytes(getSettingIntValue(3));
                    oParams = oParamsMifare;
                } else if(szSelectedItem.equals(MIFAREULC)) {
                    TagHidCfgParametersMifare oParamsMifare =
                            new TagHidCfgParametersMifare(TagHidCfgParametersMifare.MifareType.MIFAREULC);
                    oParamsMifare.setBlockNumber(getSettingByteValue(1));
                    oParamsMifare.setOffset(getSettingByteValue(2));
                    oParamsMifare.setNumberOfBytes(getSettingIntValue(3));
                    oParams = oParamsMifare;
                } else if(szSelectedItem.equals(DESFIRE)) {
                    TagHidCfgParametersDesfire oParamsDesfire =
                            new TagHidCfgParametersDesfire();
                    // The application ID and offset come from three-byte inputs, so they are read
                    // as ints without the 0 to 255 check.
                    oParamsDesfire.setAid(getSettingIntValue(1));
                    oParamsDesfire.setPiccKeyNo(getSettingByteValue(2));
                    oParamsDesfire.setFileNo(getSettingByteValue(3));
                    oParamsDesfire.setOffset(getSettingIntValue(4));
                    // DES and 2K3DES share the same authentication command
                    switch(getSettingByteValue(5)) {
                        case 0:
                            oParamsDesfire.setAuthType((byte) 0xFF);
                            break;
                        case 1:
                            oParamsDesfire.setAuthType((byte) 0x0A);
                            break;
                        case 2:
                            oParamsDesfire.setAuthType((byte) 0x0A);
                            break;
                        case 3:
                            oParamsDesfire.setAuthType((byte) 0x1A);
                            break;
                        case 4:
                            oParamsDesfire.setAuthType((byte) 0xAA);
                            break;
                        default:
                            break;
                    }
                    oParamsDesfire.setNumberOfBytes(getSettingIntValue(6));
                    oParams = oParamsDesfire;
                } else if(szSelectedItem.equals(TOPAZ)) {
                    TagHidCfgParametersTopaz oParamsTopaz =
                            new TagHidCfgParametersTopaz();
                    oParamsTopaz.setBlockNumber(getSettingByteValue(1));
                    oParamsTopaz.setOffset(getSettingByteValue(2));
                    // Topaz and ISO 15693 read the count through the byte getter, so values above
                    // 255 are rejected, matching the one-byte length in their rows.
                    oParamsTopaz.setNumberOfBytes(getSettingByteValue(3));
                    oParams = oParamsTopaz;
                } else if(szSelectedItem.equals(ISO15693)) {
                    TagHidCfgParametersIso15693 oParamsIso15693 =
                            new TagHidCfgParametersIso15693();
                    oParamsIso15693.setBlockNumber(getSettingByteValue(1));
                    oParamsIso15693.setOffset(getSettingByteValue(2));
                    oParamsIso15693.setNumberOfBytes(getSettingByteValue(3));
                    oParams = oParamsIso15693;
                } else {
                    // Reached only if the list holds a name that none of the comparisons above
                    // matches; it is reported as a warning, while input errors below are reported
                    // as info.
                    ErrorHandling.handle("Selected card type is invalid!", ErrorHandling.ErrorLevel.EL_WARNING);
                }
            } catch(NumberFormatException ex) {
                ErrorHandling.handle("A given parameter doesn't have the right " +
                        "format: " + ex.getMessage(), ErrorHandling.ErrorLevel.EL_INFO);
            } catch(IllegalArgumentException ex) {
                ErrorHandling.handle("A given parameter is invalid: " + ex.getMessage(), ErrorHandling.ErrorLevel.EL_INFO);
            }
        } else {
            ErrorHandling.handle("No card type selected!", ErrorHandling.ErrorLevel.EL_INFO);
        }
        return oParams;
    }
    
    /**
     * Builds every component once, gives the panel a titled border, and lays it out with
     * GroupLayout in two columns: labels on the left, inputs on the right, in rows for the card
     * type and then settings 1 to 6.
     */
    private void initComponents() {
        oLblSetting1 = new JLabel();
        oLblSetting2 = new JLabel();
        oLblSetting3 = new JLabel();
        oLblSetting4 = new JLabel();
        oLblSetting5 = new JLabel();
        oLblSetting6 = new JLabel();
        oLblCardType = new JLabel();
        oDrpCardType = new JComboBox<>();
        oDrpSetting5 = new JComboBox<>();
        oTxtSetting1 = new HexTextField();
        oTxtSetting2 = new HexTextField();
        oTxtSetting3 = new HexTextField();
        oTxtSetting4 = new HexTextField();
        oTxtSetting6 = new HexTextField();

        setBorder(BorderFactory.createTitledBorder(null, "Tag memory read settings", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Verdana", Font.BOLD | Font.ITALIC, 11)));

        oLblSetting1.setText("-");

        oLblSetting2.setText("-");

        oLblSetting3.setText("-");

        oLblSetting4.setText("-");

        oLblSetting5.setText("-");

        oLblSetting6.setText("-");

        oLblCardType.setText("Chip type:");

        // Nine visible rows match the nine entries of aszCardModes, so the whole list opens
        // without scrolling.
        oDrpCardType.setMaximumRowCount(9);
        // This listener links a selection, made by the user or by loadConfig, to
        // fillCardTypeSettings.
        oDrpCardType.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                oDrpCardTypeActionPerformed(evt);
            }
        });

        oTxtSetting1.setAllowDecimals(true);

        oTxtSetting2.setAllowDecimals(true);

        oTxtSetting3.setAllowDecimals(true);

        oTxtSetting4.setAllowDecimals(true);

        oTxtSetting6.setAllowDecimals(true);

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // Horizontally, the labels share one parallel group and the inputs another, separated by
        // an unrelated gap; the card type box has a fixed width of 146 pixels while the other
        // inputs stretch.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                                .addComponent(oLblSetting4, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(oLblSetting3, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(oLblSetting2, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(oLblSetting1, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(oLblCardType, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 145, Short.MAX_VALUE)
                                .addComponent(oLblSetting5, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(oLblSetting6, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(oTxtSetting1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(oTxtSetting2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(oTxtSetting4, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(oDrpSetting5, GroupLayout.Alignment.TRAILING, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(oTxtSetting6, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(oDrpCardType, GroupLayout.PREFERRED_SIZE, 146, GroupLayout.PREFERRED_SIZE)
                                .addComponent(oTxtSetting3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addContainerGap())
        );
        // Vertically, each label is paired with its input on a shared baseline, with a related gap
        // between rows and a flexible gap at the bottom.
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(oLblCardType)
                                .addComponent(oDrpCardType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(oLblSetting1)
                                .addComponent(oTxtSetting1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(oLblSetting2)
                                .addComponent(oTxtSetting2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(oLblSetting3)
                                .addComponent(oTxtSetting3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(oLblSetting4)
                                .addComponent(oTxtSetting4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(oLblSetting5)
                                .addComponent(oDrpSetting5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(oLblSetting6, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
                                .addComponent(oTxtSetting6, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        ));
    }

    /**
     * Delegates to fillCardTypeSettings; the event object itself is not used.
     */
    private void oDrpCardTypeActionPerformed(ActionEvent evt) {
        fillCardTypeSettings();
    }

}
