/*
 * Swing main window for setting what a Multi-ISO reader types as a keyboard: the HID mode and
 * output options for HF and LF tags, the memory reading parameters, and key loading for the reader
 * picked in the list. Every action converts between the controls and a TagHidCfg.
 * getConfigFromControls builds one for writing or saving, and showConfig fills the controls from
 * one read from the reader or from a file. The reader list is fed by oSearchReaderThread from
 * window open to close, and writing first authenticates with the PIN held in the key loading
 * panel. Failures are shown through ErrorHandling instead of being thrown.
 */
package com.zaldalio.multiiso.hid.gui;

import com.zaldalio.helpers.Conversion;
import com.zaldalio.helpers.ErrorHandling;
import com.zaldalio.multiiso.hid.cfg.TagHidCfg;
import com.zaldalio.multiiso.hid.cfg.TagHidCfgFactory;
import com.zaldalio.multiiso.hid.cfg.TagHidCfgParameters;
import com.zaldalio.multiiso.hid.pcsc.CardReader;
import com.zaldalio.multiiso.hid.pcsc.MultiIsoReader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * Main window: the reader list, the HID configuration and the key loading of the selected reader.
 */
public class FrmMain extends JFrame {

    /**
     * Maps the index of the HID mode list to its mode, so its order must match the labels Off, UID
     * and Memory reading given to oDrpHidMode.
     */
    private static final TagHidCfg.HidMode[] aenHidModes = {
        TagHidCfg.HidMode.HID_MODE_OFF, TagHidCfg.HidMode.HID_MODE_UID, TagHidCfg.HidMode.HID_MODE_MEM};

    // size of the configuration last read or loaded
    private byte byCfgSize = 36;

    /**
     * Passed to the reader list's constructor as its contents, so the list shows what this thread
     * finds while it runs.
     */
    private SearchReaderThread oSearchReaderThread;
    private JComboBox oDrpReader;
    private JComboBox oDrpHidMode;
    private JLabel oLblReader;
    private JLabel oLblFirmware;
    private JButton oBtnAbout;
    private JButton oBtnRead;
    private JButton oBtnWrite;
    private JButton oBtnSave;
    private JButton oBtnLoad;
    private JCheckBox oChkReverseUid;
    private JCheckBox oChkDelimiter;
    private JCheckBox oChkAsciiMode;
    private JCheckBox oChkReverseUidLf;
    private JCheckBox oChkDelimiterLf;
    private JCheckBox oChkAsciiModeLf;
    private JCheckBox oChkDecimalModeLf;
    private HexTextField oTxtDelimiter;
    private HexTextField oTxtCharacterDelay;
    private HexTextField oTxtDelimiterLf;
    private HexTextField oTxtCharacterDelayLf;
    private HexTextField oTxtModeLf;
    private JPanel oPanReader;
    private JPanel oPanHidCfg;
    private JPanel oPanHf;
    private JPanel oPanLf;
    private JPanel oPanButtons;
    /**
     * getCardConfigParams gives null when its fields are refused, and loadConfig fills its fields
     * from a configuration.
     */
    private PanMemParams oPanMemParams;
    /**
     * Holds the reader PIN used for writing and saving, and is told the index of the selected
     * reader for key loading.
     */
    private PanKeyLoading oPanKeyLoading;

    public FrmMain() {
        initComponents();
    }

