/*
 * Static helpers over javax.smartcardio that address PC/SC readers by their position in the
 * default TerminalFactory's terminal list. Each call fetches that list again, so an index means
 * whichever reader sits at that position at the moment of the call. APDU and escape commands
 * connect for one exchange and disconnect in a finally block without resetting the card. APDU
 * replies come back as hex text through Conversion.bytesToHex, escape replies as raw bytes, and no
 * state is kept between calls.
 */
package com.zaldalio.multiiso.hid.pcsc;

import com.zaldalio.helpers.Conversion;

import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

/**
 *
 * This class is used to manage the communication with the reader
 * using pcsc and the javax.smartcardio package.
 *
 */
public class CardReader {

	public enum CrProtocol {

		/**
		 * Selects the protocol string passed to CardTerminal.connect in sendApduCommand.
		 */
		CR_PROTOCOL_T0, CR_PROTOCOL_T1, CR_PROTOCOL_DIRECT
	};

	// returns the number of readers present in the system
	public static int getNumReaders() {

		TerminalFactory oTc = TerminalFactory.getDefault();
		CardTerminals oCt = oTc.terminals();
		try {
			List<CardTerminal> oTerminals = oCt.list();
			return oTerminals.size();
		}
		catch (CardException ex) {
			// A failure listing terminals reads as zero readers, so callers cannot tell it from an
			// empty system.
			return 0;
		}
	}

	// returns the reader description given by the reader driver
	public static String getReaderName(int nIndex) throws IndexOutOfBoundsException, CardException {
		String szResult = null;

		// The index is checked against a fresh count and getCardTerminal then reads the list
		// again.
		if (nIndex >= 0 && nIndex < getNumReaders()) {
			CardTerminal oTerminal = getCardTerminal(nIndex);
			szResult = oTerminal.getName();
		}
		else
			throw new IndexOutOfBoundsException("No reader with this index found!");

		return (szResult);
	}

	// sends command with T=1 protocol
	public static String sendApduCommand(byte[] byCommand, int nReaderIndex) throws CardException {
		// Convenience overload that always uses the T=1 protocol.
		return sendApduCommand(byCommand,nReaderIndex,CrProtocol.CR_PROTOCOL_T1);
	}

	/**
	 * For command 3500 this gives 0x310000 | 14000 = 0x3136B0 on Windows and 0x42000000 | 0xDAC =
	 * 0x42000DAC elsewhere.
	 */
	public static final int SCARD_CTL_CODE(int command) {
		boolean isWindows = System.getProperty("os.name").startsWith("Windows");
		if (isWindows)
			return (0x31 << 16 | (command) << 2);
		else
			return (0x42 << 24 | command);
	}

	// Send escape command
	public static byte[] sendEscapeCommand(byte[] abyCommand, int nReaderIndex) throws CardException {
		int SCARD_CTL_CODE_ESCAPE = 3500;
		byte[] output=null;

		CardTerminal oTerminal = getCardTerminal(nReaderIndex);
		// Direct mode asks for no card protocol, so the control command is sent to the reader
		// itself.
		Card oCard = oTerminal.connect("direct");
		try {
			output= oCard.transmitControlCommand(SCARD_CTL_CODE(SCARD_CTL_CODE_ESCAPE), abyCommand);
		}
		finally {
			// false leaves the card unreset; the finally block runs even when the control command
			// throws.
			oCard.disconnect(false);
		}
		return output;
	}	

	// tries to transmit the desired command on the specified reader
		public static String sendApduCommand(byte[] abyCommand, int nReaderIndex, CrProtocol enProtocol) throws CardException {
			byte[] output=null;
			
			String szResponse = "";
			CommandAPDU oCommand;
			// Building the CommandAPDU first means malformed bytes fail with
			// IllegalArgumentException before any reader is touched.
			oCommand = new CommandAPDU(abyCommand);
			ResponseAPDU oResponse;

			CardTerminal oTerminal = getCardTerminal(nReaderIndex);
			// CardNotPresentException is a CardException, so callers handle it with the other
			// transmit errors.
			if (!oTerminal.isCardPresent()) {
				throw new CardNotPresentException("Could not find card on reader!");
			}

			Card oCard;
			if (enProtocol == CrProtocol.CR_PROTOCOL_T0)
				oCard = oTerminal.connect("T=0");
			else if (enProtocol == CrProtocol.CR_PROTOCOL_T1)
				oCard = oTerminal.connect("T=1");
			else
				oCard = oTerminal.connect("direct");
			
			CardChannel oCardChannel = oCard.getBasicChannel();

			
			try {
				// Direct mode sends the whole APDU as an escape control command; ResponseAPDU then
				// needs at least two reply bytes for the status word.
				if (enProtocol == CrProtocol.CR_PROTOCOL_DIRECT) {
					int SCARD_CTL_CODE_ESCAPE = 3500;
					
					output= oCard.transmitControlCommand(SCARD_CTL_CODE(SCARD_CTL_CODE_ESCAPE), oCommand.getBytes());

					oResponse = new ResponseAPDU(output);
				}
				else {
					oResponse = oCardChannel.transmit(oCommand);
				}

				// The hex text includes the status word, so a successful reply ends with "9000".
				szResponse = Conversion.bytesToHex(oResponse.getBytes());
			}
			finally {
				oCard.disconnect(false);
			}

			return szResponse;
		}

	// checks if there is a card present on the desired reader
	public static boolean isCardOnReader(int nReaderIndex) throws CardException {
		CardTerminal oTerminal = getCardTerminal(nReaderIndex);
		return oTerminal.isCardPresent();
	}

	// returns a javax.smartcardio.CardTerminal object for the reader with the given index
	private static CardTerminal getCardTerminal(int nIndex) throws CardException {
		TerminalFactory oTc = TerminalFactory.getDefault();
		CardTerminals oCt = oTc.terminals();
			// An out-of-range index throws the unchecked IndexOutOfBoundsException, not a
			// CardException.
			if (nIndex >= 0 && nIndex < oCt.list().size()) {
				CardTerminal oTerminal = oCt.list().get(nIndex);
				return oTerminal;
			}
			else
				throw new IndexOutOfBoundsException("Invalid reader index!");

	}
}
