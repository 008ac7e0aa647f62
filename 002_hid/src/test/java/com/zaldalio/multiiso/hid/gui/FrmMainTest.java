/*
 * Drives FrmMain through its controls and buttons against two readers set up by multiiso.standin
 * properties, reaching private fields and methods by reflection. Actions run on the event dispatch
 * thread. A click is queued with invokeLater so that a modal message or file chooser it opens can
 * be found and closed from the test thread. Each test gets a window from openWindow and may open
 * more through open; closeWindows disposes all of them and clears the properties.
 */
package com.zaldalio.multiiso.hid.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zaldalio.multiiso.hid.cfg.TagHidCfg;
import com.zaldalio.multiiso.hid.pcsc.MultiIsoReader;
import com.zaldalio.multiiso.standin.StandInReader;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs FrmMain against two stand-in readers of stubs/, selected by the flags in surefire's argLine
public class FrmMainTest {

	@Rule
	public TemporaryFolder oTmp = new TemporaryFolder();

	/**
	 * Collects every window opened, fresh ones included, so closeWindows can dispose them all and
	 * stop their reader searches.
	 */
	private final List<FrmMain> aoWindows = new ArrayList<FrmMain>();
	private FrmMain oFrmMain;

	@Before
	public void openWindow() throws Exception {
		// Set before the window opens, so open can wait for exactly two readers in the list.
		System.setProperty("multiiso.standin.readers", "2");
		oFrmMain = open();
	}

	@After
	public void closeWindows() throws Exception {
		// Disposing on the event thread fires windowClosed, which stops each window's reader
		// search.
		for (FrmMain oWindow : aoWindows)
			SwingUtilities.invokeAndWait(() -> oWindow.dispose());
		for (String szSetting : new String[]{"readers", "pin", "firmware", "keyboard"})
			System.clearProperty("multiiso.standin." + szSetting);
	}

	// a main window as main() opens it, once it lists the readers
	FrmMain open() throws Exception {
		// A one-element array carries the window out of the lambda, which cannot assign a local
		// variable.
		FrmMain[] aoWindow = new FrmMain[1];
		SwingUtilities.invokeAndWait(() -> {
			aoWindow[0] = new FrmMain();
			aoWindow[0].setVisible(true);
		});
		aoWindows.add(aoWindow[0]);
		// Waits for two readers because the search starts only once the window has opened, not in
		// the constructor.
		waitFor(() -> this.<JComboBox>field(aoWindow[0], "oDrpReader").getItemCount() == 2);
		return aoWindow[0];
	}

	@SuppressWarnings("unchecked")
	<T> T field(Object oOwner, String szName) {
		try {
			// getDeclaredField looks only in the owner's own class, so fields declared in a
			// superclass are not found.
			Field oField = oOwner.getClass().getDeclaredField(szName);
			oField.setAccessible(true);
			return (T) oField.get(oOwner);
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException(ex);
		}
	}

	static void waitFor(BooleanSupplier oCondition) throws InterruptedException {
		// 100 tries 50 ms apart allow about 5 seconds before the test fails.
		for (int n = 0; n < 100; n++) {
			if (oCondition.getAsBoolean())
				return;
			Thread.sleep(50);
		}
		fail("timed out");
	}

	// what a showing dialog holds (a JOptionPane or a JFileChooser), or null
	static Component dialogContent() throws Exception {
		// If a modal dialog is waiting, its own event loop runs this empty task, so the call
		// returns while the dialog is showing. FrmInformation is skipped so the About dialog never
		// counts as a message.
		SwingUtilities.invokeAndWait(() -> {}); // runs once the last action is done, or while its dialog waits
		for (Window oWindow : Window.getWindows())
			if (oWindow.isShowing() && oWindow instanceof JDialog && !(oWindow instanceof FrmInformation))
				return ((JDialog) oWindow).getContentPane().getComponent(0);
		return null;
	}