    private void initComponents() {
        oSearchReaderThread = new SearchReaderThread();
        oDrpReader = new JComboBox(oSearchReaderThread);
        oLblReader = new JLabel("Reader:");
        oBtnAbout = new JButton("About");
        oPanReader = new JPanel(new FlowLayout(FlowLayout.LEFT));
        oPanKeyLoading = new PanKeyLoading();
        oLblFirmware = new JLabel("Firmware version: -");
        oDrpHidMode = new JComboBox(new String[]{"Off", "UID", "Memory reading"});
        oBtnRead = new JButton("Read from reader");
        oBtnWrite = new JButton("Write to reader");
        oBtnSave = new JButton("Save to file");
        oBtnLoad = new JButton("Load from file");
        oChkReverseUid = new JCheckBox("Reverse UID");
        oChkDelimiter = new JCheckBox("Delimiter between bytes");
        oChkAsciiMode = new JCheckBox("ASCII mode");
        oChkReverseUidLf = new JCheckBox("Reverse UID");
        oChkDelimiterLf = new JCheckBox("Delimiter between bytes");
        oChkAsciiModeLf = new JCheckBox("ASCII mode");
        oChkDecimalModeLf = new JCheckBox("Decimal mode");
        oTxtDelimiter = newByteField();
        oTxtCharacterDelay = newByteField();
        oTxtDelimiterLf = newByteField();
        oTxtCharacterDelayLf = newByteField();
        oTxtModeLf = newByteField();
        oPanHidCfg = new JPanel();
        oPanHf = new JPanel(new GridLayout(0, 2));
        oPanLf = new JPanel(new GridLayout(0, 2));
        oPanButtons = new JPanel(new GridLayout(0, 2));
        oPanMemParams = new PanMemParams();

        setTitle("Acme Multi-ISO Keyboard Configurator");
        // DISPOSE_ON_CLOSE makes closing fire windowClosed, which stops the reader search; merely
        // hiding the window would leave it running.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // the reader list follows the readers while the window is open
        addWindowListener(new WindowAdapter() {
            // Starting on windowOpened rather than in the constructor means a window that is never
            // shown never starts a search.
            @Override
            public void windowOpened(WindowEvent evt) {
                oSearchReaderThread.start();
            }

            @Override
            public void windowClosed(WindowEvent evt) {
                oSearchReaderThread.stop();
            }
        });

        // A fixed prototype sizes the list once instead of measuring each reader name, so its
        // width stays put as readers come and go.
        oDrpReader.setPrototypeDisplayValue("Multi-ISO reader name of a usual length 00");
        // Item events fire for both the deselected and the newly selected entry, so the panel may
        // be told twice; the last call leaves it on the new index.
        oDrpReader.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent evt) {
                oPanKeyLoading.setReaderIndex(oDrpReader.getSelectedIndex());
            }
        });

        oBtnAbout.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                oBtnAboutActionPerformed(evt);
            }
        });

        // the memory reading settings are used in memory reading mode only
        oPanMemParams.setEnabled(false);
        // The panel starts disabled because the mode list starts at index 0, Off; each change of
        // mode enables it only for memory reading.
        oDrpHidMode.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                oPanMemParams.setEnabled(getHidMode() == TagHidCfg.HidMode.HID_MODE_MEM);
            }
        });

        oBtnRead.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                readConfig();
            }
        });
        oBtnWrite.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                writeConfig();
            }
        });
        oBtnSave.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                saveConfig();
            }
        });
        oBtnLoad.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                loadConfig();
            }
        });

        oPanReader.add(oLblReader);
        oPanReader.add(oDrpReader);
        oPanReader.add(oLblFirmware);
        oPanReader.add(oBtnAbout);

        // Both tag panels are two-column grids that pair controls row by row. The empty label
        // after ASCII mode keeps "Delimiter:" and its field on one row.
        oPanHf.setBorder(BorderFactory.createTitledBorder(null, "HF tags", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Verdana", Font.BOLD | Font.ITALIC, 11)));
        oPanHf.add(new JLabel("HID mode:"));
        oPanHf.add(oDrpHidMode);
        oPanHf.add(oChkReverseUid);
        oPanHf.add(oChkDelimiter);
        oPanHf.add(oChkAsciiMode);
        oPanHf.add(new JLabel());
        oPanHf.add(new JLabel("Delimiter:"));
        oPanHf.add(oTxtDelimiter);
        oPanHf.add(new JLabel("Character delay:"));
        oPanHf.add(oTxtCharacterDelay);

        oPanLf.setBorder(BorderFactory.createTitledBorder(null, "LF tags", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Verdana", Font.BOLD | Font.ITALIC, 11)));
        oPanLf.add(oChkReverseUidLf);
        oPanLf.add(oChkDelimiterLf);
        oPanLf.add(oChkAsciiModeLf);
        oPanLf.add(oChkDecimalModeLf);
        oPanLf.add(new JLabel("Delimiter:"));
        oPanLf.add(oTxtDelimiterLf);
        oPanLf.add(new JLabel("Character delay:"));
        oPanLf.add(oTxtCharacterDelayLf);
        oPanLf.add(new JLabel("Mode:"));
        oPanLf.add(oTxtModeLf);

        oPanButtons.add(oBtnRead);
        oPanButtons.add(oBtnWrite);
        oPanButtons.add(oBtnSave);
        oPanButtons.add(oBtnLoad);

        oPanHidCfg.setBorder(BorderFactory.createTitledBorder(null, "HID configuration", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Verdana", Font.BOLD, 12),
                new Color(0, 156, 200)));
        oPanHidCfg.setLayout(new BoxLayout(oPanHidCfg, BoxLayout.Y_AXIS));
        oPanHidCfg.add(oPanHf);
        oPanHidCfg.add(oPanMemParams);
        oPanHidCfg.add(oPanLf);
        oPanHidCfg.add(oPanButtons);

        // wide enough for the tabs of the key loading panel
        oPanKeyLoading.setPreferredSize(new Dimension(450, oPanKeyLoading.getPreferredSize().height));

        getContentPane().add(oPanReader, BorderLayout.NORTH);
        getContentPane().add(oPanHidCfg, BorderLayout.WEST);
        getContentPane().add(oPanKeyLoading, BorderLayout.CENTER);
        // pack sizes the window from the preferred sizes before setLocationRelativeTo(null)
        // centers it on the screen.
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Each field takes a single byte, two hex digits; a single digit such as 5 is read as 0x05.
     */
    private static HexTextField newByteField() {
        HexTextField oTxt = new HexTextField();
        oTxt.setMaxLength(1);
        return oTxt;
    }

    private TagHidCfg.HidMode getHidMode() {
        // The mode is looked up by list index through aenHidModes, not by label text.
        return aenHidModes[oDrpHidMode.getSelectedIndex()];
    }

    /**
     * Builds the configuration set in the window
     * @return the configuration, or null when the memory reading settings are refused
     */
    private TagHidCfg getConfigFromControls() {
        // Parameters are asked for only in memory reading mode; the other modes build a
        // configuration with null parameters.
        TagHidCfgParameters oParams = null;
        if (getHidMode() == TagHidCfg.HidMode.HID_MODE_MEM) {
            oParams = oPanMemParams.getCardConfigParams();
            // A null from the panel means its fields were refused. null is passed on so that
            // writing and saving do nothing.
            if (oParams == null) {
                return null;
            }
        }
        TagHidCfg oCfg = new TagHidCfg(getHidMode(), oParams);
        oCfg.setReverseUID(oChkReverseUid.isSelected());
        oCfg.enableDelimiter(oChkDelimiter.isSelected());
        oCfg.enableAsciiMode(oChkAsciiMode.isSelected());
        oCfg.setReverseUID_LF(oChkReverseUidLf.isSelected());
        oCfg.enableDelimiter_LF(oChkDelimiterLf.isSelected());
        oCfg.enableAsciiMode_LF(oChkAsciiModeLf.isSelected());
        oCfg.enableDecimalMode_LF(oChkDecimalModeLf.isSelected());
        oCfg.setDelimiter(oTxtDelimiter.getByte());
        oCfg.setCharacterDelay(oTxtCharacterDelay.getByte());
        oCfg.byDelimiter_LF = oTxtDelimiterLf.getByte();
        oCfg.byCharacterDelay_LF = oTxtCharacterDelayLf.getByte();
        oCfg.enMode_LF = oTxtModeLf.getByte();
        // Copies the size of the last configuration read or loaded (36 if there was none), so a
        // rebuilt configuration keeps the size the reader reported, such as 28 for a short answer.
        oCfg.byCfgSize = byCfgSize;
        return oCfg;
    }

    // sets every control from the configuration
    private void showConfig(TagHidCfg oCfg) {
        // The size is stored first, so a later write or save uses the size of this configuration.
        byCfgSize = oCfg.byCfgSize;
        // Setting the mode index also fires the mode list's action listener, which enables the
        // memory panel only for memory reading.
        oDrpHidMode.setSelectedIndex(Arrays.asList(aenHidModes).indexOf(oCfg.getHidMode()));
        if (oCfg.getHidMode() == TagHidCfg.HidMode.HID_MODE_MEM) {
            // For the other modes, the memory panel keeps its previous values, unused while it is
            // disabled.
            oPanMemParams.loadConfig(oCfg.getMemoryReadingParameters());
        }
        oChkReverseUid.setSelected(oCfg.isReverseUIDEnabled());
        oChkDelimiter.setSelected(oCfg.isDelimiterEnabled());
        oChkAsciiMode.setSelected(oCfg.isAsciiModeEnabled());
        oChkReverseUidLf.setSelected(oCfg.isReverseUIDEnabled_LF());
        oChkDelimiterLf.setSelected(oCfg.isDelimiterEnabled_LF());
        oChkAsciiModeLf.setSelected(oCfg.isAsciiModeEnabled_LF());
        oChkDecimalModeLf.setSelected(oCfg.isDecimalModeEnabled_LF());
        // Each byte is shown as two upper-case hex digits, e.g. 0x0D as 0D. The LF delay and mode
        // are read from public fields rather than getters.
        oTxtDelimiter.setText(Conversion.bytesToHex(new byte[]{oCfg.getDelimiter()}));
        oTxtCharacterDelay.setText(Conversion.bytesToHex(new byte[]{oCfg.getCharacterDelay()}));
        oTxtDelimiterLf.setText(Conversion.bytesToHex(new byte[]{oCfg.getDelimiter_LF()}));
        oTxtCharacterDelayLf.setText(Conversion.bytesToHex(new byte[]{oCfg.byCharacterDelay_LF}));
        oTxtModeLf.setText(Conversion.bytesToHex(new byte[]{oCfg.enMode_LF}));
    }

    private void readConfig() {
        int nReaderIndex = oDrpReader.getSelectedIndex();
        try {
            // The reader's hex answer goes through the factory, so a malformed answer throws
            // before showConfig and leaves every control as it was.
            showConfig(TagHidCfgFactory.getConfigFromHexString(MultiIsoReader.getHidConfig(nReaderIndex)));
            int nVersion = MultiIsoReader.getFirmwareVersion(nReaderIndex);
            // The version is an integer of major times 100 plus minor: 205 shows as 2.05, with
            // %02d keeping the zero before the 5.
            oLblFirmware.setText(String.format("Firmware version: %d.%02d", nVersion / 100, nVersion % 100));
            // This warning comes after the configuration is shown, so a reader without a keyboard
            // interface still has its settings displayed.
            if (!MultiIsoReader.hasKeyboardInterface(nReaderIndex)) {
                ErrorHandling.handle("The selected reader has no keyboard interface: it will not type what it reads.",
                        ErrorHandling.ErrorLevel.EL_WARNING);
            }
        } catch (Exception ex) {
            // Any failure, including a missing card or a refused answer, becomes a warning.
            // Settings shown before the failure stay on screen.
            ErrorHandling.handle("Reading the configuration failed: " + ex.getMessage(), ErrorHandling.ErrorLevel.EL_WARNING);
        }
    }

    private void writeConfig() {
        TagHidCfg oCfg = getConfigFromControls();
        // null means the memory reading fields were already refused, so nothing is sent.
        if (oCfg == null) {
            return;
        }
        if (!oCfg.isValid()) {
            // isValid is checked before the reader is touched. The error text starts with a
            // newline, so each problem goes on its own line after the colon.
            ErrorHandling.handle("The configuration is invalid:" + oCfg.getMemoryReadingParameters().getError(),
                    ErrorHandling.ErrorLevel.EL_WARNING);
            return;
        }
        int nReaderIndex = oDrpReader.getSelectedIndex();
        try {
            // the reader takes a configuration after the PIN of the key loading panel
            MultiIsoReader.authenticateReader(Conversion.bytesToHex(oPanKeyLoading.getReaderKey()), nReaderIndex);
            // Reached only if authenticateReader returned, since it throws on a wrong PIN (for
            // example with status 6300). Only the status 9000 counts as written, and any other
            // status is shown as the error.
            String szResult = CardReader.sendApduCommand(oCfg.getCommand(), nReaderIndex);
            if (szResult.equals("9000")) {
                ErrorHandling.handle("Configuration written successfully!", ErrorHandling.ErrorLevel.EL_INFO);
            } else {
                ErrorHandling.handle("Could not write the configuration! Error: " + szResult, ErrorHandling.ErrorLevel.EL_WARNING);
            }
        } catch (Exception ex) {
            ErrorHandling.handle("Writing the configuration failed: " + ex.getMessage(), ErrorHandling.ErrorLevel.EL_WARNING);
        }
    }

    private void saveConfig() {
        TagHidCfg oCfg = getConfigFromControls();
        JFileChooser oFileChooser = new JFileChooser();
        // The configuration is built before the dialog. A null one short-circuits the condition,
        // so no file chooser opens when the fields are refused.
        if (oCfg != null && oFileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            // The PIN is stored in the configuration so that loading the file puts it back into
            // the key loading panel.
            oCfg.setReaderKey(oPanKeyLoading.getReaderKey());
            try {
                oCfg.serialize(oFileChooser.getSelectedFile().getPath());
            } catch (IOException ex) {
                ErrorHandling.handle(ex.getMessage(), ErrorHandling.ErrorLevel.EL_WARNING);
            }
        }
    }

    private void loadConfig() {
        JFileChooser oFileChooser = new JFileChooser();
        if (oFileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            try {
                // deserialize throws IOException for a file holding another class; the error is
                // shown and the controls stay unchanged.
                TagHidCfg oCfg = TagHidCfg.deserialize(oFileChooser.getSelectedFile().getPath());
                showConfig(oCfg);
                // The PIN is restored after the controls, from the same loaded configuration.
                oPanKeyLoading.setReaderKey(oCfg.getReaderKey());
            } catch (IOException ex) {
                ErrorHandling.handle(ex.getMessage(), ErrorHandling.ErrorLevel.EL_WARNING);
            }
        }
    }

    private void oBtnAboutActionPerformed(ActionEvent evt) {
        FrmInformation oFrmInformation = new FrmInformation(this, true);
        // Escape closes the dialog
        oFrmInformation.getRootPane().registerKeyboardAction(new FrmInformationClosure(oFrmInformation),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        // The Escape binding above is registered before setVisible, so it works as soon as the
        // dialog shows.
        oFrmInformation.setLocationRelativeTo(this);
        oFrmInformation.setVisible(true);
    }

    public static void main(String[] args) {
        // The window is built and shown on the event dispatch thread, where Swing components must
        // be created.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                new FrmMain().setVisible(true);
            }
        });
    }
}
