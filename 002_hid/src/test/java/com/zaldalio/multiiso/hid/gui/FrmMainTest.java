package com.zaldalio.multiiso.hid.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zaldalio.multiiso.standin.StandInReader;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Runs FrmMain against two stand-in readers of stubs/, selected by the flags in surefire's argLine
public class FrmMainTest {

	private FrmMain oFrmMain;

	@Before
	public void openWindow() throws Exception {
		System.setProperty("multiiso.standin.readers", "2");
		SwingUtilities.invokeAndWait(() -> {
			oFrmMain = new FrmMain();
			oFrmMain.setVisible(true);
		});
		waitFor(() -> this.<JComboBox>field(oFrmMain, "oDrpReader").getItemCount() == 2);
	}

	@After
	public void closeWindow() throws Exception {
		SwingUtilities.invokeAndWait(() -> oFrmMain.dispose());
		System.clearProperty("multiiso.standin.readers");
		System.clearProperty("multiiso.standin.pin");
	}

	@SuppressWarnings("unchecked")
	<T> T field(Object oOwner, String szName) {
		try {
			Field oField = oOwner.getClass().getDeclaredField(szName);
			oField.setAccessible(true);
			return (T) oField.get(oOwner);
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException(ex);
		}
	}

	static void waitFor(BooleanSupplier oCondition) throws InterruptedException {
		for (int n = 0; n < 100; n++) {
			if (oCondition.getAsBoolean())
				return;
			Thread.sleep(50);
		}
		fail("timed out");
	}

	// the message dialog that ErrorHandling shows, or null; it is closed
	static String takeMessage() throws Exception {
		for (Window oWindow : Window.getWindows()) {
			if (oWindow.isShowing() && oWindow instanceof JDialog
					&& ((JDialog) oWindow).getContentPane().getComponent(0) instanceof JOptionPane) {
				String szMessage = ((JOptionPane) ((JDialog) oWindow).getContentPane().getComponent(0)).getMessage().toString();
				SwingUtilities.invokeAndWait(() -> oWindow.dispose());
				return szMessage;
			}
		}
		return null;
	}

	// clicks the button and returns the message that it shows
	String click(String szButton, Object oOwner) throws Exception {
		JButton oBtn = field(oOwner, szButton);
		SwingUtilities.invokeLater(() -> oBtn.doClick());
		String[] aszMessage = new String[1];
		waitFor(() -> {
			try {
				return (aszMessage[0] = takeMessage()) != null;
			} catch (Exception ex) {
				throw new IllegalStateException(ex);
			}
		});
		return aszMessage[0];
	}

	void setText(Object oOwner, String szField, String szText) throws Exception {
		HexTextField oTxt = field(oOwner, szField);
		SwingUtilities.invokeAndWait(() -> oTxt.setText(szText));
	}

	void select(Object oOwner, String szField, int nIndex) throws Exception {
		JComboBox oDrp = field(oOwner, szField);
		SwingUtilities.invokeAndWait(() -> oDrp.setSelectedIndex(nIndex));
	}

	@Test
	public void readerListFollowsTheReadersWhileTheWindowIsOpen() throws Exception {
		JComboBox oDrpReader = field(oFrmMain, "oDrpReader");
		assertEquals("Multi-ISO stand-in reader 1", oDrpReader.getItemAt(1));
		System.setProperty("multiiso.standin.readers", "3");
		waitFor(() -> oDrpReader.getItemCount() == 3);

		SwingUtilities.invokeAndWait(() -> oFrmMain.dispose());
		System.setProperty("multiiso.standin.readers", "1");
		Thread.sleep(1500);
		assertEquals(3, oDrpReader.getItemCount());
		assertNull(takeMessage());
	}

	@Test
	public void keysLoadIntoTheSelectedReaderAlone() throws Exception {
		PanKeyLoading oPan = field(oFrmMain, "oPanKeyLoading");
		select(oFrmMain, "oDrpReader", 1);

		setText(oPan, "oTxtClassicKey", "A0A1A2A3A4A5");
		select(oPan, "oDrpClassicKeyNumber", 5);
		assertEquals("Key loaded successfully!", click("oBtnClassicSet", oPan));

		select(oPan, "oDrpDesfireEncryption", 3);
		setText(oPan, "oTxtDesfireAid", "A1B2C3");
		setText(oPan, "oTxtDesfireKey1", "00112233445566778899AABBCCDDEEFF");
		assertEquals("Key loaded successfully!", click("oBtnDesfireSet", oPan));

		assertEquals("Key loaded successfully!", click("oBtnUlcSet", oPan));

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
		assertTrue(click("oBtnClassicSet", oPan).startsWith("Failed to authenticate. Please check the Reader PIN:"));

		setText(oPan, "oTxtReaderPin", "1122334455667788");
		setText(oPan, "oTxtClassicKey", "B0B1B2B3B4");
		assertEquals("The key should be a hexadecimal string with a length of 6 bytes e.g. FF00FF00FF00.",
			click("oBtnClassicSet", oPan));
		assertNull(StandInReader.get(0).getKey("MIFARE Classic 00 60"));
	}

	@Test
	public void aboutShowsTheLogoAndEscapeClosesIt() throws Exception {
		JButton oBtnAbout = field(oFrmMain, "oBtnAbout");
		SwingUtilities.invokeLater(() -> oBtnAbout.doClick());
		FrmInformation[] aoInfo = new FrmInformation[1];
		waitFor(() -> {
			for (Window oWindow : Window.getWindows())
				if (oWindow instanceof FrmInformation && oWindow.isShowing())
					aoInfo[0] = (FrmInformation) oWindow;
			return aoInfo[0] != null;
		});
		assertNotNull(this.<JLabel>field(aoInfo[0], "oLblImage").getIcon());

		SwingUtilities.invokeAndWait(() -> aoInfo[0].getRootPane()
			.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0))
			.actionPerformed(new ActionEvent(aoInfo[0].getRootPane(), ActionEvent.ACTION_PERFORMED, null)));
		assertFalse(aoInfo[0].isShowing());
	}
}
