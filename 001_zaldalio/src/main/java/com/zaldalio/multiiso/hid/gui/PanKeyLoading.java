/*
 * Provides a Swing panel for loading keys for three tag families (MIFARE Classic, DESFire and
 * Ultralight C) into the reader selected by a stored index. The constructor builds every widget,
 * then refills the key-number combos with hex labels whose list position equals their value. Each
 * Set button runs a load method that first validates the hex text fields, then authenticates with
 * the PIN field, and only then calls the matching MultiIsoReader loader. Results and input errors
 * go to ErrorHandling rather than being returned. The encryption combo's listener enables only the
 * DESFire key fields that the chosen algorithm reads.
 */
package com.zaldalio.multiiso.hid.gui;

import com.zaldalio.helpers.Conversion;
import com.zaldalio.helpers.ErrorHandling;
import com.zaldalio.multiiso.hid.pcsc.MultiIsoReader;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;

import javax.smartcardio.CardException;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

/**
 * Key loading panel that lets the user load MIFARE Classic, DESFire and Ultralight C key data
 * into a connected reader.
 */

public class PanKeyLoading extends javax.swing.JPanel implements Serializable {

	/**
	 * Index of the reader that every MultiIsoReader call from this panel targets; it stays 0 until
	 * setReaderIndex is called, so a caller wanting another reader must set it before any Set
	 * button is used.
	 */
	private int nReaderIndex;

	/**
	 * Creates new form PanKeyLoading The constructor also sets key number options and initializes
	 * the gui.
	 */
	public PanKeyLoading() {

		// Must run first: it creates the combo boxes, which are null until then, and installs
		// placeholder models that the calls below discard.
		initComponents();
		// set options
		fillDropBoxesWithHexVals(79, oDrpClassicKeyNumber);
		fillDropBoxesWithHexVals(7, oDrpDesfirePcdKeyNo);
		fillDropBoxesWithHexVals(255, oDrpDesfirePiccKeyNo);
	}

	/**
	 * Adds hexadecimal numbers to a combo box.
	 *
	 * @param nMax highest value to add (inclusive)
	 * @param oDrpBox combo box to fill
	 */
	private void fillDropBoxesWithHexVals(int nMax, JComboBox oDrpBox) {

		// Clears the previously installed model so that repeated calls do not append duplicates.
		oDrpBox.removeAllItems();
		// Inclusive bound: nMax 7 yields eight items, 0x00 through 0x07.
		for (int n = 0; n <= nMax; n++) {
			String szHexStr = Integer.toHexString(n);
			// Pads odd-length hex to an even digit count: 10 gives "a" and becomes "0a", 255 gives
			// "ff" and stays as is, 256 would give "100" and become "0100".
			if (szHexStr.length() % 2 != 0) {
				szHexStr = "0" + szHexStr;
			}
			// The label is for display only; callers read getSelectedIndex, never this text.
			oDrpBox.addItem("0x" + szHexStr);
		}
	}

	/**
	 * Sets the connect index (reader index) for this panel.
	 *
	 * @param nReaderIndex
	 */
	public void setReaderIndex(int nReaderIndex) {
		// Only stores the index; nothing is checked or contacted until a load method runs.
		this.nReaderIndex = nReaderIndex;
	}

	/**
	 * Authenticates the reader with the given PIN number. The method also does some validation on
	 * the PIN number if it is a hexadecimal string of the correct length.
	 *
	 * @return true if the reader was authenticated
	 */
	private boolean checkPinAndAuthenticate() {

		// The PIN is read from the field at call time, so edits take effect on the next Set press
		// with no other step.
		String szPin = oTxtReaderPin.getText();
		boolean bResult = false;
		// The length argument counts hex digits, so 16 means eight bytes. A failed check only
		// informs the user, and authentication is skipped.
		if (!Conversion.isHexStrLen(szPin, 16)) {
			ErrorHandling.handle(
				"The reader PIN should be a hexadecimal string with a length of 8 bytes e.g. FF00FF00FF00FF.",
				ErrorHandling.ErrorLevel.EL_INFO);
		} else {
			// A CardException from authentication is shown as a warning and leaves bResult false,
			// which makes the calling load method skip its load.
			try {
				// authenticate with given PIN number
				MultiIsoReader.authenticateReader(szPin, nReaderIndex);
				// Reached only when authenticateReader returned without throwing.
				bResult = true;
			} catch (CardException ex) {
				ErrorHandling.handle(
					"Failed to authenticate. Please check the Reader PIN:  " + ex.getMessage(),
					ErrorHandling.ErrorLevel.EL_WARNING);
			}
		}
		// True only after a successful authenticateReader call; each load method calls this
		// afresh, so the reader is authenticated again before every load.
		return bResult;
	}

