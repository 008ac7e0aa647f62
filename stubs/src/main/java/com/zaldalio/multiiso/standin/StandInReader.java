// Stand-in for the Multi-ISO reader: one reader, which keeps its keys and HID configuration and
// answers the reader's commands. Its settings are system properties read at every use:
// multiiso.standin.pin (0000000000000000), .firmware (1.88), .keyboard (true), .readers (1), .card (true).
package com.zaldalio.multiiso.standin;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public class StandInReader extends CardTerminal {

	private static final HexFormat HEX = HexFormat.of().withUpperCase();
	private static final List<StandInReader> aoReaders = new ArrayList<StandInReader>();

	private final String szName;
	private final Map<String, String> aszKeys = new HashMap<String, String>();
	// HID configuration as kept after the 0x19 byte: HID off, no options, delimiter 0x0A, no delay
	private String szHidCfg = "FF".repeat(19) + "000AFF" + "0AFF00" + "00".repeat(5);

	private StandInReader(int nIndex) {
		szName = "Multi-ISO stand-in reader " + nIndex;
	}

	public static synchronized StandInReader get(int nIndex) {
		while (aoReaders.size() <= nIndex)
			aoReaders.add(new StandInReader(aoReaders.size()));
		return aoReaders.get(nIndex);
	}

	static String setting(String szName, String szDefault) {
		return System.getProperty("multiiso.standin." + szName, szDefault);
	}

	// The key kept in a slot, e.g. "MIFARE Classic 00 60", "MIFARE DESFire 01", "MIFARE Ultralight C"; null when none
	public synchronized String getKey(String szSlot) {
		return aszKeys.get(szSlot);
	}

	@Override
	public String getName() {
		return szName;
	}

	@Override
	public boolean isCardPresent() {
		return Boolean.parseBoolean(setting("card", "true"));
	}

	@Override
	public Card connect(String szProtocol) throws CardException {
		// Accepts only direct, T=0 and T=1; javax.smartcardio also allows "*" and T=CL, which this
		// stub rejects with IllegalArgumentException.
		if (!szProtocol.equals("direct") && !szProtocol.equals("T=0") && !szProtocol.equals("T=1"))
			throw new IllegalArgumentException("Unsupported protocol: " + szProtocol);
		if (!szProtocol.equals("direct") && !isCardPresent())
			throw new CardNotPresentException("No card on " + szName);
		return new StandInCard(szProtocol);
	}

	@Override
	public boolean waitForCardPresent(long lTimeout) {
		// javax.smartcardio blocks here until a card arrives or the timeout passes; this stub
		// throws instead.
		throw new UnsupportedOperationException("Not used by the program");
	}

	@Override
	public boolean waitForCardAbsent(long lTimeout) {
		throw new UnsupportedOperationException("Not used by the program");
	}

	// Answers one command as the reader does, the status word last
	synchronized byte[] process(byte[] abyCommand) {
		String szCmd = HEX.formatHex(abyCommand);
		String szReply = "9000";

		if (szCmd.matches("FF0000000909[0-9A-F]{16}")) {
			if (!szCmd.substring(12).equalsIgnoreCase(setting("pin", "0000000000000000")))
				szReply = "6300";
		}
		else if (szCmd.matches("FF0000000A0700[0-9A-F]{16}"))
			aszKeys.put("MIFARE Classic " + szCmd.substring(14, 16) + " " + szCmd.substring(16, 18), szCmd.substring(18));
		else if (szCmd.matches("FF0000001F0701[0-9A-F]{58}"))
			aszKeys.put("MIFARE DESFire " + szCmd.substring(14, 16), szCmd.substring(16));
		else if (szCmd.matches("FF000000120704[0-9A-F]{32}"))
			aszKeys.put("MIFARE Ultralight C", szCmd.substring(14));
		else if (szCmd.matches("FF0000001719[0-9A-F]{44}|FF0000001F19[0-9A-F]{60}"))
			szHidCfg = szCmd.substring(12);
		else if (szCmd.equals("FF000000011A"))
			szReply = szHidCfg + "9000";
		else if (szCmd.matches("FF0000000301(0800|6000)00")) {
			// a register: its address, the length of its value (little endian), then the value
			String szValue;
			if (szCmd.startsWith("0800", 12)) {
				String[] aszVersion = setting("firmware", "1.88").split("\\.");
				szValue = String.format("%2s%2s", aszVersion[1], aszVersion[0]).replace(' ', '0');
			}
			else
				szValue = "0000FA1F" + (Boolean.parseBoolean(setting("keyboard", "true")) ? "0C00" : "0B00");
			szReply = szCmd.substring(12, 16) + String.format("%02X00", szValue.length() / 2) + szValue + "9000";
		}
		else
			szReply = "6D00";

		return HEX.parseHex(szReply);
	}

	class StandInCard extends Card {

		private final String szProtocol;

		StandInCard(String szProtocol) {
			this.szProtocol = szProtocol;
		}

		@Override
		public String getProtocol() {
			return szProtocol;
		}

		@Override
		public CardChannel getBasicChannel() {
			return new StandInChannel(this);
		}

		// the escape channel answers as the reader does
		@Override
		public byte[] transmitControlCommand(int nControlCode, byte[] abyCommand) {
			// The control code is ignored, so every code gets the same answer; javax.smartcardio
			// hands it to the reader driver.
			return process(abyCommand);
		}

		/**
		 * Does nothing in this stub; in javax.smartcardio a disconnected card then rejects further
		 * calls with IllegalStateException.
		 */
		@Override
		public void disconnect(boolean bReset) {
		}

		@Override
		public ATR getATR() {
			throw new UnsupportedOperationException("Not used by the program");
		}

		@Override
		public CardChannel openLogicalChannel() {
			throw new UnsupportedOperationException("Not used by the program");
		}

		@Override
		public void beginExclusive() {
			throw new UnsupportedOperationException("Not used by the program");
		}

		@Override
		public void endExclusive() {
			throw new UnsupportedOperationException("Not used by the program");
		}
	}

	class StandInChannel extends CardChannel {

		private final Card oCard;

		StandInChannel(Card oCard) {
			this.oCard = oCard;
		}

		@Override
		public Card getCard() {
			return oCard;
		}

		@Override
		public int getChannelNumber() {
			return 0;
		}

		@Override
		public ResponseAPDU transmit(CommandAPDU oCommand) {
			return new ResponseAPDU(process(oCommand.getBytes()));
		}

		@Override
		public int transmit(ByteBuffer oCommand, ByteBuffer oResponse) {
			throw new UnsupportedOperationException("Not used by the program");
		}

		@Override
		public void close() {
			// javax.smartcardio rejects closing the basic channel with IllegalStateException; this
			// stub throws UnsupportedOperationException instead.
			throw new UnsupportedOperationException("Not used by the program");
		}
	}
}