	// the message that ErrorHandling shows, closed, or null where there is none
	static String takeMessage() throws Exception {
		Component oContent = dialogContent();
		if (!(oContent instanceof JOptionPane))
			return null;
		// Disposing the dialog ends its modal wait, which lets the clicked action go on. The
		// message is then read from the pane, which is still held.
		SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(oContent).dispose());
		return ((JOptionPane) oContent).getMessage().toString();
	}

	// clicks the button and returns the message that it shows
	String click(Object oOwner, String szButton) throws Exception {
		JButton oBtn = field(oOwner, szButton);
		// invokeLater is used because invokeAndWait would block while the clicked action waits on
		// a modal dialog that only this thread can close.
		SwingUtilities.invokeLater(() -> oBtn.doClick());
		return takeMessage();
	}

	// picks the file in the file chooser that shows and returns the message that follows
	static String choose(File oFile) throws Exception {
		// A showing dialog that is not a file chooser makes this cast throw ClassCastException.
		JFileChooser oChooser = (JFileChooser) dialogContent();
		SwingUtilities.invokeLater(() -> {
			oChooser.setSelectedFile(oFile);
			// approveSelection closes the chooser with the approve result, so the save or load
			// goes on with this file.
			oChooser.approveSelection();
		});
		return takeMessage();
	}

	void setText(Object oOwner, String szField, String szText) throws Exception {
		HexTextField oTxt = field(oOwner, szField);
		SwingUtilities.invokeAndWait(() -> oTxt.setText(szText));
	}

	void select(Object oOwner, String szField, int nIndex) throws Exception {
		JComboBox oDrp = field(oOwner, szField);
		SwingUtilities.invokeAndWait(() -> oDrp.setSelectedIndex(nIndex));
	}

	void check(Object oOwner, String szField) throws Exception {
		JCheckBox oChk = field(oOwner, szField);
		SwingUtilities.invokeAndWait(() -> oChk.setSelected(true));
	}

	// the command of the configuration that the window shows
	static String commandOf(FrmMain oWindow) throws Exception {
		// Calls the private getConfigFromControls; a refused configuration gives null, which fails
		// here.
		Method oMethod = FrmMain.class.getDeclaredMethod("getConfigFromControls");
		oMethod.setAccessible(true);
		return ((TagHidCfg) oMethod.invoke(oWindow)).getCommandStr();
	}

	void setDesfireConfig(FrmMain oWindow, String szNumberOfBytes) throws Exception {
		// Index 2 is memory reading. The fields take an AID of 0x112233 and the given number of
		// bytes, plus ASCII mode and an LF delimiter of 0D, so both the HF and LF parts differ
		// from the defaults.
		select(oWindow, "oDrpHidMode", 2);
		PanMemParams oMem = field(oWindow, "oPanMemParams");
		JComboBox oDrpCardType = field(oMem, "oDrpCardType");
		SwingUtilities.invokeAndWait(() -> oDrpCardType.setSelectedItem("MIFARE DESFire"));
		setText(oMem, "oTxtSetting1", "0x112233");
		setText(oMem, "oTxtSetting2", "0");
		setText(oMem, "oTxtSetting3", "2");
		setText(oMem, "oTxtSetting4", "0");
		select(oMem, "oDrpSetting5", 4);
		setText(oMem, "oTxtSetting6", szNumberOfBytes);
		check(oWindow, "oChkAsciiMode");
		setText(oWindow, "oTxtDelimiterLf", "0D");
	}

	@Test
	public void readerListFollowsTheReadersWhileTheWindowIsOpen() throws Exception {
		JComboBox oDrpReader = field(oFrmMain, "oDrpReader");
		// Item 1 is the second reader, named by its index.
		assertEquals("Multi-ISO stand-in reader 1", oDrpReader.getItemAt(1));
		boolean[] abOffEventThread = {false};
		SwingUtilities.invokeAndWait(() -> oDrpReader.getModel().addListDataListener(new ListDataListener() {
			// Records whether any change to the list model arrives off the event dispatch thread.
			public void intervalAdded(ListDataEvent evt) { abOffEventThread[0] |= !SwingUtilities.isEventDispatchThread(); }
			public void intervalRemoved(ListDataEvent evt) { intervalAdded(evt); }
			public void contentsChanged(ListDataEvent evt) { intervalAdded(evt); }
		}));
		System.setProperty("multiiso.standin.readers", "3");
		waitFor(() -> oDrpReader.getItemCount() == 3);
		assertFalse("the reader list changed off the event thread", abOffEventThread[0]);

		SwingUtilities.invokeAndWait(() -> oFrmMain.dispose());
		System.setProperty("multiiso.standin.readers", "1");
		// After dispose, the list must stay at 3 even though the property drops to 1, which shows
		// the search has stopped; 1.5 s gives it time to change if it had not.
		Thread.sleep(1500);
		assertEquals(3, oDrpReader.getItemCount());
		// The search must not have raised any message dialog.
		assertNull(takeMessage());
	}

	@Test
	public void keysLoadIntoTheSelectedReaderAlone() throws Exception {
		PanKeyLoading oPan = field(oFrmMain, "oPanKeyLoading");
		// Selects the second reader; the key loading panel follows the selection, so the keys must
		// land on reader 1 alone.
		select(oFrmMain, "oDrpReader", 1);

		setText(oPan, "oTxtClassicKey", "A0A1A2A3A4A5");
		select(oPan, "oDrpClassicKeyNumber", 5);
		assertEquals("Key loaded successfully!", click(oPan, "oBtnClassicSet"));

		select(oPan, "oDrpDesfireEncryption", 3);
		setText(oPan, "oTxtDesfireAid", "A1B2C3");
		setText(oPan, "oTxtDesfireKey1", "00112233445566778899AABBCCDDEEFF");
		assertEquals("Key loaded successfully!", click(oPan, "oBtnDesfireSet"));

		assertEquals("Key loaded successfully!", click(oPan, "oBtnUlcSet"));

		// Keys are recorded per reader under a name with type and numbers. The DESFire record
		// starts with the AID bytes reversed: C3B2A1 for A1B2C3.
		assertEquals("A0A1A2A3A4A5", StandInReader.get(1).getKey("MIFARE Classic 05 60"));
		assertEquals("C3B2A10000112233445566778899AABBCCDDEEFF0000000000000000", StandInReader.get(1).getKey("MIFARE DESFire 00"));
		assertEquals("49454D4B41455242214E4143554F5946", StandInReader.get(1).getKey("MIFARE Ultralight C"));
		assertNull(StandInReader.get(0).getKey("MIFARE Classic 05 60"));
		assertNull(StandInReader.get(0).getKey("MIFARE DESFire 00"));
		assertNull(StandInReader.get(0).getKey("MIFARE Ultralight C"));
	}

	@Test
	public void keyLoadingRefusesWrongPinAndShortKey() throws Exception {
		PanKeyLoading oPan = field(oFrmMain, "oPanKeyLoading");
		System.setProperty("multiiso.standin.pin", "1122334455667788");
		setText(oPan, "oTxtClassicKey", "B0B1B2B3B4B5");
		// With the PIN property set and the panel's PIN field untouched, loading fails at
		// authentication.
		assertTrue(click(oPan, "oBtnClassicSet").startsWith("Failed to authenticate. Please check the Reader PIN:"));

		setText(oPan, "oTxtReaderPin", "1122334455667788");
		// With the right PIN entered, five bytes instead of six are refused with the length
		// message.
		setText(oPan, "oTxtClassicKey", "B0B1B2B3B4");
		assertEquals("The key should be a hexadecimal string with a length of 6 bytes e.g. FF00FF00FF00.",
			click(oPan, "oBtnClassicSet"));
		// Neither attempt stored a key on reader 0.
		assertNull(StandInReader.get(0).getKey("MIFARE Classic 00 60"));
	}

	@Test
	public void aboutShowsTheLogoAndEscapeClosesIt() throws Exception {
		// No message is returned, since dialogContent ignores FrmInformation.
		assertNull(click(oFrmMain, "oBtnAbout"));
		FrmInformation[] aoInfo = new FrmInformation[1];
		for (Window oWindow : Window.getWindows())
			if (oWindow instanceof FrmInformation && oWindow.isShowing())
				aoInfo[0] = (FrmInformation) oWindow;
		assertNotNull(this.<JLabel>field(aoInfo[0], "oLblImage").getIcon());

		// The action bound to Escape is run directly, as a key press would run it, and the dialog
		// must no longer be showing.
		SwingUtilities.invokeAndWait(() -> aoInfo[0].getRootPane()
			.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0))
			.actionPerformed(new ActionEvent(aoInfo[0].getRootPane(), ActionEvent.ACTION_PERFORMED, null)));
		assertFalse(aoInfo[0].isShowing());
	}

	@Test
	public void hidConfigWrittenIsReadBackIntoAFreshWindow() throws Exception {
		System.setProperty("multiiso.standin.firmware", "2.05");
		System.setProperty("multiiso.standin.keyboard", "false");
		// No PIN property is set here, so writing needs no PIN; the written configuration is then
		// read into a second window.
		setDesfireConfig(oFrmMain, "32");
		setText(oFrmMain, "oTxtCharacterDelay", "5"); // a single digit is kept
		assertEquals("Configuration written successfully!", click(oFrmMain, "oBtnWrite"));

		FrmMain oFresh = open();
		// The keyboard property set to false gives the warning, and it comes after the
		// configuration is shown.
		assertEquals("The selected reader has no keyboard interface: it will not type what it reads.", click(oFresh, "oBtnRead"));
		// The first 20 bytes show the count 0x1F, mode 01, the AID 0x112233 as 332211 and 32 bytes
		// as 200000, both low byte first.
		assertEquals("FF0000001F19" + "0103" + "332211" + "00" + "AA" + "02" + "000000" + "200000", commandOf(oFresh).substring(0, 40));
		assertEquals(commandOf(oFrmMain), commandOf(oFresh));
		// Hex characters 54 to 56 are byte 27, where the character delay 5 appears as 05.
		assertEquals("05", commandOf(oFresh).substring(54, 56));
		assertEquals("Firmware version: 2.05", this.<JLabel>field(oFresh, "oLblFirmware").getText());
	}

	@Test
	public void writeRefusesInvalidConfigurationAndWrongPin() throws Exception {
		// Keeps the reader's current configuration to show that the refused writes leave it as it
		// was.
		String szKept = MultiIsoReader.getHidConfig(0);
		setDesfireConfig(oFrmMain, "0");
		// Zero bytes is refused by isValid before anything reaches the reader.
		assertTrue(click(oFrmMain, "oBtnWrite").startsWith("The configuration is invalid:\nInvalid number of bytes!"));

		// UID mode has no memory parameters, so validation passes and the write reaches
		// authentication, which the PIN property makes fail.
		select(oFrmMain, "oDrpHidMode", 1);
		System.setProperty("multiiso.standin.pin", "1122334455667788");
		assertEquals("Writing the configuration failed: Error in reader authentication! Error: 6300", click(oFrmMain, "oBtnWrite"));
		assertEquals(szKept, MultiIsoReader.getHidConfig(0));
	}

	@Test
	public void savedConfigurationLoadsWithTheReaderPin() throws Exception {
		File oFile = new File(oTmp.getRoot(), "uid.hid");
		select(oFrmMain, "oDrpHidMode", 1);
		check(oFrmMain, "oChkReverseUid");
		setText(field(oFrmMain, "oPanKeyLoading"), "oTxtReaderPin", "1122334455667788");
		// Save opens a file chooser rather than a message, so click returns null and choose then
		// writes the file.
		assertNull(click(oFrmMain, "oBtnSave"));
		assertNull(choose(oFile));

		FrmMain oFresh = open();
		// Loading restores the mode, the check box and the PIN field in a window that never had
		// them set.
		assertNull(click(oFresh, "oBtnLoad"));
		assertNull(choose(oFile));
		assertTrue(this.<JCheckBox>field(oFresh, "oChkReverseUid").isSelected());
		assertEquals(commandOf(oFrmMain), commandOf(oFresh));
		assertEquals("1122334455667788", this.<HexTextField>field(field(oFresh, "oPanKeyLoading"), "oTxtReaderPin").getText());
	}
}