	/**
	 * Loads classic key data to a smartcard or contactless reader. This method loads key data from
	 * the GUI controls.
	 */
	private void loadClassicKeys() {

		// All inputs are captured from the widgets first; nothing is converted until validation
		// passes.
		String szKey = oTxtClassicKey.getText();
		// The selected index is used as the key number because the constructor fills this combo
		// with 0x00 to 0x4f in order; the byte cast is lossless for that range.
		byte byKeyNo = (byte) oDrpClassicKeyNumber.getSelectedIndex();
		byte byKeyType;
		// Index 0 is the "Type A" entry and maps to 0x60; any other index, including "Type B",
		// maps to 0x61.
		if (oDrpClassicKeyType.getSelectedIndex() == 0) {
			byKeyType = 0x60;
		} else {
			byKeyType = 0x61;
		}

		// Twelve hex digits are required. Validation comes before authentication, so a malformed
		// key never triggers a reader login.
		if (!Conversion.isHexStrLen(szKey, 12)) {
			ErrorHandling.handle(
				"The key should be a hexadecimal string with a length of 6 bytes e.g. FF00FF00FF00.",
				ErrorHandling.ErrorLevel.EL_INFO);
		} else {
			// The load runs only when authentication succeeded; a failed authentication has
			// already been reported inside checkPinAndAuthenticate, so nothing more is shown here.
			if (checkPinAndAuthenticate()) {
				try {
					// The hex text is converted to bytes only here, after its format was checked
					// above.
					MultiIsoReader.loadMifareKeys(byKeyNo, byKeyType, Conversion.hexStrToByteArr(szKey), nReaderIndex);
					ErrorHandling.handle("Key loaded successfully!", ErrorHandling.ErrorLevel.EL_INFO);
				} catch (CardException ex) {
					// A loader failure is reported as a warning with the exception message. The
					// fields are left untouched, so the user can retry.
					ErrorHandling.handle("Key loading failed: " + ex.getMessage(), ErrorHandling.ErrorLevel.EL_WARNING);
				}
			}

		}
	}

	/**
	 * Loads DESFire key data to a contactless reader and/or smartcard.
	 */
	private void loadDesfireKeys() {

		// The PICC combo holds 0x00-0xff, so index 255 casts to byte -1 in Java, whose bit pattern
		// is still 0xFF.
		byte byPiccKeyNo = (byte) oDrpDesfirePiccKeyNo.getSelectedIndex();
		// PCD key numbers 0x00-0x07 come straight from the index, as in the Classic case.
		byte byPcdKeyNo = (byte) oDrpDesfirePcdKeyNo.getSelectedIndex();
		String szAid = oTxtDesfireAid.getText();
		String szKey1 = oTxtDesfireKey1.getText();
		String szKey2 = oTxtDesfireKey2.getText();
		String szKey3 = oTxtDesfireKey3.getText();
		// Selected algorithm: 0 is DES, 1 is 2K3DES, 2 is 3K3DES and 3 is AES, matching the model
		// order set in initComponents. It decides which key fields the checks below require.
		int nSelectedIndex = oDrpDesfireEncryption.getSelectedIndex();

		// The checks form one else-if chain, so only the first failing field is reported and later
		// fields are not examined. The AID must be six hex digits for every algorithm.
		if (!Conversion.isHexStrLen(szAid, 6)) {
			ErrorHandling.handle(
				"The application ID should be a hexadecimal string with a length of 6 bytes e.g. A1B1C1.",
				ErrorHandling.ErrorLevel.EL_INFO);
		} else if (nSelectedIndex == 0 && !Conversion.isHexStrLen(szKey1, 16)) {
			// DES needs only key 1, with sixteen hex digits.
			ErrorHandling.handle(
				"The DES key should be a hexadecimal string with a length of 8 bytes e.g. FF00FF00FF00FF00.",
				ErrorHandling.ErrorLevel.EL_INFO);
		} else if (nSelectedIndex == 1 && !Conversion.isHexStrLen(szKey1, 16)) {
			// 2K3DES checks keys 1 and 2; key 3 is never examined for this algorithm, even if its
			// field holds text.
			ErrorHandling.handle(
				"The 2K3DES key 1 should be a hexadecimal string with a length of 8 bytes e.g. FF00FF00FF00FF00.",
				ErrorHandling.ErrorLevel.EL_INFO);
		} else if (nSelectedIndex == 1 && !Conversion.isHexStrLen(szKey2, 16)) {
			ErrorHandling.handle(
				"The 2K3DES key 2 should be a hexadecimal string with a length of 8 bytes e.g. FF00FF00FF00FF00.",
				ErrorHandling.ErrorLevel.EL_INFO);
		} else if (nSelectedIndex == 2 && !Conversion.isHexStrLen(szKey1, 16)) {
			// 3K3DES requires all three keys, each with sixteen hex digits.
			ErrorHandling.handle(
				"The 3K3DES key 1 should be a hexadecimal string with a length of 8 bytes e.g. FF00FF00FF00FF00.",
				ErrorHandling.ErrorLevel.EL_INFO);
		} else if (nSelectedIndex == 2 && !Conversion.isHexStrLen(szKey2, 16)) {
			ErrorHandling.handle(
				"The 3K3DES key 2 should be a hexadecimal string with a length of 8 bytes e.g. FF00FF00FF00FF00.",
				ErrorHandling.ErrorLevel.EL_INFO);
		} else if (nSelectedIndex == 2 && !Conversion.isHexStrLen(szKey3, 16)) {
			ErrorHandling.handle(
				"The 3K3DES key 3 should be a hexadecimal string with a length of 8 bytes e.g. FF00FF00FF00FF00.",
				ErrorHandling.ErrorLevel.EL_INFO);
		} else if (nSelectedIndex == 3 && !Conversion.isHexStrLen(szKey1, 32)) {
			// AES takes a single 32-digit key in the key 1 field; passing this check keeps the
			// substring calls in the AES branch within range.
			ErrorHandling.handle(
				"The AES key should be a hexadecimal string with a length of 16 bytes e.g. FF00FF00FF00FF00FF00FF00FF00FF00.",
				ErrorHandling.ErrorLevel.EL_INFO);
		} else {
			// Authentication happens only after every field has passed validation.
			if (checkPinAndAuthenticate()) {
				byte[] abyKey1;
				byte[] abyKey2;
				// Each branch below assigns all three arrays before they are passed on. The branch
				// is chosen by reading the combo selection again rather than nSelectedIndex.
				byte[] abyKey3;

				// fill up keys for transfer to smartcard (and padding for DES/2K3DES)
				if (oDrpDesfireEncryption.getSelectedIndex() == 0) {
					// DES
					abyKey1 = Conversion.hexStrToByteArr(szKey1);
					// DES reuses key 1 as the second block and sends a fixed all-F third block, so
					// the loader still receives three arrays.
					abyKey2 = Conversion.hexStrToByteArr(szKey1);
					abyKey3 = Conversion.hexStrToByteArr("FFFFFFFFFFFFFFFF");
				} else if (oDrpDesfireEncryption.getSelectedIndex() == 1) {
					// 2K3DES
					abyKey1 = Conversion.hexStrToByteArr(szKey1);
					abyKey2 = Conversion.hexStrToByteArr(szKey2);
					// 2K3DES sends key 1 again as the third block, giving the sequence K1, K2, K1.
					abyKey3 = Conversion.hexStrToByteArr(szKey1);
				} else if (oDrpDesfireEncryption.getSelectedIndex() == 2) {
					// 3K3DES
					abyKey1 = Conversion.hexStrToByteArr(szKey1);
					abyKey2 = Conversion.hexStrToByteArr(szKey2);
					// 3K3DES passes the three entered keys unchanged.
					abyKey3 = Conversion.hexStrToByteArr(szKey3);
				} else {
					// AES
					abyKey1 = Conversion.hexStrToByteArr(szKey1.substring(0, 16));
					// AES splits the 32-digit key into halves and zero-fills the third block. For
					// 00112233445566778899AABBCCDDEEFF, key 1 gets 0011223344556677 and key 2 gets
					// 8899AABBCCDDEEFF.
					abyKey2 = Conversion.hexStrToByteArr(szKey1.substring(16, 32));
					abyKey3 = Conversion.hexStrToByteArr("0000000000000000");
				}

				// The AID is converted only after the key arrays, still inside the authenticated
				// path.
				byte[] abyAid = Conversion.hexStrToByteArr(szAid);

				try {
					// The argument order differs from the on-screen order: PCD number, AID, PICC
					// number, then the three key blocks and the reader index.
					MultiIsoReader.loadDesfireKeys(byPcdKeyNo, abyAid, byPiccKeyNo, abyKey1, abyKey2, abyKey3, nReaderIndex);
					ErrorHandling.handle("Key loaded successfully!", ErrorHandling.ErrorLevel.EL_INFO);
				} catch (CardException ex) {
					ErrorHandling.handle("Key loading failed! " + ex.getMessage(),
						ErrorHandling.ErrorLevel.EL_WARNING);
				}
			}
		}
	}

	/**
	 * Loads MIFARE Ultralight C key data to a connected reader or smartcard.
	 */
	private void loadUlcKeys() {

		// Both Ultralight C keys are always required, unlike DESFire, where the number of keys
		// depends on the algorithm.
		String szKey1 = oTxtUlcKey1.getText();
		String szKey2 = oTxtUlcKey2.getText();

		// Each key needs sixteen hex digits. These input errors are raised at warning level,
		// whereas the Classic and DESFire checks use info level.
		if (!Conversion.isHexStrLen(szKey1, 16)) {
			ErrorHandling.handle(
				"Key 1 should be a hexadecimal string with a length of 8 bytes e.g. FF00FF00FF00FF00.",
				ErrorHandling.ErrorLevel.EL_WARNING);
		} else if (!Conversion.isHexStrLen(szKey2, 16)) {
			ErrorHandling.handle(
				"Key 2 should be a hexadecimal string with a length of 8 bytes e.g. FF00FF00FF00FF00.",
				ErrorHandling.ErrorLevel.EL_WARNING);
		} else {
			// As in the other loaders, authentication follows validation and gates the load.
			if (checkPinAndAuthenticate()) {
				byte[] abyKey1 = Conversion.hexStrToByteArr(szKey1);
				byte[] abyKey2 = Conversion.hexStrToByteArr(szKey2);
				try {
					// Key 1 and key 2 are passed as separate arrays, in that order, with no
					// padding or repetition.
					MultiIsoReader.loadUlcKeys(abyKey1, abyKey2, nReaderIndex);
					ErrorHandling.handle("Key loaded successfully!", ErrorHandling.ErrorLevel.EL_INFO);
				} catch (CardException ex) {
					ErrorHandling.handle("Key loading failed! " + ex.getMessage(),
						ErrorHandling.ErrorLevel.EL_WARNING);
				}
			}
		}
	}

	/**
	 * Auto-generated gui method.
	 */
	private void initComponents() {
		// Every component is created before any layout code, so the groups below can reference all
		// of them; these fields stay null until this method runs.
		oPanReaderAuth = new JPanel();
		oLblReaderPin = new JLabel();
		oTxtReaderPin = new HexTextField();
		oPanTagKeySettings = new JPanel();
		oTabTagKeys = new JTabbedPane();
		oPanDesfire = new JPanel();
		oLblDesfirePcdKeyNo = new JLabel();
		oDrpDesfirePcdKeyNo = new JComboBox<>();
		oLblDesfirePiccKeyNo = new JLabel();
		oDrpDesfirePiccKeyNo = new JComboBox<>();
		oLblDesfireAid = new JLabel();
		oLblDesfireEncryption = new JLabel();
		oDrpDesfireEncryption = new JComboBox<>();
		oLblDesfireKey1 = new JLabel();
		oLblDesfireKey2 = new JLabel();
		oBtnDesfireSet = new JButton();
		oTxtDesfireAid = new HexTextField();
		oTxtDesfireKey1 = new HexTextField();
		oTxtDesfireKey2 = new HexTextField();
		oTxtDesfireKey3 = new HexTextField();
		oLblDesfireKey3 = new JLabel();
		oPanUlc = new JPanel();
		oLblUlcKey1 = new JLabel();
		oLblUlcKey2 = new JLabel();
		oBtnUlcSet = new JButton();
		oTxtUlcKey1 = new HexTextField();
		oTxtUlcKey2 = new HexTextField();
		oPanClassic = new JPanel();
		oLblClassicKeyNumber = new JLabel();
		oDrpClassicKeyNumber = new JComboBox<>();
		oLblClassicKeyType = new JLabel();
		oDrpClassicKeyType = new JComboBox<>();
		oLblClassicKey = new JLabel();
		oBtnClassicSet = new JButton();
		oTxtClassicKey = new HexTextField();

		setBorder(BorderFactory.createTitledBorder(null, "Reader configuration", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Verdana", Font.BOLD, 12),
			new Color(0, 156, 200)));
		oPanReaderAuth.setBorder(
			BorderFactory.createTitledBorder(null, "Reader authentication", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Verdana", Font.BOLD | Font.ITALIC, 11)));

		oLblReaderPin.setText("Reader PIN:");
		// The default PIN is sixteen zero digits, which passes the 16-digit check in
		// checkPinAndAuthenticate.
		oTxtReaderPin.setText("0000000000000000");
		oTxtReaderPin.setMaxLength(8);

		GroupLayout oPanReaderAuthLayout = new GroupLayout(oPanReaderAuth);
		oPanReaderAuth.setLayout(oPanReaderAuthLayout);
		oPanReaderAuthLayout.setHorizontalGroup(
			oPanReaderAuthLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(GroupLayout.Alignment.TRAILING, oPanReaderAuthLayout.createSequentialGroup().addContainerGap()
					.addComponent(oLblReaderPin).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(oTxtReaderPin, GroupLayout.DEFAULT_SIZE, 264, Short.MAX_VALUE).addContainerGap()));
		oPanReaderAuthLayout.setVerticalGroup(
			oPanReaderAuthLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(oPanReaderAuthLayout.createSequentialGroup().addContainerGap()
					.addGroup(oPanReaderAuthLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(oLblReaderPin).addComponent(oTxtReaderPin, GroupLayout.PREFERRED_SIZE,
							GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

		oPanTagKeySettings.setBorder(
			BorderFactory.createTitledBorder(null, "Tag key settings", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Verdana", Font.BOLD | Font.ITALIC, 11)));

		oTabTagKeys.setFont(new Font("Arial", Font.PLAIN, 11));
		oTabTagKeys.setPreferredSize(new Dimension(365, 267));

		oLblDesfirePcdKeyNo.setText("PCD Key No.:");

		// Placeholder model; the constructor replaces it with 0x00-0x07 after this method returns.
		oDrpDesfirePcdKeyNo.setModel(new DefaultComboBoxModel<>(new String[]{"0x00", "0x01"}));

		oLblDesfirePiccKeyNo.setText("PICC Key No.:");

		// Placeholder model; the constructor replaces it with 0x00-0xff.
		oDrpDesfirePiccKeyNo.setModel(new DefaultComboBoxModel<>(new String[]{"0x00"}));

		oLblDesfireAid.setText("Application ID:");

		oLblDesfireEncryption.setText("Encryption:");

		// Entry order defines the indices 0-3 that loadDesfireKeys and the encryption listener
		// switch on; reordering these entries changes which algorithm each branch handles.
		oDrpDesfireEncryption.setModel(
			new DefaultComboBoxModel<>(new String[]{"DES", "2K3DES", "3K3DES", "AES"}));
		// Each change of selection re-runs the handler that enables the key fields the chosen
		// algorithm needs.
		oDrpDesfireEncryption.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				oDrpDesfireEncryptionActionPerformed(evt);
			}
		});

		oLblDesfireKey1.setText("Key 1:");

		oLblDesfireKey2.setText("Key 2:");

		oBtnDesfireSet.setText("Set MIFARE DESFire key");
		oBtnDesfireSet.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				oBtnDesfireSetActionPerformed(evt);
			}
		});

		oTxtDesfireAid.setMaxLength(3);

		oTxtDesfireKey1.setText("0000000000000000");
		oTxtDesfireKey1.setMaxLength(8);

		// Keys 2 and 3 start disabled, matching the initial DES selection at index 0, until the
		// listener changes them.
		oTxtDesfireKey2.setEnabled(false);
		oTxtDesfireKey2.setMaxLength(8);

		oTxtDesfireKey3.setEnabled(false);
		oTxtDesfireKey3.setMaxLength(8);

		oLblDesfireKey3.setText("Key 3:");

		GroupLayout oPanDesfireLayout = new GroupLayout(oPanDesfire);
		oPanDesfire.setLayout(oPanDesfireLayout);
		oPanDesfireLayout
			.setHorizontalGroup(oPanDesfireLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(oPanDesfireLayout.createSequentialGroup().addGroup(
					oPanDesfireLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(oPanDesfireLayout.createSequentialGroup().addContainerGap()
							.addGroup(oPanDesfireLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(oBtnDesfireSet, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
									Short.MAX_VALUE)
								.addGroup(oPanDesfireLayout.createSequentialGroup().addGap(11, 11, 11)
									.addGroup(oPanDesfireLayout
										.createParallelGroup(GroupLayout.Alignment.LEADING, false)
										.addComponent(oLblDesfireKey2, GroupLayout.DEFAULT_SIZE, 34,
											Short.MAX_VALUE)
										.addComponent(oLblDesfireKey3, GroupLayout.DEFAULT_SIZE,
											GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addComponent(oLblDesfireKey1, GroupLayout.DEFAULT_SIZE,
											GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
									.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
									.addGroup(oPanDesfireLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
										.addComponent(oTxtDesfireKey1, GroupLayout.DEFAULT_SIZE,
											GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addComponent(oTxtDesfireKey2, GroupLayout.DEFAULT_SIZE,
											GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addComponent(oTxtDesfireKey3, GroupLayout.DEFAULT_SIZE,
											GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))))
						.addGroup(GroupLayout.Alignment.TRAILING,
							oPanDesfireLayout.createSequentialGroup().addGap(0, 3, Short.MAX_VALUE)
								.addGroup(oPanDesfireLayout
									.createParallelGroup(GroupLayout.Alignment.LEADING, false)
									.addComponent(oLblDesfirePcdKeyNo, GroupLayout.DEFAULT_SIZE,
										GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
									.addComponent(oLblDesfireAid, GroupLayout.DEFAULT_SIZE, 72, Short.MAX_VALUE))
								.addGap(10, 10, 10)
								.addGroup(oPanDesfireLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
									.addComponent(oDrpDesfirePcdKeyNo, GroupLayout.PREFERRED_SIZE, 81,
										GroupLayout.PREFERRED_SIZE)
									.addComponent(oTxtDesfireAid, GroupLayout.PREFERRED_SIZE, 81,
										GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
								.addGroup(oPanDesfireLayout
									.createParallelGroup(GroupLayout.Alignment.LEADING, false)
									.addComponent(oLblDesfirePiccKeyNo, GroupLayout.DEFAULT_SIZE, 75, Short.MAX_VALUE)
									.addComponent(oLblDesfireEncryption, GroupLayout.DEFAULT_SIZE,
										GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(oPanDesfireLayout
									.createParallelGroup(GroupLayout.Alignment.LEADING, false)
									.addComponent(oDrpDesfirePiccKeyNo, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
									.addComponent(oDrpDesfireEncryption, 0, 77, Short.MAX_VALUE))))
					.addContainerGap()));
		oPanDesfireLayout.setVerticalGroup(
			oPanDesfireLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(oPanDesfireLayout
				.createSequentialGroup().addContainerGap()
				.addGroup(oPanDesfireLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(oLblDesfirePcdKeyNo).addComponent(oDrpDesfirePcdKeyNo,
						GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(oLblDesfirePiccKeyNo).addComponent(oDrpDesfirePiccKeyNo,
						GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(oPanDesfireLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(oLblDesfireAid).addComponent(oLblDesfireEncryption)
					.addComponent(oDrpDesfireEncryption, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
						GroupLayout.PREFERRED_SIZE)
					.addComponent(oTxtDesfireAid, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
						GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addGroup(oPanDesfireLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(oTxtDesfireKey1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
						GroupLayout.PREFERRED_SIZE)
					.addComponent(oLblDesfireKey1))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(oPanDesfireLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(oTxtDesfireKey2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
						GroupLayout.PREFERRED_SIZE)
					.addComponent(oLblDesfireKey2))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(oPanDesfireLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(oTxtDesfireKey3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
						GroupLayout.PREFERRED_SIZE)
					.addComponent(oLblDesfireKey3))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addComponent(oBtnDesfireSet, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
				.addContainerGap()));

		// Tabs are added in the order DESFire, Ultralight C, Classic, so DESFire is the tab
		// selected first.
		oTabTagKeys.addTab("MIFARE DESFire", oPanDesfire);

		oLblUlcKey1.setText("Key 1:");

		oLblUlcKey2.setText("Key 2:");

		oBtnUlcSet.setText("Set MIFARE Ultralight C key");
		oBtnUlcSet.setMaximumSize(new Dimension(151, 23));
		oBtnUlcSet.setMinimumSize(new Dimension(151, 23));
		oBtnUlcSet.setPreferredSize(new Dimension(151, 23));
		oBtnUlcSet.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				oBtnUlcSetActionPerformed(evt);
			}
		});

		// Both Ultralight C fields are prefilled with sixteen-digit defaults, so this tab passes
		// validation without typing.
		oTxtUlcKey1.setText("49454D4B41455242");
		oTxtUlcKey1.setMaxLength(8);

		oTxtUlcKey2.setText("214E4143554F5946");
		oTxtUlcKey2.setMaxLength(8);

		GroupLayout oPanUlcLayout = new GroupLayout(oPanUlc);
		oPanUlc.setLayout(oPanUlcLayout);
		oPanUlcLayout.setHorizontalGroup(oPanUlcLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(oPanUlcLayout.createSequentialGroup().addContainerGap().addGroup(oPanUlcLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(oBtnUlcSet, GroupLayout.DEFAULT_SIZE, 322, Short.MAX_VALUE)
				.addGroup(oPanUlcLayout.createSequentialGroup()
					.addGroup(oPanUlcLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(oLblUlcKey1).addComponent(oLblUlcKey2))
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addGroup(oPanUlcLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(oTxtUlcKey2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(oTxtUlcKey1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
							Short.MAX_VALUE))))
				.addContainerGap()));
		oPanUlcLayout.setVerticalGroup(oPanUlcLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(oPanUlcLayout.createSequentialGroup().addContainerGap(38, Short.MAX_VALUE)
				.addGroup(oPanUlcLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(oLblUlcKey1)
					.addComponent(oTxtUlcKey1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
						GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(oPanUlcLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(oLblUlcKey2)
					.addComponent(oTxtUlcKey2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
						GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 66, Short.MAX_VALUE)
				.addComponent(oBtnUlcSet, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
				.addContainerGap()));

		oTabTagKeys.addTab("MIFARE Ultralight C", oPanUlc);

		oLblClassicKeyNumber.setHorizontalAlignment(SwingConstants.LEFT);
		oLblClassicKeyNumber.setText("PCD Key No.:");

		// Placeholder model; the constructor replaces it with 80 entries.
		oDrpClassicKeyNumber.setModel(new DefaultComboBoxModel<>(new String[]{"0x00", "0x01", "0x02"}));

		oLblClassicKeyType.setText("Key type:");

		// Index 0 must stay "Type A", since loadClassicKeys maps index 0 to 0x60 and every other
		// index to 0x61.
		oDrpClassicKeyType.setModel(new DefaultComboBoxModel<>(new String[]{"Type A", "Type B"}));

		oLblClassicKey.setText("Key:");

		oBtnClassicSet.setText("Set MIFARE Classic key");
		oBtnClassicSet.setMaximumSize(new Dimension(151, 23));
		oBtnClassicSet.setMinimumSize(new Dimension(151, 23));
		oBtnClassicSet.setPreferredSize(new Dimension(151, 23));
		oBtnClassicSet.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				oBtnClassicSetActionPerformed(evt);
			}
		});

		// The default key of twelve F digits passes the 12-digit check in loadClassicKeys.
		oTxtClassicKey.setText("FFFFFFFFFFFF");
		oTxtClassicKey.setMaxLength(6);

		GroupLayout oPanClassicLayout = new GroupLayout(oPanClassic);
		oPanClassic.setLayout(oPanClassicLayout);
		oPanClassicLayout.setHorizontalGroup(oPanClassicLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(oPanClassicLayout.createSequentialGroup().addContainerGap().addGroup(oPanClassicLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(oPanClassicLayout.createSequentialGroup().addGroup(oPanClassicLayout
					.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(oLblClassicKeyNumber, GroupLayout.Alignment.TRAILING)
					.addComponent(oLblClassicKey, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 65,
						GroupLayout.PREFERRED_SIZE))
					.addGap(29, 29, 29)
					.addGroup(oPanClassicLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
						.addGroup(oPanClassicLayout.createSequentialGroup()
							.addComponent(oDrpClassicKeyNumber, GroupLayout.PREFERRED_SIZE, 59,
								GroupLayout.PREFERRED_SIZE)
							.addGap(18, 18, 18).addComponent(oLblClassicKeyType)
							.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
							.addComponent(oDrpClassicKeyType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE))
						.addComponent(oTxtClassicKey, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
							Short.MAX_VALUE))
					.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				.addGroup(oPanClassicLayout.createSequentialGroup()
					.addComponent(oBtnClassicSet, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addContainerGap()))));
		oPanClassicLayout.setVerticalGroup(oPanClassicLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(oPanClassicLayout.createSequentialGroup().addContainerGap(37, Short.MAX_VALUE)
				.addGroup(oPanClassicLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(oDrpClassicKeyNumber, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE)
					.addGroup(oPanClassicLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(oLblClassicKeyType)
						.addComponent(oDrpClassicKeyType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
							GroupLayout.PREFERRED_SIZE)
						.addComponent(oLblClassicKeyNumber)))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(oPanClassicLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(oLblClassicKey)
					.addComponent(oTxtClassicKey, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
						GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 65, Short.MAX_VALUE)
				.addComponent(oBtnClassicSet, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
				.addContainerGap()));

		oTabTagKeys.addTab("MIFARE Classic", oPanClassic);

		GroupLayout oPanTagKeySettingsLayout = new GroupLayout(oPanTagKeySettings);
		oPanTagKeySettings.setLayout(oPanTagKeySettingsLayout);
		oPanTagKeySettingsLayout.setHorizontalGroup(
			oPanTagKeySettingsLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(oTabTagKeys,
				GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE));
		oPanTagKeySettingsLayout
			.setVerticalGroup(oPanTagKeySettingsLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
				oPanTagKeySettingsLayout.createSequentialGroup().addComponent(oTabTagKeys, GroupLayout.DEFAULT_SIZE, 226,
					Short.MAX_VALUE).addGap(2, 2, 2)));

		// Sets the tabbed pane's accessible name to the Classic label regardless of which tab is
		// selected.
		oTabTagKeys.getAccessibleContext().setAccessibleName("MIFARE Classic");

		// The outer layout stacks the authentication panel at its preferred height above the tag
		// key panel, which absorbs the remaining vertical space.
		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
			layout.createSequentialGroup().addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(oPanReaderAuth, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(oPanTagKeySettings, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				.addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
			layout.createSequentialGroup()
				.addComponent(oPanReaderAuth, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
					GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(oPanTagKeySettings,
					GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
	}

	/**
	 * Handler for the Ultralight C Set button; the event object is not used.
	 */
	private void oBtnUlcSetActionPerformed(ActionEvent evt) {// GEN-FIRST:event_oBtnUlcSetActionPerformed
		loadUlcKeys();
	}// GEN-LAST:event_oBtnUlcSetActionPerformed

	/**
	 * Handler for the Classic Set button; it only delegates.
	 */
	private void oBtnClassicSetActionPerformed(ActionEvent evt) {// GEN-FIRST:event_oBtnClassicSetActionPerformed
		loadClassicKeys();
	}// GEN-LAST:event_oBtnClassicSetActionPerformed

	/**
	 * Handler for the DESFire Set button; it only delegates.
	 */
	private void oBtnDesfireSetActionPerformed(ActionEvent evt) {// GEN-FIRST:event_oBtnDesfireSetActionPerformed
		loadDesfireKeys();
	}// GEN-LAST:event_oBtnDesfireSetActionPerformed

	private void oDrpDesfireEncryptionActionPerformed(ActionEvent evt) {// GEN-FIRST:event_oDrpDesfireEncryptionActionPerformed
		// Resets key 1 to length 8 before the switch, so leaving AES undoes its 16 setting; only
		// the AES case raises it again.
		oTxtDesfireKey1.setMaxLength(8);
		// The enabled fields mirror what loadDesfireKeys reads: key 1 for DES, keys 1-2 for
		// 2K3DES, all three for 3K3DES and key 1 only for AES.
		switch (oDrpDesfireEncryption.getSelectedIndex()) {
			case 0:
				oTxtDesfireKey1.setEnabled(true);
				oTxtDesfireKey2.setEnabled(false);
				oTxtDesfireKey3.setEnabled(false);
				break;// DES
			case 1:
				oTxtDesfireKey1.setEnabled(true);
				oTxtDesfireKey2.setEnabled(true);
				oTxtDesfireKey3.setEnabled(false);
				break; // 2K3DES
			case 2:
				oTxtDesfireKey1.setEnabled(true);
				oTxtDesfireKey2.setEnabled(true);
				oTxtDesfireKey3.setEnabled(true);
				break;// 3K3DES
			case 3:
				oTxtDesfireKey1.setEnabled(true);
				oTxtDesfireKey2.setEnabled(false);
				oTxtDesfireKey3.setEnabled(false);
				oTxtDesfireKey1.setMaxLength(16);
				break;// AES
			// No selection, index -1, leaves the field states and key 1's reset length as they
			// are.
			default:
				break;
		}
	}// GEN-LAST:event_oDrpDesfireEncryptionActionPerformed

	/**
	 * Converts the bytes to hex and left-pads with zeros to sixteen digits, so a four-digit result
	 * such as 0102 becomes 0000000000000102. A result already sixteen digits or longer is left
	 * unchanged.
	 */
	void setReaderKey(byte[] abyReaderKey) {
		String szKey = Conversion.bytesToHex(abyReaderKey);
		while (szKey.length() < 16) szKey = "0" + szKey;
		this.oTxtReaderPin.setText(szKey);
	}

	/**
	 * Counterpart of setReaderKey: returns the PIN field's content as bytes through HexTextField,
	 * with no digit-count check here.
	 */
	byte[] getReaderKey() {
		return this.oTxtReaderPin.getBytes();
	}

	/**
	 * Components built in initComponents; all are null until the constructor calls it.
	 */
	private JPanel oPanTagKeySettings;
	private JTabbedPane oTabTagKeys;
	private JButton oBtnClassicSet;
	private JButton oBtnDesfireSet;
	private JButton oBtnUlcSet;
	private JComboBox oDrpClassicKeyNumber;
	private JComboBox oDrpClassicKeyType;
	private JComboBox oDrpDesfireEncryption;
	private JComboBox oDrpDesfirePcdKeyNo;
	private JComboBox oDrpDesfirePiccKeyNo;
	private JLabel oLblClassicKey;
	private JLabel oLblClassicKeyNumber;
	private JLabel oLblClassicKeyType;
	private JLabel oLblDesfireAid;
	private JLabel oLblDesfireEncryption;
	private JLabel oLblDesfireKey1;
	private JLabel oLblDesfireKey2;
	private JLabel oLblDesfireKey3;
	private JLabel oLblDesfirePcdKeyNo;
	private JLabel oLblDesfirePiccKeyNo;
	private JLabel oLblReaderPin;
	private JLabel oLblUlcKey1;
	private JLabel oLblUlcKey2;
	private JPanel oPanClassic;
	private JPanel oPanDesfire;
	private JPanel oPanReaderAuth;
	private JPanel oPanUlc;
	/**
	 * The hex input fields; the load methods read their text when the matching Set button is
	 * clicked.
	 */
	private HexTextField oTxtClassicKey;
	private HexTextField oTxtDesfireAid;
	private HexTextField oTxtDesfireKey1;
	private HexTextField oTxtDesfireKey2;
	private HexTextField oTxtDesfireKey3;
	private HexTextField oTxtReaderPin;
	private HexTextField oTxtUlcKey1;
	private HexTextField oTxtUlcKey2;
}
